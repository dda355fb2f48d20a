package com.velnevex.celestech.mezclas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.registro.ModBloques;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** El cristal de luz estelar brota sobre la calcita de noche (CalcitaMixin aplicado por el anfitrión), no de día. */
class CristalCalcitaTest {

    /**
     * Started once for the class; each call uses a separate patch.
     */
    private static final Anfitrion A = Anfitrion.arrancar();

    /** Un parche de 16x16 de calcita en el suelo superplano junto al operador; ticks a esa hora; cristales brotados. */
    private static int cristalesTras(int x0, long hora) {
        ServerLevel n = A.nivel();
        // The player stands over the patch centre so its chunk gets random ticks.
        A.jugador().setPos(x0 + 8.5, -60, 8.5);
        for (int x = x0; x < x0 + 16; x++)
            for (int z = 0; z < 16; z++) n.setBlock(new BlockPos(x, -61, z), Blocks.CALCITE.defaultBlockState(), Block.UPDATE_ALL);
        n.setDayTime(hora);
        A.tick(600);
        int cristales = 0;
        for (int x = x0; x < x0 + 16; x++)
            for (int z = 0; z < 16; z++)
                if (n.getBlockState(new BlockPos(x, -60, z)).is(ModBloques.CRISTAL_LUZ_ESTELAR.get())) cristales++;
        return cristales;
    }

    @Test
    void brotaDeNocheNoDeDia() {
        // 256 calcitas x 600 ticks a 3/4096 tics aleatorios y 1/6 de brotar: unos 19 de noche.
        assertTrue(cristalesTras(4000, 18000) > 0, "de noche no brota ninguno");
        // The day patch is 100 blocks away from the night patch, so night crystals are never
        // counted here.
        assertEquals(0, cristalesTras(4100, 6000), "brota de día");
    }
}
