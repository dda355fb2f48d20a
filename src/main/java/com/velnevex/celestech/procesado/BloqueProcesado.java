package com.velnevex.celestech.procesado;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * El bloque de una máquina de procesado: su controlador y una parte de máquina,
 * encima o al lado según {@link TipoProcesado#tumbada()}.
 */
public class BloqueProcesado extends BloqueDeDos<ProcesadoBE> {

    private final TipoProcesado tipo;

    public BloqueProcesado(TipoProcesado tipo, BlockBehaviour.Properties propiedades) {
        // All four machines share ProcesadoBE; the type lives on the block.
        super(propiedades, ModBlockEntities.PROCESADO, ProcesadoBE::new);
        this.tipo = tipo;
    }

    public TipoProcesado tipo() {
        return tipo;
    }

    @Override
    protected BlockPos parte() {
        return tipo.parte();
    }
}
