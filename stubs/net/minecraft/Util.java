// Stand-in for Minecraft's net.minecraft.Util (Minecraft is not served): the static executor fields that HyperLaunch replaces.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService BOOTSTRAP_EXECUTOR = Executors.newCachedThreadPool();
    private static final TracingExecutor BACKGROUND_EXECUTOR = new TracingExecutor(Executors.newCachedThreadPool());
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool();
    // Its name scores zero, so HyperLaunch leaves it as it is.
    private static final Executor DIRECT_EXECUTOR = Runnable::run;

    private Util() {
    }

    public static ExecutorService bootstrapExecutor() {
        return BOOTSTRAP_EXECUTOR;
    }

    public static Executor backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static Executor directExecutor() {
        return DIRECT_EXECUTOR;
    }
}
