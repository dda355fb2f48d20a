// Stand-in for Minecraft's ParticleTypes (the game cannot be had here): the vanilla particle types CelesTech uses, registered on first use.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Registers only these fifteen types, each with the limiter override off; Minecraft's class
 * registers many more, and its explosion type has the override on.
 */
public final class ParticleTypes {
  public static final SimpleParticleType BUBBLE = simple("bubble");
  public static final SimpleParticleType CLOUD = simple("cloud");
  public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
  public static final SimpleParticleType END_ROD = simple("end_rod");
  public static final SimpleParticleType EXPLOSION = simple("explosion");
  public static final SimpleParticleType FLAME = simple("flame");
  public static final SimpleParticleType FLASH = simple("flash");
  public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
  public static final SimpleParticleType LAVA = simple("lava");
  public static final SimpleParticleType POOF = simple("poof");
  public static final SimpleParticleType SMALL_FLAME = simple("small_flame");
  public static final SimpleParticleType SPLASH = simple("splash");
  public static final SimpleParticleType SMOKE = simple("smoke");
  public static final ParticleType<BlockParticleOption> BLOCK = complex("block", BlockParticleOption::codec, BlockParticleOption::streamCodec);
  public static final ParticleType<DustParticleOptions> DUST = complex("dust", t -> DustParticleOptions.CODEC, t -> DustParticleOptions.STREAM_CODEC);

  private ParticleTypes() {}

  private static SimpleParticleType simple(String id) {
    return Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:" + id, new SimpleParticleType(false));
  }
  private static <T extends ParticleOptions> ParticleType<T> complex(String id, Function<ParticleType<T>, MapCodec<T>> codec,
      Function<ParticleType<T>, StreamCodec<? super RegistryFriendlyByteBuf, T>> streamCodec) {
    return Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:" + id, new ParticleType<T>(false) {
      @Override public MapCodec<T> codec() { return codec.apply(this); }
      @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec.apply(this); }
    });
  }
}
