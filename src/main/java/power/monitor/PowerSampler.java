package power.monitor;

/**
 * 基础采样器接口
 */
interface PowerSampler {
    /**
     * 添加新的电流采样值
     * @param current 电流值
     */
    void addSample(int current);

    /**
     * 获取当前窗口的平均电流值
     * @return 平均电流值
     */
    int getAverage();
    
    /**
     * 获取采样窗口的时间范围
     * @return 时间范围（单位：毫秒）
     */
    int getWindowMs();
}
