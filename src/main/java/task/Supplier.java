/*
 * Work that returns a value when run on a pool thread.
 */
package task;

/**
 * 在线程池中执行并返回结果的任务
 */
public interface Supplier<T> {
    T run();
}
