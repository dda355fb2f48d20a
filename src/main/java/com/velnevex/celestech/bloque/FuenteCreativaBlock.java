/*
 * Defines a block type that adds no behaviour of its own beyond the properties it is constructed
 * with.
 */
package com.velnevex.celestech.bloque;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * La fuente de energía creativa.
 */
public class FuenteCreativaBlock extends Block {
    public FuenteCreativaBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
