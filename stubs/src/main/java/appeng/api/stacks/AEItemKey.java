// Stand-in for AE2's AEItemKey (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.stacks;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** An item with its components, as a key. */
public final class AEItemKey extends AEKey {
  private final Item item;
  private final DataComponentPatch components;

  private AEItemKey(Item item, DataComponentPatch components) { this.item = item; this.components = components; }

  public static AEItemKey of(ItemLike item) { return new AEItemKey(item.asItem(), DataComponentPatch.EMPTY); }
  @Nullable public static AEItemKey of(ItemStack stack) {
    return stack.isEmpty() ? null : new AEItemKey(stack.getItem(), stack.getComponentsPatch());
  }

  public Item getItem() { return item; }
  public int getMaxStackSize() { return toStack().getMaxStackSize(); }
  public ItemStack toStack() { return toStack(1); }
  public ItemStack toStack(int count) {
    ItemStack s = new ItemStack(item, count);
    s.applyComponents(components);
    return s;
  }
  public boolean matches(ItemStack stack) { return !stack.isEmpty() && stack.getItem() == item && stack.getComponentsPatch().equals(components); }
  @Override public Component getDisplayName() { return toStack().getHoverName(); }

  @Override public boolean equals(Object o) { return o instanceof AEItemKey k && k.item == item && k.components.equals(components); }
  @Override public int hashCode() { return Objects.hash(item, components); }
  @Override public String toString() { return "AEItemKey{" + item + components + "}"; }
}
