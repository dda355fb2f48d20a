// Stand-in for Minecraft's ItemEnchantments (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The enchantments on a stack, by enchantment id, with their levels. */
public final class ItemEnchantments {
  public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

  /**
   * Only the plain id-to-level map form is read and written here; the game's codec also accepts a
   * form with a show_in_tooltip flag, which this stub has no field for.
   */
  public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(ResourceLocation.CODEC, Codec.intRange(1, 255))
      .xmap(m -> {
        Map<ResourceKey<Enchantment>, Integer> levels = new LinkedHashMap<>();
        m.forEach((id, level) -> levels.put(ResourceKey.create(Registries.ENCHANTMENT, id), level));
        return new ItemEnchantments(levels);
      }, e -> {
        Map<ResourceLocation, Integer> m = new LinkedHashMap<>();
        e.levels.forEach((key, level) -> m.put(key.location(), level));
        return m;
      });

  public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = new StreamCodec<>() {
    @Override
    public ItemEnchantments decode(RegistryFriendlyByteBuf buf) {
      Map<ResourceKey<Enchantment>, Integer> levels = new LinkedHashMap<>();
      for (int i = buf.readVarInt(); i > 0; i--) {
        levels.put(ResourceKey.create(Registries.ENCHANTMENT, buf.readResourceLocation()), buf.readVarInt());
      }
      return new ItemEnchantments(levels);
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf, ItemEnchantments e) {
      buf.writeVarInt(e.levels.size());
      e.levels.forEach((key, level) -> {
        buf.writeResourceLocation(key.location());
        buf.writeVarInt(level);
      });
    }
  };

  private final Map<ResourceKey<Enchantment>, Integer> levels;

  private ItemEnchantments(Map<ResourceKey<Enchantment>, Integer> levels) {
    this.levels = Map.copyOf(levels);
  }

  public int getLevel(Holder<Enchantment> enchantment) {
    // Levels are looked up by registry key, so a holder without a key reads 0 here; the game keys
    // its map by the holder itself.
    return enchantment.unwrapKey().map(k -> levels.getOrDefault(k, 0)).orElse(0);
  }

  public boolean isEmpty() { return levels.isEmpty(); }

  public int size() { return levels.size(); }

  @Override
  public boolean equals(Object o) { return o instanceof ItemEnchantments e && levels.equals(e.levels); }

  @Override
  public int hashCode() { return levels.hashCode(); }

  /** A copy to edit; a level of 0 or less takes the enchantment off. */
  public static class Mutable {
    private final Map<ResourceKey<Enchantment>, Integer> levels;

    public Mutable(ItemEnchantments from) {
      this.levels = new LinkedHashMap<>(from.levels);
    }

    public void set(Holder<Enchantment> enchantment, int level) {
      enchantment.unwrapKey().ifPresent(k -> {
        if (level <= 0) levels.remove(k);
        else levels.put(k, Math.min(level, 255));
      });
    }

    public int getLevel(Holder<Enchantment> enchantment) {
      return enchantment.unwrapKey().map(k -> levels.getOrDefault(k, 0)).orElse(0);
    }

    public ItemEnchantments toImmutable() { return new ItemEnchantments(levels); }
  }
}
