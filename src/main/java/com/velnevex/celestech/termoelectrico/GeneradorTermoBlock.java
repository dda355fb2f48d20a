package com.velnevex.celestech.termoelectrico;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Bloque del generador termoeléctrico: un bloque de dos piezas cuyo
 * controlador es {@link GeneradorTermoBE}.
 */
public class GeneradorTermoBlock extends BloqueDeDos<GeneradorTermoBE> {

    public GeneradorTermoBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.GENERADOR_TERMO, GeneradorTermoBE::new);
    }

    /** La otra pieza va un bloque por encima. */
    @Override
    protected BlockPos parte() {
        return new BlockPos(0, 1, 0);
    }
}
