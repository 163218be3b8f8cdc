package app.ixdarel;

/**
 * Per-package support check, switch request and switch query that IxdaRelManager delegates
 * to.
 */
public interface IxdaRelProvider {
    boolean isSupportIxdaRel(String by);
    /**
     * 设置游戏内超级解析度状态
     */
    void requestSwitchState(String packageName,boolean enable);
    /**
     * 获取游戏内超级解析度状态
     *
     * @return 超级解析度状态
     */
    boolean getIxdaRelSwitchState(String packageName);
}
