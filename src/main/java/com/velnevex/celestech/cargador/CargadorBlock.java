package com.velnevex.celestech.cargador;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Bloque de dos alturas del cargador: la otra parte va un bloque por encima.
 */
public class CargadorBlock extends BloqueDeDos<CargadorBE> {
    public CargadorBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.CARGADOR, CargadorBE::new);
    }

    /**
     * The second part sits exactly one block above the base block.
     */
    @Override protected BlockPos parte() { return new BlockPos(0, 1, 0); }
}
