package com.velnevex.celestech.colapsador;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * El Núcleo del Colapsador de Estrellas: el bloque controlador de su multibloque.
 */
public class NucleoColapsadorBlock extends BloqueControlador<ColapsadorBE> {

    public NucleoColapsadorBlock(BlockBehaviour.Properties propiedades) {
        // The block entity type and its factory are handed to the controller base class.
        super(propiedades, ModBlockEntities.COLAPSADOR, ColapsadorBE::new);
    }
}
