// Stand-in for Minecraft's LevelAccessor (the game cannot be had here): a level that can be changed (blocks, sounds, particles).
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    long dayTime();

    default long getDayTime() { return dayTime(); }

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    default boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity) { return destroyBlock(pos, drop, entity, 512); }

    boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(player, pos, sound, source, 1.0F, 1.0F);
    }

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    /**
     * The empty default here means a level that does not override it ignores block updates, unlike
     * Minecraft, where this method is abstract and Level passes the update on to neighbouring
     * blocks.
     */
    default void blockUpdated(BlockPos pos, Block block) {}
}
