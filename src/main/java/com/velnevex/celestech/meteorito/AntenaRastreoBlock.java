package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloque de la antena de rastreo: estructura de dos bloques, el controlador y la
 * pieza situada justo encima.
 */
public class AntenaRastreoBlock extends BloqueDeDos<AntenaRastreoBE> {

    /** Forma de bloque completo. */
    private static final VoxelShape FORMA = Shapes.block();

    public AntenaRastreoBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.ANTENA_RASTREO, AntenaRastreoBE::new);
    }

    @Override
    public VoxelShape getShape(BlockState estado, BlockGetter nivel, BlockPos pos, CollisionContext contexto) {
        return FORMA;
    }

    @Override
    protected BlockPos parte() {
        // The second part sits one block above the controller, where the "M" layer of ESTRUCTURA
        // goes.
        return new BlockPos(0, 1, 0);
    }
}
