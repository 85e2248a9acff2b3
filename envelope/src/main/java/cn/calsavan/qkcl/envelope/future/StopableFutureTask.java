/*
 * Wraps a StopableCallable in a FutureTask so it can run under an executor like any future. Calls
 * to stop, resume and the progress query are forwarded to that callable's shared fields.
 */
package cn.calsavan.qkcl.envelope.future;

import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopableFutureTask<V> extends FutureTask<V> implements StopableFuture<V> {
    static final Logger logger = LoggerFactory.getLogger(StopableFutureTask.class);
    private StopableCallable stopableCallable;

    public StopableFutureTask(StopableCallable callable) {
        super(callable);
        this.stopableCallable = callable;
    }

    @Override
    public boolean stop() {
        logger.info("Stop the task.");
        // This only raises the flag: the thread is not interrupted, the task is not cancelled, and
        // true is returned whatever state the task is in.
        stopableCallable.setStop(true);
        return true;
    }

    @Override
    public boolean resume() {
        logger.info("Resumme the task.");
        stopableCallable.setStop(false);
        // The flag is cleared before waking, so a woken waiter sees stop as false; notifyAll needs
        // the callable's monitor held and wakes any thread waiting on that same object.
        synchronized (stopableCallable){
            stopableCallable.notifyAll();
        }
        return true;
    }

    @Override
    public float getProcessPercent() {
        float percent = stopableCallable.getProcessPercent();
        logger.info("GetProcessPercent:{}",percent);
        return percent;
    }
}
