package com.velnevex.celestech.bloque;

import com.velnevex.celestech.multibloque.BloqueMiembro;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Un bloque del armazón de una multibloque, con el tier de su estructura. Sin
 * función propia.
 */
public class EstructuraBlock extends BloqueMiembro {

    /**
     * The tier is passed unchanged to BloqueMiembro; this class adds no behaviour of its own.
     */
    public EstructuraBlock(int tier, BlockBehaviour.Properties props) {
        super(tier, props);
    }
}
