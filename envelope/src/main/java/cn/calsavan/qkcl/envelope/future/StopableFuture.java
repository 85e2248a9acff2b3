/*
 * Extends Future with pausing, resuming and a progress percentage, on top of the usual cancel and
 * get.
 */
package cn.calsavan.qkcl.envelope.future;

import java.util.concurrent.Future;

public interface StopableFuture<V> extends Future<V> {
    /**
     * 停止正在执行的任务，下次继续执行后面的
     */
    boolean stop();

    /**
     * 继续执行任务
     */
    boolean resume();

    /**
     * 获取任务具体进度的百分比
     */
    float getProcessPercent();
}
