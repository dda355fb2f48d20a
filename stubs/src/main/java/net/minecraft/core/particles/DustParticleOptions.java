// Stand-in for Minecraft's DustParticleOptions (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

/** Redstone-style dust: an RGB colour (0..1) and a scale (0.01..4). */
public class DustParticleOptions implements ParticleOptions {
  /**
   * Reads and writes one "dust" list of red, green, blue and scale, where Minecraft uses separate
   * "color" and "scale" fields; fewer than four entries throws.
   */
  public static final MapCodec<DustParticleOptions> CODEC = Codec.FLOAT.listOf().xmap(
      l -> new DustParticleOptions(new Vector3f(l.get(0), l.get(1), l.get(2)), l.get(3)),
      o -> java.util.List.of(o.color.x(), o.color.y(), o.color.z(), o.scale)).fieldOf("dust");
  public static final StreamCodec<ByteBuf, DustParticleOptions> STREAM_CODEC = new StreamCodec<>() {
    @Override public DustParticleOptions decode(ByteBuf b) {
      return new DustParticleOptions(new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()), b.readFloat());
    }
    @Override public void encode(ByteBuf b, DustParticleOptions o) {
      b.writeFloat(o.color.x()); b.writeFloat(o.color.y()); b.writeFloat(o.color.z()); b.writeFloat(o.scale);
    }
  };
  private final Vector3f color;
  private final float scale;

  public DustParticleOptions(Vector3f color, float scale) {
    this.color = new Vector3f(color);
    this.scale = Math.max(0.01F, Math.min(4.0F, scale));
  }

  public Vector3f getColor() { return color; }
  public float getScale() { return scale; }
  @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
