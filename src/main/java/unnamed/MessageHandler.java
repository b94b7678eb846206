package unnamed;

/**
 * 游戏桌的服务器消息处理, 由连接调用.
 */
public interface MessageHandler {

    /**
     * @param type 消息类型
     * @param packet 整个消息(含8字节消息头)
     * @return false: 消息内容错误
     */
    boolean dispatch(int type, Packet packet);

    /**
     * 定时调用, 每秒数次.
     *
     * @param now 当前时间(毫秒)
     */
    void tick(long now);

    /**
     * 连接中断等消息: 离开游戏桌并提示.
     */
    void showMessage(int code, String message);
}
