package com.velnevex.celestech.bloque;

import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * La regla del ciclo del cristal de luz estelar: de noche, a cielo abierto y
 * con el hueco libre, brota sobre la calcita y va subiendo de fase.
 */
public final class CristalLuzEstelar {
    /** Probabilidad de brotar en un tic aleatorio. */
    private static final float BROTAR = 1f / 6f;

    /** Probabilidad por tic de subir un peldaño estando ya brotado. */
    private static final float CRECER = 1f / 7f;

    private CristalLuzEstelar() {}

    /** Tic aleatorio de la calcita: intenta brotar el cristal encima. */
    public static void tic(ServerLevel level, BlockPos calcita, RandomSource azar) {
        brotar(level, calcita, azar, level.isNight(), level.canSeeSky(calcita.above()));
    }

    /**
     * Brota un cristal sobre la calcita si el hueco está libre, es de noche y
     * hay cielo.
     */
    public static boolean brotar(ServerLevel level, BlockPos calcita, RandomSource azar,
            boolean noche, boolean cieloRaso) {
        BlockPos arriba = calcita.above();
        // Every condition is checked before the roll, so the random number is drawn only when
        // brotar can actually succeed.
        if (!level.isEmptyBlock(arriba) || !noche ||
                !cieloRaso ||
                azar.nextFloat() >= probabilidad(level, BROTAR)) return false;
        // The default state is CORONA, so the phase must be set to BROTE here or the crystal would
        // appear fully grown.
        level.setBlock(arriba,
                ModBloques.CRISTAL_LUZ_ESTELAR.get().defaultBlockState()
                        .setValue(CristalLuzEstelarBlock.FASE, CristalLuzEstelarBlock.BROTE),
                Block.UPDATE_ALL);
        destello(level, arriba, azar, CristalLuzEstelarBlock.BROTE);
        return true;
    }

    /** Sube un peldaño si es de noche, tiene cielo y no está ya en su punto. */
    public static boolean crecer(ServerLevel level, BlockPos pos, BlockState estado, RandomSource azar,
            boolean noche, boolean cieloRaso) {
        int fase = estado.getValue(CristalLuzEstelarBlock.FASE);
        // CORONA is the top of FASE (0..2); growing past it would set an invalid property value.
        if (fase >= CristalLuzEstelarBlock.CORONA ||
                !noche || !cieloRaso ||
                azar.nextFloat() >= probabilidad(level, CRECER)) return false;
        level.setBlock(pos, estado.setValue(CristalLuzEstelarBlock.FASE, fase + 1), Block.UPDATE_ALL);
        destello(level, pos, azar, fase + 1);
        return true;
    }

    /** La probabilidad efectiva; por ahora, la base sin cambios. */
    private static float probabilidad(ServerLevel level, float base) {
        return base;
    }

    /** Columna de partículas de viento, un fulgor y el sonido de crecer. */
    private static void destello(ServerLevel level, BlockPos pos, RandomSource azar, int fase) {
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        // Columna de viento que se hace más fina al subir.
        for (int k = 0; k < 24; k++) {
            // 24 particles spaced 0.35 apart give a column about 8.4 blocks tall starting 0.4
            // above the block.
            double y = pos.getY() + 0.4 + k * 0.35;
            // Size shrinks with height: 0.88 at the bottom (k=0) down to 0.42 at the top (k=23).
            level.sendParticles(ModParticulas.de(ModParticulas.VIENTO, 0xD8F0FF, 0.4f + 0.02f * (24 - k)),
                    x, y, z, 1, 0.01, 0.02, 0.01, 0.0);
        }
        // The glow grows and rises with the phase: size 0.9/1.2/1.5 at height +0.5/+0.65/+0.8.
        level.sendParticles(ModParticulas.de(ModParticulas.FULGOR, 0xE8F4FF, 0.9f + 0.3f * fase),
                x, pos.getY() + 0.5 + 0.15 * fase, z, 1, 0, 0, 0, 0.0);
        // Pitch rises 0.15 per phase plus up to 0.08 of jitter, so later phases sound higher.
        level.playSound(null, pos, ModSonidos.CRISTAL_CRECE.get(), SoundSource.BLOCKS,
                0.7f, 0.9f + 0.15f * fase + azar.nextFloat() * 0.08f);
    }
}
