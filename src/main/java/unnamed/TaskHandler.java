/*
 * Work callback that AnimationThread runs on its own thread.
 */
package unnamed;

/**
 * 在线程中执行的任务.
 */
public interface TaskHandler {

    void handleTask(int taskId, Object argument);
}
