/*
 * Controller block for a generator multiblock: it passes the shared controller base the generator
 * block-entity type and constructor, and keeps the FamiliaAstro it was built with so that callers
 * can ask which family it serves.
 */
package com.velnevex.celestech.generador;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** El bloque controlador del generador de una familia de astros. */
public class BloqueGenerador extends BloqueControlador<GeneradorBE> {

    private final FamiliaAstro familia;

    public BloqueGenerador(FamiliaAstro familia, BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.GENERADOR, GeneradorBE::new);
        this.familia = familia;
    }

    public FamiliaAstro familia() {
        return familia;
    }
}
