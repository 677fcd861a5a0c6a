// Stand-in for Minecraft's TracingExecutor (Minecraft is not served): an Executor that hands each task to the ExecutorService it wraps.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TracingExecutor implements Executor {
    private final ExecutorService service;

    public TracingExecutor(ExecutorService service) {
        this.service = service;
    }

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
