// Stand-in for AE2's ICraftingMachine (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.implementations.blockentities;

import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** A machine a pattern provider pushes crafting inputs into. */
public interface ICraftingMachine {
  PatternContainerGroup getCraftingMachineInfo();
  /** Takes the inputs of one craft from the given side; true when accepted. */
  boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputs, Direction ejectionDirection);
  boolean acceptsPlans();

  @Nullable static ICraftingMachine of(Level level, BlockPos pos, Direction side) {
    return level.getCapability(AECapabilities.CRAFTING_MACHINE, pos, side);
  }
}
