// Stand-in for Minecraft's Enchantments (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
  private Enchantments() {}

  public static final ResourceKey<Enchantment> FORTUNE = key("fortune");

  /** Puts the vanilla enchantments CelesTech looks up into the data registry the host makes. */
  public static void bootstrap(Registry<Enchantment> registry) {
    Registry.register(registry, FORTUNE, new Enchantment(Component.translatable("enchantment.minecraft.fortune"), 3));
  }

  private static ResourceKey<Enchantment> key(String id) {
    return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
  }
}
