package tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/** Queues its runnable unless a run is already waiting, so bursts of requests collapse into one run. */
public final class SerialTask {
    public final ExecutorService executor;
    public final Runnable runnable;
    private final AtomicBoolean queued = new AtomicBoolean();
    public SerialTask(ExecutorService executor, Runnable runnable) { this.executor = executor; this.runnable = runnable; }

    /** A request made while a run is going queues one more run after it. */
    public void schedule() { if (queued.compareAndSet(false, true)) executor.execute(() -> { queued.set(false); runnable.run(); }); }
}
