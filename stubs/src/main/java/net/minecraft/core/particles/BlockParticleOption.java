// Stand-in for Minecraft's BlockParticleOption (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;

/** Particle options naming a block state (break and dust particles). */
public class BlockParticleOption implements ParticleOptions {
  private final ParticleType<BlockParticleOption> type;
  private final BlockState state;

  public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) { this.type = type; this.state = state; }

  public static MapCodec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
    return BlockState.CODEC.xmap(s -> new BlockParticleOption(type, s), o -> o.state).fieldOf("block_state");
  }
  /**
   * Sends the whole state through its codec, where Minecraft sends only the state's numeric id, so
   * the bytes differ.
   */
  public static StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec(ParticleType<BlockParticleOption> type) {
    return ByteBufCodecs.fromCodecWithRegistries(BlockState.CODEC).map(s -> new BlockParticleOption(type, s), o -> o.state);
  }

  @Override public ParticleType<BlockParticleOption> getType() { return type; }
  public BlockState getState() { return state; }
}
