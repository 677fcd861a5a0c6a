// Stand-in for Forge's FMLJavaModLoadingContext (net.minecraftforge:forge is not served): the context Forge hands to a mod's constructor.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
