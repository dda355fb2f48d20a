// Stand-in for NeoForge's BaseFlowingFluid (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** A fluid made from properties: its type and the source/flowing pair it belongs to. */
public abstract class BaseFlowingFluid extends FlowingFluid {
  private final Supplier<? extends FluidType> fluidType;
  private final Supplier<? extends Fluid> flowing;
  private final Supplier<? extends Fluid> still;
  private final Supplier<? extends Item> bucket;

  protected BaseFlowingFluid(Properties properties) {
    this.fluidType = properties.fluidType;
    this.flowing = properties.flowing;
    this.still = properties.still;
    this.bucket = properties.bucket;
  }

  @Override public FluidType getFluidType() { return fluidType.get(); }
  @Override public Fluid getFlowing() { return flowing.get(); }
  @Override public Fluid getSource() { return still.get(); }
  @Override public Item getBucket() { return bucket == null ? Items.AIR : bucket.get(); }

  public static class Flowing extends BaseFlowingFluid {
    public Flowing(Properties properties) {
      super(properties);
      registerDefaultState(getStateDefinition().any().setValue(LEVEL, 7));
    }

    @Override protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
      super.createFluidStateDefinition(builder);
      builder.add(LEVEL);
    }

    @Override public int getAmount(FluidState state) { return state.getValue(LEVEL); }
    @Override public boolean isSource(FluidState state) { return false; }
  }

  public static class Source extends BaseFlowingFluid {
    public Source(Properties properties) { super(properties); }
    @Override public int getAmount(FluidState state) { return 8; }
    @Override public boolean isSource(FluidState state) { return true; }
  }

  public static class Properties {
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> still;
    private final Supplier<? extends Fluid> flowing;
    private Supplier<? extends Item> bucket;

    public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
      this.fluidType = fluidType;
      this.still = still;
      this.flowing = flowing;
    }

    public Properties bucket(Supplier<? extends Item> bucket) { this.bucket = bucket; return this; }
  }
}
