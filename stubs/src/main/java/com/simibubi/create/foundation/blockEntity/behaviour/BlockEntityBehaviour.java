// Stand-in for Create's BlockEntityBehaviour (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** A piece of logic a smart block entity carries; ticked, saved and read with it. */
public abstract class BlockEntityBehaviour {
  /**
   * Unlike Create, this stub asks no getType() of a behaviour.
   */
  public final SmartBlockEntity blockEntity;

  protected BlockEntityBehaviour(SmartBlockEntity be) { this.blockEntity = be; }

  public void initialize() {}
  public void tick() {}
  public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {}
  public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {}
  public void destroy() {}
}
