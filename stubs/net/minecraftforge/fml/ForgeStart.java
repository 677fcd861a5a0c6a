// The start: does Forge's part (constructs the @Mod class with its loading context), then runs one task on each of Util's executors.
package net.minecraftforge.fml;

import io.github.syvitra.hyperlaunch.HyperLaunchMod;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.Util;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ForgeStart {
    private ForgeStart() {
    }

    public static void main(String[] args) {
        new HyperLaunchMod(new FMLJavaModLoadingContext());
        run("bootstrapExecutor", Util.bootstrapExecutor());
        run("backgroundExecutor", Util.backgroundExecutor());
        run("ioPool", Util.ioPool());
        run("directExecutor", Util.directExecutor());
    }

    private static void run(String name, Executor executor) {
        CompletableFuture.runAsync(() -> System.out.println(name + " ran on " + Thread.currentThread().getName()), executor).join();
    }
}
