package com.velnevex.celestech.multibloque;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Media losa que el multibloque coloca en las piezas {@code RAMPA} de su forma. */
public class RampaBlock extends BloqueMiembro {

    /** Media altura de bloque desde el suelo. */
    private static final VoxelShape FORMA = Block.box(0, 0, 0, 16, 8, 16);

    /**
     * With tier 0, validar skips the ramp when working out the tier, so a ramp never sets the
     * machine's tier.
     */
    public RampaBlock(BlockBehaviour.Properties propiedades) {
        // Tier 0: no cuenta como carcasa.
        super(0, propiedades);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext contexto) {
        return FORMA;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext contexto) {
        return FORMA;
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // The light shadow follows the half-height shape rather than a full cube.
        return true;
    }
}
