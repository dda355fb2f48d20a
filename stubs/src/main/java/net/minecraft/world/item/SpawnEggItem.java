// Stand-in for Minecraft's SpawnEggItem (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

/** An egg that spawns its mob on the face of the block it is used on. */
public class SpawnEggItem extends Item {
  @Nullable private final EntityType<?> defaultType;
  private final int backgroundColor;
  private final int highlightColor;

  public SpawnEggItem(@Nullable EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
    super(properties);
    this.defaultType = defaultType;
    this.backgroundColor = backgroundColor;
    this.highlightColor = highlightColor;
  }

  /** NeoForge: the type when the egg carries none of its own (deferred eggs override this). */
  @Nullable
  protected EntityType<?> getDefaultType() { return defaultType; }

  public EntityType<?> getType(ItemStack stack) { return getDefaultType(); }

  public int getColor(int layer) { return layer == 0 ? backgroundColor : highlightColor; }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
    ItemStack stack = context.getItemInHand();
    // The mob always spawns beside the clicked face here. The game spawns it inside a block
    // without collision, and on a spawner it sets the spawner's mob instead.
    BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
    if (getType(stack).spawn(level, pos, MobSpawnType.SPAWN_EGG) != null) stack.consume(1, context.getPlayer());
    return InteractionResult.CONSUME;
  }
}
