// Stand-in for NeoForge's IMenuTypeExtension (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
  /** A menu type whose client side is built by the factory from the server's extra data. */
  static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
    return new MenuType<>(factory, FeatureFlags.DEFAULT_FLAGS);
  }
}
