// Stand-in for NeoForge's Tags (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/** The common ("c") tags CelesTech reads; their contents come from the data packs. */
public final class Tags {
  private Tags() {}

  public static final class Blocks {
    private Blocks() {}
    public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));
  }

  public static final class EntityTypes {
    private EntityTypes() {}
    public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
  }
}
