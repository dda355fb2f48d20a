// Stand-in for Create's KineticBlock (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.world.level.block.Block;

public abstract class KineticBlock extends Block implements IRotate, IWrenchable {
  protected KineticBlock(Properties properties) { super(properties); }
}
