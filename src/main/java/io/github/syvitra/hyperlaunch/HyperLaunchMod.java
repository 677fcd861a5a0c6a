/*
 * Forge entry point whose constructor swaps in the executors, then logs the bootstrap worker
 * count.
 */
package io.github.syvitra.hyperlaunch;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(HyperLaunchMod.MOD_ID)
public final class HyperLaunchMod {
    public static final String MOD_ID = "hyperlaunch";
    static final Logger LOGGER = LogUtils.getLogger();

    public HyperLaunchMod(FMLJavaModLoadingContext context) {
        // Runs during mod construction; install ignores any repeat call.
        BootstrapOverride.install(LOGGER);
        LOGGER.info("HyperLaunch active on Forge with bootstrap parallelism {}", BootstrapOverride.parallelism());
    }
}
