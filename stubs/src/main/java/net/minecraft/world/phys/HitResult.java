// Stand-in for Minecraft's HitResult (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
  protected final Vec3 location;

  protected HitResult(Vec3 location) { this.location = location; }

  public double distanceTo(Entity e) {
    double dx = location.x - e.getX(), dy = location.y - e.getY(), dz = location.z - e.getZ();
    return dx * dx + dy * dy + dz * dz;
  }
  public abstract Type getType();
  public Vec3 getLocation() { return location; }

  public enum Type { MISS, BLOCK, ENTITY }
}
