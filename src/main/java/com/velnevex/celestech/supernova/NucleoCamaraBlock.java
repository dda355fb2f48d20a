/*
 * Controller block for the supernova chamber. It gives BloqueControlador the chamber's block
 * entity type and the CamaraSupernovaBE constructor.
 */
package com.velnevex.celestech.supernova;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Controlador de la cámara de supernova. */
public class NucleoCamaraBlock extends BloqueControlador<CamaraSupernovaBE> {

    public NucleoCamaraBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.CAMARA_SUPERNOVA, CamaraSupernovaBE::new);
    }
}
