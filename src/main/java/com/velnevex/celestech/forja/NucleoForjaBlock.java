package com.velnevex.celestech.forja;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * El Núcleo de la Forja Estelar: el bloque controlador de su multibloque, con una
 * lámpara que se enciende mientras forja.
 */
public class NucleoForjaBlock extends BloqueControlador<ForjaBE> {

    /** Encendida mientras la forja trabaja (la pone {@link ForjaBE}). */
    public static final BooleanProperty ENCENDIDA = BooleanProperty.create("encendida");

    /**
     * The controller is always built with ForjaBE; the lamp starts off and only ForjaBE turns it
     * on.
     */
    public NucleoForjaBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.FORJA, ForjaBE::new);
        registerDefaultState(defaultBlockState().setValue(ENCENDIDA, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Keep the parent's properties. ENCENDIDA is added on top of them, so replacing them would
        // drop whatever the controller block declares.
        super.createBlockStateDefinition(builder);
        builder.add(ENCENDIDA);
    }
}
