// Stand-in for Minecraft's ParticleOptions (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
  ParticleType<?> getType();
}
