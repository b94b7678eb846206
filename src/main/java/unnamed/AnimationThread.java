/*
 * Thread that calls handler.handleTask once with the id and argument fixed at construction. The
 * work runs only after start() and off the caller's thread.
 */
package unnamed;

/**
 * 在新线程中执行一个任务, 例如等待画面的动画.
 */
public final class AnimationThread extends Thread {

    private TaskHandler handler;

    private int taskId;

    private Object argument;

    public AnimationThread(TaskHandler handler, int taskId, Object argument) {
        this.handler = handler;
        this.taskId = taskId;
        this.argument = argument;
    }

    public final void run() {
        handler.handleTask(taskId, argument);
    }
}
