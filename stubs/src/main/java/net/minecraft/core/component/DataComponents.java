// Stand-in for Minecraft's DataComponents (the game cannot be had here): the vanilla components CelesTech uses, registered on first use.
package net.minecraft.core.component;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Registers only four components, where Minecraft's class registers many more.
 */
public final class DataComponents {
  /** A name as its JSON text, as names are kept in saved stacks. */
  private static final Codec<Component> NAME_CODEC = Codec.STRING.xmap(
      s -> ComponentSerialization.fromJson(JsonParser.parseString(s)), c -> ComponentSerialization.toJson(c).toString());

  public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
      b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));
  /**
   * A stored name that is not valid JSON makes decoding throw here; Minecraft's flat name codec
   * gives an error result instead.
   */
  public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
      b -> b.persistent(NAME_CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
  public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
      b -> b.persistent(ItemEnchantments.CODEC).networkSynchronized(ItemEnchantments.STREAM_CODEC));
  public static final DataComponentType<ItemContainerContents> CONTAINER = register("container",
      b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC));

  private DataComponents() {}

  private static <T> DataComponentType<T> register(String id, UnaryOperator<DataComponentType.Builder<T>> b) {
    return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + id, b.apply(DataComponentType.builder()).build());
  }
}
