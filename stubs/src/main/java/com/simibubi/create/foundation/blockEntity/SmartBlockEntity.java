// Stand-in for Create's SmartBlockEntity (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity with behaviours, initialised on its first tick, saved through write/read. */
public abstract class SmartBlockEntity extends BlockEntity {
  private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
  private boolean initialized;

  protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
    super(type, pos, state);
    addBehaviours(behaviours);
  }

  public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

  public void initialize() {
    behaviours.forEach(BlockEntityBehaviour::initialize);
  }

  /**
   * Unlike Create's SmartBlockEntity, this tick never runs a lazy tick on a slower counter. It
   * only initialises once, after a level is set, and then ticks each behaviour.
   */
  public void tick() {
    if (!initialized && hasLevel()) {
      initialized = true;
      initialize();
    }
    behaviours.forEach(BlockEntityBehaviour::tick);
  }

  protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    behaviours.forEach(b -> b.write(tag, registries, clientPacket));
  }
  protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    behaviours.forEach(b -> b.read(tag, registries, clientPacket));
  }

  @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    write(tag, registries, false);
  }
  @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    read(tag, registries, false);
  }
  @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    write(tag, registries, true);
    return tag;
  }
  @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
  @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { read(tag, registries, true); }

  /** Marks the block entity for a client update (the host syncs block updates). */
  public void sendData() {
    if (level != null && !level.isClientSide) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
  }
  public void notifyUpdate() { setChanged(); sendData(); }
}
