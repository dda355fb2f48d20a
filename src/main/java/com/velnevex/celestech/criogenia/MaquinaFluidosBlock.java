/*
 * Declares the two-block-tall block shared by the cryogenizer and the centrifuge. One boolean
 * picks both the registered block entity type and the constructor handed to BloqueDeDos. parte
 * gives a relative offset of one block up.
 */
package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.registro.ModBlockEntities;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Bloque de dos alturas de las máquinas de fluidos (criogenizador y
 * centrifugadora).
 */
public class MaquinaFluidosBlock extends BloqueDeDos<MaquinaFluidosBE> {
    public MaquinaFluidosBlock(boolean criogenizador, BlockBehaviour.Properties propiedades) {
        super(propiedades, tipo(criogenizador),
                criogenizador ? CriogenizadorBE::new : CentrifugadoraBE::new);
    }

    private static Supplier<BlockEntityType<MaquinaFluidosBE>> tipo(boolean criogenizador) {
        // Casting through the raw Supplier lets each registry entry serve as a supplier of
        // MaquinaFluidosBE types, whatever its declared type parameter.
        return criogenizador
                ? (Supplier<BlockEntityType<MaquinaFluidosBE>>) (Supplier) ModBlockEntities.CRIOGENIZADOR
                : (Supplier<BlockEntityType<MaquinaFluidosBE>>) (Supplier) ModBlockEntities.CENTRIFUGADORA;
    }

    /**
     * (0, 1, 0) means directly above.
     */
    @Override protected BlockPos parte() { return new BlockPos(0, 1, 0); }
}
