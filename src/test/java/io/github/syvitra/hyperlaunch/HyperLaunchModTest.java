/*
 * Checks that constructing HyperLaunchMod swaps Util's bootstrap, background and IO executors for
 * daemon threads with named prefixes, and leaves the direct executor alone. It also checks that a
 * second construction changes nothing, that both pools report a parallelism of four, and that
 * mods.toml carries the @Mod id. The mod is built once before all tests, so every test sees the
 * same replaced static executors.
 */
package io.github.syvitra.hyperlaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.Util;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HyperLaunchModTest {
    // Read before the mod is constructed: the install runs once per JVM.
    private static final Executor DIRECT_BEFORE = Util.directExecutor();

    @BeforeAll
    static void constructMod() {
        new HyperLaunchMod(new FMLJavaModLoadingContext());
    }

    @Test
    void loadingTheModReplacesUtilExecutors() {
        assertRunsOn("HyperLaunch-Bootstrap-", Util.bootstrapExecutor());
        // The background executor is expected on bootstrap-named threads too, not a prefix of its
        // own.
        assertRunsOn("HyperLaunch-Bootstrap-", Util.backgroundExecutor());
        assertRunsOn("HyperLaunch-IO-", Util.ioPool());
        // DIRECT_BEFORE was captured before construction, so sameness proves the direct executor
        // was not replaced.
        assertSame(DIRECT_BEFORE, Util.directExecutor());

        List<Executor> first = executors();
        new HyperLaunchMod(new FMLJavaModLoadingContext());
        // List equality compares the four executors element by element, so any re-created pool
        // fails here.
        assertEquals(first, executors());
    }

    @Test
    void poolsKeepTheFloorOfFour() {
        // The build gives this JVM hyperlaunch.parallelism=2 and hyperlaunch.ioParallelism=1.
        assertEquals(4, ((ForkJoinPool) Util.bootstrapExecutor()).getParallelism());
        assertEquals(4, ((ForkJoinPool) Util.ioPool()).getParallelism());
    }

    @Test
    void modsTomlNamesTheModId() throws IOException {
        try (InputStream toml = HyperLaunchMod.class.getResourceAsStream("/META-INF/mods.toml")) {
            String text = new String(toml.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("modId=\"" + HyperLaunchMod.class.getAnnotation(Mod.class).value() + "\""), text);
        }
    }

    private static List<Executor> executors() {
        return List.of(Util.bootstrapExecutor(), Util.backgroundExecutor(), Util.ioPool(), Util.directExecutor());
    }

    private static void assertRunsOn(String threadPrefix, Executor executor) {
        // join blocks until the task reports which thread ran it.
        Thread thread = CompletableFuture.supplyAsync(Thread::currentThread, executor).join();
        // The thread name is the failure message, showing where the task actually ran.
        assertTrue(thread.getName().startsWith(threadPrefix) && thread.isDaemon(), thread.getName());
    }
}
