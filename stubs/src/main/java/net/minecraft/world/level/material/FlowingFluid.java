// Stand-in for Minecraft's FlowingFluid (the game cannot be had here): a fluid with a source and a flowing form; no spreading here.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    protected boolean canConvertToSource(Level level) { return false; }

    protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {}

    /**
     * Water's values serve every fluid here, lava included; in the game lava uses 2 for this and
     * for the drop-off outside ultra-warm dimensions.
     */
    protected int getSlopeFindDistance(LevelReader level) { return 4; }

    protected int getDropOff(LevelReader level) { return 1; }
}
