package com.velnevex.celestech.bloque;

import com.velnevex.celestech.registro.ModParticulas;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * El cristal de luz estelar: crece sobre la calcita de noche y a cielo
 * abierto, en tres fases (brote, racimo y corona).
 *
 * Necesita una cara sólida debajo; si la pierde, se deshace solo.
 */
public class CristalLuzEstelarBlock extends Block {

    /** Peldaño de la forma: 0 brote, 1 racimo, 2 corona. */
    public static final IntegerProperty FASE = IntegerProperty.create("fase", 0, 2);

    public static final int BROTE = 0;
    public static final int RACIMO = 1;
    public static final int CORONA = 2;

    /** Luz que emite cada peldaño (5, 9 y 12). */
    public static final int[] LUZ = {5, 9, 12};

    // Cada fase es un poco más alta que la anterior.
    private static final VoxelShape[] FORMAS = {
            box(3, 0, 3, 13, 4, 13),   // brote
            box(3, 0, 3, 13, 5, 13),   // racimo
            box(3, 0, 3, 13, 7, 13),   // corona
    };

    public CristalLuzEstelarBlock(BlockBehaviour.Properties props) {
        super(props);
        // Por defecto, ya crecido; al brotar se pone la fase del brote a mano.
        registerDefaultState(stateDefinition.any().setValue(FASE, CORONA));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FASE);
    }

    @Override
    protected VoxelShape getShape(BlockState estado, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return FORMAS[estado.getValue(FASE)];
    }

    @Override
    protected boolean canSurvive(BlockState estado, LevelReader level, BlockPos pos) {
        BlockPos abajo = pos.below();
        // The support is the upward face of the block below, so brotar onto calcite only lasts
        // while that face is solid.
        return level.getBlockState(abajo).isFaceSturdy(level, abajo, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState estado, Direction lado, BlockState vecino,
            LevelAccessor level, BlockPos pos, BlockPos posVecino) {
        // Si pierde el apoyo de debajo, se deshace solo.
        return lado == Direction.DOWN && !canSurvive(estado, level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(estado, lado, vecino, level, pos, posVecino);
    }

    // El cristal deja pasar la luz del cielo.
    @Override
    protected boolean propagatesSkylightDown(BlockState estado, BlockGetter level, BlockPos pos) {
        return true;
    }

    // --- crecer hasta el peldaño siguiente --------------------------------

    @Override
    protected boolean isRandomlyTicking(BlockState estado) {
        // A crown no longer gets random ticks, since crecer could not do anything with it.
        return estado.getValue(FASE) < CORONA;
    }

    @Override
    protected void randomTick(BlockState estado, ServerLevel level, BlockPos pos, RandomSource azar) {
        CristalLuzEstelar.crecer(level, pos, estado, azar,
                level.isNight(), level.canSeeSky(pos.above()));
    }

    // --- la pelusa de luz que se despega ----------------------------------

    @Override
    public void animateTick(BlockState estado, Level level, BlockPos pos, RandomSource azar) {
        int fase = estado.getValue(FASE);
        if (fase == BROTE) return;
        // De día no suelta partículas.
        if (!level.isNight()) return;
        // El racimo suelta motas con menos frecuencia que la corona.
        int probabilidad = fase == CORONA ? 3 : 6;
        if (azar.nextInt(probabilidad) != 0) return;
        // Offset of up to ±0.35 from the centre, so the motes stay over the crystal.
        double x = pos.getX() + 0.5 + (azar.nextDouble() - 0.5) * 0.7;
        double z = pos.getZ() + 0.5 + (azar.nextDouble() - 0.5) * 0.7;
        level.addParticle(ModParticulas.de(ModParticulas.VIENTO, 0xBFE8FF, 0.35f),
                x, pos.getY() + 0.3 + azar.nextDouble() * 0.5, z,
                0.0, 0.012, 0.0);
        // Y la corona, de cuando en cuando, un fulgor fijo en lo alto.
        if (fase == CORONA && azar.nextInt(8) == 0)
            level.addParticle(ModParticulas.de(ModParticulas.FULGOR, 0xE8F4FF, 0.5f),
                    pos.getX() + 0.5, pos.getY() + 0.95, pos.getZ() + 0.53, 0.0, 0.0, 0.0);
    }

}
