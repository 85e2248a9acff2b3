/*
 * Base for tasks that a StopableFutureTask can pause and resume. Each instance holds the service
 * that subclasses call, plus a stop flag and a progress value that several threads share.
 */
package cn.calsavan.qkcl.envelope.future;

import cn.calsavan.qkcl.envelope.service.EnvelopEncService;
import cn.calsavan.qkcl.envelope.service.EnvelopEncServiceInterface;

import java.util.concurrent.Callable;

public abstract class StopableCallable<V> implements Callable<V> {

    /**
     * Fetched once per instance, at construction, from the service's static accessor.
     */
    protected EnvelopEncServiceInterface encInterface = EnvelopEncService.getEnvelopEncService();

    /**
     * Both fields are volatile, so a write made by one thread is seen by the other without
     * locking.
     */
    private volatile boolean stop = false;
    private volatile float processPercent = 0f;

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public float getProcessPercent() {
        return processPercent;
    }

    public void setProcessPercent(float processPercent) {
        this.processPercent = processPercent;
    }
}
