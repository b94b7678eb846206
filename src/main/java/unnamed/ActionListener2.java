package unnamed;

/**
 * 对话框结果监听.
 */
public interface ActionListener2 {

    /**
     * @param option 选择的按钮
     * @param action 对话框标识
     */
    void onDialogResult(int option, int action);
}
