// Stand-in for NeoForge's DeferredSpawnEggItem (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.SpawnEggItem;

/** A spawn egg whose entity type is read from its supplier when used (so it may be registered later). */
public class DeferredSpawnEggItem extends SpawnEggItem {
  private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

  public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
    super(null, backgroundColor, highlightColor, props);
    this.typeSupplier = type;
  }

  @Override protected EntityType<?> getDefaultType() { return typeSupplier.get(); }
}
