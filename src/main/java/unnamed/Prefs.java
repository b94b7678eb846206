package unnamed;

/**
 * 游戏设置.
 */
public final class Prefs {

    public static boolean soundTips = true; // 开启声音提示

    public boolean chatOn = true; // 接收聊天消息

    public boolean allowWatch = true; // 允许旁观
}
