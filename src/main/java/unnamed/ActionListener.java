package unnamed;

/**
 * 组件事件监听: 按键动作(1001 确认, 1002 清除, 2001/2002 牌升起/放下, 离开命令栏的方向键)和焦点变化.
 */
public interface ActionListener {

    void handleAction(Object source, int state);

    void onToggle(Object source, boolean selectedState);
}
