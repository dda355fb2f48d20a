package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Consola de seguridad: bloque de dos partes, la segunda justo encima de la primera. */
public class ConsolaSeguridadBlock extends BloqueDeDos<TerminalSeguridadBE> {
    public ConsolaSeguridadBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.TERMINAL_SEGURIDAD, TerminalSeguridadBE::new);
    }

    @Override
    protected BlockPos parte() {
        // The offset is relative to the main part: the second block sits one block up.
        return new BlockPos(0, 1, 0);
    }
}
