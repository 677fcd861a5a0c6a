/*
 * Swaps static executor fields on Minecraft's Util class for two shared daemon ForkJoinPools, one
 * for general bootstrap work and a larger one for IO-like work. install looks for the Util class
 * under either of two names and keeps the static Executor fields whose names score above zero. For
 * each one it builds a replacement of a type that field can hold, then writes it in through
 * sun.misc.Unsafe. Both pools are created when this class initializes, so their sizes come from
 * the system properties as read at that moment.
 */
package io.github.syvitra.hyperlaunch;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

final class BootstrapOverride {
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();
    private static final AtomicInteger WORKER_COUNTER = new AtomicInteger();
    private static final AtomicInteger IO_WORKER_COUNTER = new AtomicInteger();
    /**
     * Defaults to the processor count but never drops below 4, and can be overridden with the
     * hyperlaunch.parallelism property; with 2 processors this gives max(4, 2) = 4.
     */
    private static final int BOOTSTRAP_PARALLELISM = Math.max(4, Integer.getInteger("hyperlaunch.parallelism", Runtime.getRuntime().availableProcessors()));
    /**
     * Never smaller than the bootstrap pool: with 8 processors and no properties set, bootstrap is
     * 8 and IO is max(8, 16) = 16.
     */
    private static final int IO_PARALLELISM = Math.max(BOOTSTRAP_PARALLELISM, Integer.getInteger("hyperlaunch.ioParallelism", Runtime.getRuntime().availableProcessors() * 2));
    /**
     * The final true selects asynchronous FIFO mode, which suits submitted tasks that are never
     * joined; uncaught worker errors go to the mod logger.
     */
    private static final ExecutorService BOOTSTRAP_EXECUTOR = new ForkJoinPool(
        BOOTSTRAP_PARALLELISM,
        pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            // Workers are daemons so the pools never keep the JVM alive, and they are numbered
            // from 1 by the pool's own counter.
            thread.setName("HyperLaunch-Bootstrap-" + WORKER_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        },
        (thread, throwable) -> HyperLaunchMod.LOGGER.error("HyperLaunch bootstrap worker failed", throwable),
        true
    );
    private static final ExecutorService IO_EXECUTOR = new ForkJoinPool(
        IO_PARALLELISM,
        pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName("HyperLaunch-IO-" + IO_WORKER_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        },
        (thread, throwable) -> HyperLaunchMod.LOGGER.error("HyperLaunch IO worker failed", throwable),
        true
    );

    private BootstrapOverride() {
    }

    static void install(Logger logger) {
        // The flag is set before any patching, so a later call returns at once even if the first
        // call found nothing to replace.
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }

        // Each candidate name is tried in turn; the first class with at least one patched field
        // ends the method, and if none succeeds the method falls through to the warning.
        for (String className : new String[] {"net.minecraft.util.Util", "net.minecraft.Util"}) {
            try {
                Class<?> utilClass = Class.forName(className);
                List<Field> targetFields = findExecutorFields(utilClass);
                if (targetFields.isEmpty()) {
                    continue;
                }

                int patched = 0;
                for (Field targetField : targetFields) {
                    // A null replacement means no compatible type could be built, so that field is
                    // left untouched.
                    Object replacement = createCompatibleExecutor(targetField);
                    if (replacement == null) {
                        continue;
                    }

                    writeStaticField(targetField, replacement);
                    patched++;
                }
                if (patched == 0) {
                    continue;
                }

                logger.info(
                    "HyperLaunch installed {} optimized executors on {} with worker parallelism {} and IO parallelism {}",
                    patched,
                    className,
                    BOOTSTRAP_PARALLELISM,
                    IO_PARALLELISM
                );
                return;
            } catch (Throwable throwable) {
                // Any error, including a missing class or a failed write, is logged at debug level
                // and the next class name is tried; fields written before the error stay replaced.
                logger.debug("HyperLaunch could not install bootstrap executor on {}", className, throwable);
            }
        }

