// Stand-in for Minecraft's ColorParticleOption (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Particle options holding one ARGB colour. */
public class ColorParticleOption implements ParticleOptions {
  private final ParticleType<ColorParticleOption> type;
  private final int color;

  private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) { this.type = type; this.color = color; }

  public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type, argb); }
  public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
    return create(type, 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b));
  }
  /**
   * Clamps to 0..1 and rounds, where Minecraft floors without clamping: 0.5 gives 128 here and 127
   * there.
   */
  private static int channel(float f) { return Math.round(Math.max(0.0F, Math.min(1.0F, f)) * 255.0F); }

  /**
   * Takes only an integer; Minecraft also takes a list of four floats.
   */
  public static MapCodec<ColorParticleOption> codec(ParticleType<ColorParticleOption> type) {
    return Codec.INT.xmap(c -> new ColorParticleOption(type, c), o -> o.color).fieldOf("color");
  }
  public static StreamCodec<? super ByteBuf, ColorParticleOption> streamCodec(ParticleType<ColorParticleOption> type) {
    return ByteBufCodecs.INT.map(c -> new ColorParticleOption(type, c), o -> o.color);
  }

  @Override public ParticleType<ColorParticleOption> getType() { return type; }
  public float getRed() { return (color >> 16 & 0xFF) / 255.0F; }
  public float getGreen() { return (color >> 8 & 0xFF) / 255.0F; }
  public float getBlue() { return (color & 0xFF) / 255.0F; }
  public float getAlpha() { return (color >>> 24) / 255.0F; }
}
