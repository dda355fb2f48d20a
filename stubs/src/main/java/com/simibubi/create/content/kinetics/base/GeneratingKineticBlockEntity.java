// Stand-in for Create's GeneratingKineticBlockEntity (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A kinetic source: its speed is what it generates, its capacity what it adds per rpm. */
public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
  protected GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

  /** Takes the generated speed; a turning source is its own network with its capacity and no load. */
  public void updateGeneratedRotation() {
    float generated = getGeneratedSpeed();
    speed = generated;
    if (generated == 0) {
      network = null;
      updateFromNetwork(0, 0, 0);
      return;
    }
    network = getBlockPos().asLong();
    updateFromNetwork(calculateAddedStressCapacity() * Math.abs(generated), calculateStressApplied() * Math.abs(generated), 1);
  }
}
