// Stand-in for NeoForge's IClientItemExtensions (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemStack;

/** How an item is drawn on the client (its own renderer, when it has one). */
public interface IClientItemExtensions {
  IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

  static IClientItemExtensions of(ItemStack stack) { return ClientExtensionsManager.item(stack.getItem()); }

  /**
   * Null here; NeoForge returns vanilla's item block-entity renderer.
   */
  default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
