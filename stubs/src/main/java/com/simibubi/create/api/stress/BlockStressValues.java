// Stand-in for Create's BlockStressValues (Create cannot be had here): the stress a turning block puts on its network.
package com.simibubi.create.api.stress;

import com.simibubi.create.api.registry.SimpleRegistry;
import java.util.function.DoubleSupplier;
import net.minecraft.world.level.block.Block;

/** Stress impact per rpm of each block (none registered: no load). */
public final class BlockStressValues {
  public static final SimpleRegistry<Block, DoubleSupplier> IMPACTS = SimpleRegistry.create();

  private BlockStressValues() {}

  public static double getImpact(Block block) {
    DoubleSupplier s = IMPACTS.get(block);
    return s == null ? 0 : s.getAsDouble();
  }
}
