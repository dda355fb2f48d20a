/*
 * Structure-loader core block that takes up a 2x2 horizontal footprint. It passes its block-entity
 * type and `CargadorEstructurasBE` constructor to `BloqueDeDos`, and supplies the offsets of its
 * extra cells.
 */
package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Núcleo del cargador de estructuras; ocupa 2x2 bloques. */
public class NucleoCargadorEstructurasBlock extends BloqueDeDos<CargadorEstructurasBE> {

    public NucleoCargadorEstructurasBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.CARGADOR_ESTRUCTURAS, CargadorEstructurasBE::new);
    }

    @Override
    protected BlockPos parte() {
        // Only the first of the three offsets listed in `partes`.
        return new BlockPos(1, 0, 0);
    }

    @Override
    protected List<BlockPos> partes() {
        // Together with the origin (0,0,0), these three offsets on the X and Z axes at the same
        // height complete the 2x2 square.
        return List.of(new BlockPos(1, 0, 0), new BlockPos(0, 0, 1), new BlockPos(1, 0, 1));
    }
}
