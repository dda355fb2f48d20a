package com.velnevex.celestech.canon;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Bloque controlador del cañón de astros. El trabajo lo hace {@link CanonBE}.
 */
public class MonturaCanonBlock extends BloqueControlador<CanonBE> {

    public MonturaCanonBlock(BlockBehaviour.Properties propiedades) {
        // Links this controller block to the cannon's block entity type and its constructor.
        super(propiedades, ModBlockEntities.CANON, CanonBE::new);
    }
}
