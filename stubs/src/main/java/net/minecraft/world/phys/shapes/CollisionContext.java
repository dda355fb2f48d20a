// Stand-in for Minecraft's CollisionContext (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
  CollisionContext EMPTY = () -> null;

  static CollisionContext empty() { return EMPTY; }
  static CollisionContext of(Entity e) { return () -> e; }

  /** The entity the shape is asked for, if any (NeoForge's EntityCollisionContext#getEntity). */
  @Nullable Entity getEntity();
}
