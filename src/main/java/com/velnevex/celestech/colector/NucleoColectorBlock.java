/*
 * Controller block of the dark-matter collector multiblock, tied to the ColectorOscuraBE block
 * entity.
 */
package com.velnevex.celestech.colector;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Nucleo del colector: bloque controlador del multibloque.
 */
public class NucleoColectorBlock extends BloqueControlador<ColectorOscuraBE> {

    public NucleoColectorBlock(BlockBehaviour.Properties propiedades) {
        // Passes the base class the collector's registered block entity type and the
        // ColectorOscuraBE constructor.
        super(propiedades, ModBlockEntities.COLECTOR_OSCURA, ColectorOscuraBE::new);
    }
}
