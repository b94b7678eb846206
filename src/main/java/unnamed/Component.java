/*
 * Base class for widgets held by a CommandBar parent. It keeps bounds, enabled, visible and
 * focusable flags, and a listener. Key presses become numbered actions sent to the listener, and
 * repaints are passed to the parent for the component's bounds. The constructors always create
 * bounds first, so bounds is never null afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Component {

	public ActionInfo bounds;
	
	public boolean enabled = true;
	
	public boolean visible = true;
	
	public boolean focusable = true;
	
	public boolean selected = false;
	
	/**
	 * Key codes used for directions. They are static but not final, so they can be reassigned.
	 */
	public static int KEY_UP = -1;
    
    public static int KEY_DOWN = -2;
    
    public static int KEY_LEFT = -3;
    
    public static int KEY_RIGHT = -4;
	
	public ActionListener listener;

	public CommandBar parent;
	
	public int hintX;
	
	public int hintY;
	
	public int tag;
	
	public String name;
	
	public Component() {
		// Creates bounds first, so bounds.set calls in subclasses and other methods have an object
		// to act on.
		initBounds();
	}
	
	public Component(ActionInfo rect) {
		initBounds();
		this.bounds.set(rect.x, rect.y, rect.width, rect.height);
	}
	
	public void setListener(ActionListener listener) {
		this.listener = listener;
	}
	
	public final void setBounds(int x, int y, int width, int height) {
		this.bounds.set(x, y, width, height);
	}
	
	public final void setBounds(ActionInfo rect) {
		this.bounds.set(rect.x, rect.y, rect.width, rect.height);
	}
	
	public final int getX() {
		return this.bounds.x;
	}
	
	public final int getY() {
		return this.bounds.y;
	}
	
	public final int getHeight() {
		return this.bounds.height;
	}
	
	/**
	 * Moves the component without changing its width or height.
	 */
	public final void setPosition(int x, int y) {
		this.bounds.x = x;
		this.bounds.y = y;
	}
	
	private void initBounds() {
		this.bounds = new ActionInfo(0,0,0,0);
	}
	
	public boolean isFront() {
		if (this.parent != null && this.parent.getFocused() == this) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Refreshes the parent first, then selects this component only if it is enabled, visible and
	 * focusable.
	 */
	public final void invalidate() {
		if (this.parent != null) {
			parent.refresh();
			if (this.isActive()) {
		        parent.select(this);
		    }
		}
	}

	public final boolean isActive() {
		return (enabled & visible & focusable);
	}
	
	public void setFocused(boolean b) {
		// Parent flags change only when gaining focus, and the parent's previous element then
		// loses its focus flag. The listener is told about both gaining and losing focus.
		if (this.parent != null && b) {
			this.parent.childFocused = true;
			this.parent.focused = true;
            // the parent's previous element loses its focus flag
            if (null != this.parent.previous)
            {
                this.parent.previous.focused = false;
            }
		}
		
		if (listener != null) {
			this.listener.onToggle(this, b);
		}
	}
	
	public final void repaintNow() {
		repaint();
	}
	
	public final void requestRepaint() {
		repaint();
	}
	
	/**
	 * Requests a repaint of the component's own bounds, and only when it is visible and has a
	 * parent.
	 */
	public void repaint() {
		if (parent != null && visible) {
			parent.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		}
	}
	
	public abstract void paint(Graphics g);
	
	/**
	 * Select or 5 sends action 1001, and key -8 sends action 1002. The method returns false for
	 * every key, including these two.
	 */
	public boolean handleKey(int keyCode) {
		switch (keyCode) {
		case -5:
		case Canvas.KEY_NUM5:
			if (listener != null) {
				listener.handleAction(this, 1001);
			}
			break;
		case -8:
			if (listener != null) {
				listener.handleAction(this, 1002);
			}
			break;
		}
		return false;
	}
	
	/**
	 * Returns the tag being replaced, so a caller can restore it later.
	 */
	public final int setTag(int in_tag) {
		int replaced = this.tag;
		this.tag = in_tag;
		
		return replaced;
	}
	
}