        logger.warn("HyperLaunch did not find a compatible bootstrap executor field on this Forge runtime");
    }

    static int parallelism() {
        return BOOTSTRAP_PARALLELISM;
    }

    private static List<Field> findExecutorFields(Class<?> utilClass) {
        List<Field> fields = new ArrayList<>();
        // Keeps static fields whose declared type is an Executor, ordered highest score first, and
        // drops those scoring zero.
        Arrays.stream(utilClass.getDeclaredFields())
            .filter(field -> Modifier.isStatic(field.getModifiers()))
            .filter(field -> Executor.class.isAssignableFrom(field.getType()))
            .sorted((left, right) -> score(right.getName()) - score(left.getName()))
            .filter(field -> score(field.getName()) > 0)
            .forEach(fields::add);
        return fields;
    }

    // Ranks executor fields by name; fields scoring zero are not replaced.
    private static int score(String fieldName) {
        // Points add up per substring: BOOTSTRAP_EXECUTOR scores 100, DOWNLOAD_POOL scores 30, and
        // a name with none of the words scores 0.
        String normalized = fieldName.toLowerCase(Locale.ROOT);
        int score = 0;
        if (normalized.contains("bootstrap")) {
            score += 100;
        }
        if (normalized.contains("background")) {
            score += 10;
        }
        if (normalized.contains("main")) {
            score += 20;
        }
        if (normalized.contains("io")) {
            score += 30;
        }
        if (normalized.contains("download")) {
            score += 30;
        }
        return score;
    }

    private static Object createCompatibleExecutor(Field field) {
        // Fields that isIoField flags go to the larger IO pool, and all others go to the bootstrap
        // pool.
        ExecutorService delegate = isIoField(field) ? IO_EXECUTOR : BOOTSTRAP_EXECUTOR;
        Class<?> fieldType = field.getType();

        // A field typed as Executor, ExecutorService or any other supertype of ForkJoinPool takes
        // the pool directly.
        if (fieldType.isInstance(delegate) || fieldType == Executor.class) {
            return delegate;
        }

        try {
            // Otherwise the field's own type is built around the pool, which needs a constructor
            // declared with exactly one ExecutorService parameter.
            Constructor<?> declaredConstructor = fieldType.getDeclaredConstructor(ExecutorService.class);
            declaredConstructor.setAccessible(true);
            return declaredConstructor.newInstance(delegate);
        } catch (ReflectiveOperationException ignored) {
        }

        // Once the field type matches one of these wrapper names, a failure returns null at once
        // instead of trying the next name.
        for (String wrapperClassName : new String[] {"net.minecraft.TracingExecutor", "net.minecraft.util.thread.NameableExecutor"}) {
            if (fieldType.getName().equals(wrapperClassName)) {
                try {
                    Class<?> wrapperClass = Class.forName(wrapperClassName);
                    Constructor<?> constructor = wrapperClass.getDeclaredConstructor(ExecutorService.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(delegate);
                } catch (ReflectiveOperationException ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    private static boolean isIoField(Field field) {
        String normalized = field.getName().toLowerCase(Locale.ROOT);
        // Matching is by substring, so any name containing io, download or noncritical, such as
        // IO_POOL, is routed to the IO pool.
        return normalized.contains("io") || normalized.contains("download") || normalized.contains("noncritical");
    }

    // Writes through sun.misc.Unsafe so that static final fields can be replaced.
    private static void writeStaticField(Field field, Object value) throws Exception {
        field.setAccessible(true);
        // Unsafe is reached by reflection, so there is no compile-time reference to it;
        // staticFieldBase and staticFieldOffset locate the field's storage, and the volatile put
        // makes the new executor visible to other threads.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Method staticFieldBase = unsafeClass.getMethod("staticFieldBase", Field.class);
        Method staticFieldOffset = unsafeClass.getMethod("staticFieldOffset", Field.class);
        Method putObjectVolatile = unsafeClass.getMethod("putObjectVolatile", Object.class, long.class, Object.class);
        Object base = staticFieldBase.invoke(unsafe, field);
        long offset = ((Number) staticFieldOffset.invoke(unsafe, field)).longValue();
        putObjectVolatile.invoke(unsafe, base, offset, value);
    }
}
