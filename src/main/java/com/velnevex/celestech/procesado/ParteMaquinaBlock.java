package com.velnevex.celestech.procesado;

import com.velnevex.celestech.multibloque.BloqueMiembro;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * La parte de máquina: el hueco extra que ocupa una máquina de dos bloques
 * ({@link com.velnevex.celestech.multibloque.BloqueDeDos}). Es un miembro de tier 1 de
 * su multibloque: reenvía los clics y las capacidades a su controlador.
 */
public class ParteMaquinaBlock extends BloqueMiembro {

    public ParteMaquinaBlock(BlockBehaviour.Properties propiedades) {
        // Every machine part is a tier 1 member, whatever the machine's tier.
        super(1, propiedades);
    }
}
