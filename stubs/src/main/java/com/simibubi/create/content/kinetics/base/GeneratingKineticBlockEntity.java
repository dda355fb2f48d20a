// Stand-in for Create's GeneratingKineticBlockEntity (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A kinetic source: its speed is what it generates, its capacity what it adds per rpm. */
public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
  protected GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

  /** Takes the generated speed and passes it on to the shafts joined to this one. */
  public void updateGeneratedRotation() {
    speed = getGeneratedSpeed();
    RotationPropagator.update(this);
  }
}
