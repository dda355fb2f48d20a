// Stand-in for Create's KineticBlockEntity (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that turns: its speed (rpm, signed by axis direction), the stress its network
 * carries and the capacity the network has; networks are joined by RotationPropagator.
 */
public abstract class KineticBlockEntity extends SmartBlockEntity {
  protected float speed;
  protected float capacity, stress;
  protected boolean overStressed;
  @Nullable protected BlockPos source;
  @Nullable protected Long network;
  protected float lastStressApplied, lastCapacityProvided;

  protected KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

  @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

  public static float convertToDirection(float axisSpeed, Direction d) {
    return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axisSpeed : -axisSpeed;
  }

  public float getSpeed() { return overStressed ? 0 : getTheoreticalSpeed(); }
  public float getTheoreticalSpeed() { return speed; }
  public void setSpeed(float s) { this.speed = s; }
  public float getGeneratedSpeed() { return 0; }
  public boolean isSource() { return getGeneratedSpeed() != 0; }
  public boolean hasSource() { return source != null; }
  public boolean hasNetwork() { return network != null; }
  public boolean isOverStressed() { return overStressed; }

  /** Stress per rpm this block puts on its network: its block's impact. */
  public float calculateStressApplied() {
    lastStressApplied = (float) BlockStressValues.getImpact(getBlockState().getBlock());
    return lastStressApplied;
  }
  /**
   * Always 0 in this stub, unlike Create, where this method reads the block's stress capacity from
   * its configured stress values, so no block in this stub adds capacity to a network.
   */
  public float calculateAddedStressCapacity() { lastCapacityProvided = 0; return 0; }

  /** Joins the network of the source at sourcePos turning at speed (none: stopped, alone). */
  public void attach(@Nullable BlockPos sourcePos, float speed) {
    this.source = sourcePos == null || sourcePos.equals(getBlockPos()) ? null : sourcePos;
    this.network = sourcePos == null ? null : sourcePos.asLong();
    this.speed = speed;
  }

  /** Removed from the level: the shafts it turned are worked out again without it. */
  @Override public void setRemoved() {
    super.setRemoved();
    if (level == null || level.isClientSide || network == null) return;
    for (Direction d : Direction.values()) {
      if (level.getBlockEntity(getBlockPos().relative(d)) instanceof KineticBlockEntity k && !k.isRemoved() && network.equals(k.network))
        RotationPropagator.update(k);
    }
  }

  /**
   * networkSize is ignored in this stub, whereas Create keeps it on the block entity.
   */
  public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
    this.capacity = maxStress;
    this.stress = currentStress;
    this.overStressed = maxStress < currentStress;
    setChanged();
    sendData();
  }

  @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    tag.putFloat("Speed", speed);
    if (source != null) tag.put("Source", NbtUtils.writeBlockPos(source));
    if (network != null) {
      CompoundTag n = new CompoundTag();
      n.putLong("Id", network);
      n.putFloat("Stress", stress);
      n.putFloat("Capacity", capacity);
      tag.put("Network", n);
    }
    super.write(tag, registries, clientPacket);
  }
  @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    speed = tag.getFloat("Speed");
    source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
    if (tag.contains("Network")) {
      CompoundTag n = tag.getCompound("Network");
      network = n.getLong("Id");
      stress = n.getFloat("Stress");
      capacity = n.getFloat("Capacity");
      overStressed = capacity < stress;
    } else {
      network = null;
      stress = capacity = 0;
      overStressed = false;
    }
    super.read(tag, registries, clientPacket);
  }
}
