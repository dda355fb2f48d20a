// Stand-in for Minecraft's EnchantmentHelper (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
  private EnchantmentHelper() {}

  public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
    return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
  }

  /** Edits the stack's enchantments and stores them back. */
  public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
    // Always reads and writes ENCHANTMENTS; Minecraft uses STORED_ENCHANTMENTS for enchanted
    // books.
    ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
    change.accept(m);
    ItemEnchantments result = m.toImmutable();
    stack.set(DataComponents.ENCHANTMENTS, result);
    return result;
  }
}
