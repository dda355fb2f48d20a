// Stand-in for Minecraft's MenuType (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.neoforged.neoforge.network.IContainerFactory;

/** A kind of menu; it builds the client's copy of a menu the server opened. */
public class MenuType<T extends AbstractContainerMenu> {
  public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1", ChestMenu::oneRow);
  public static final MenuType<ChestMenu> GENERIC_9x2 = register("generic_9x2", ChestMenu::twoRows);
  public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);

  private final MenuSupplier<T> constructor;

  /**
   * The flags are ignored here; Minecraft keeps them as the features the menu requires.
   */
  public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) {
    this.constructor = constructor;
  }

  private static <T extends AbstractContainerMenu> MenuType<T> register(String id, MenuSupplier<T> constructor) {
    return Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace(id),
        new MenuType<>(constructor, FeatureFlags.DEFAULT_FLAGS));
  }

  public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

  /** NeoForge: with the extra data the server wrote when it opened the menu. */
  public T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf extraData) {
    return constructor instanceof IContainerFactory<T> f ? f.create(containerId, inventory, extraData) : create(containerId, inventory);
  }

  public interface MenuSupplier<T extends AbstractContainerMenu> {
    T create(int containerId, Inventory inventory);
  }
}
