/*
 * Defines the water pump's controller block, giving the generic controller base the pump's
 * registered block-entity type and its constructor so placed blocks are bound to BombaAguaBE.
 */
package com.velnevex.celestech.bomba;

import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Bloque controlador de la bomba de agua.
 */
public class BombaAguaBlock extends com.velnevex.celestech.multibloque.BloqueControlador<BombaAguaBE> {
    /**
     * Horizontal facing only, so the block never points up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BombaAguaBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.BOMBA_AGUA, BombaAguaBE::new);
    }
}
