// Stand-in for Minecraft's CreativeModeTab (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
  private final Component displayName;
  private final Supplier<ItemStack> iconGenerator;
  private final DisplayItemsGenerator displayItemsGenerator;
  private final List<ItemStack> displayItems = new ArrayList<>();

  CreativeModeTab(Builder b) {
    this.displayName = b.displayName;
    this.iconGenerator = b.iconGenerator;
    this.displayItemsGenerator = b.displayItemsGenerator;
  }

  public static Builder builder() { return new Builder(); }

  public Component getDisplayName() { return displayName; }

  public ItemStack getIconItem() { return iconGenerator.get(); }

  /** Runs the tab's generator again, replacing what it lists. */
  public void buildContents(ItemDisplayParameters parameters) {
    displayItems.clear();
    displayItemsGenerator.accept(parameters, (stack, visibility) -> {
      // This stub ignores visibility, duplicates and feature flags, unlike Minecraft, which
      // rejects a stack added twice outside search-only, skips disabled items and keeps
      // search-only stacks out of the tab's own display list.
      if (stack.getCount() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
      displayItems.add(stack);
    });
  }

  public Collection<ItemStack> getDisplayItems() { return displayItems; }

  public boolean contains(ItemStack stack) {
    return displayItems.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack));
  }

  public static class Builder {
    private Component displayName = Component.empty();
    private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
    private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};

    public Builder title(Component name) {
      this.displayName = name;
      return this;
    }

    public Builder icon(Supplier<ItemStack> icon) {
      this.iconGenerator = icon;
      return this;
    }

    public Builder displayItems(DisplayItemsGenerator generator) {
      this.displayItemsGenerator = generator;
      return this;
    }

    public CreativeModeTab build() { return new CreativeModeTab(this); }
  }

  public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

  @FunctionalInterface
  public interface DisplayItemsGenerator {
    void accept(ItemDisplayParameters parameters, Output output);
  }

  public enum TabVisibility {
    PARENT_AND_SEARCH_TABS,
    PARENT_TAB_ONLY,
    SEARCH_TAB_ONLY
  }

  @FunctionalInterface
  public interface Output {
    void accept(ItemStack stack, TabVisibility visibility);

    default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

    default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }

    default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
  }
}
