/*
 * Boots the host and checks that the player received, on joining, at least one payload of each of
 * five sync types. It then registers an iron meteor impact due five ticks from now, runs twenty
 * ticks, and checks that the newest impact is no longer in flight, keeps its position, and left
 * raw iron three blocks below the ground.
 */
package com.velnevex.celestech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.meteorito.TipoMeteorito;
import com.velnevex.celestech.red.EpocasRedPayload;
import com.velnevex.celestech.red.EstadoLluviaPayload;
import com.velnevex.celestech.red.FirmamentoPayload;
import com.velnevex.celestech.red.IntentosRedPayload;
import com.velnevex.celestech.red.SincronizarImpactosPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Lo que recibe el jugador al entrar y los gestores que avanzan con el mundo. */
class SincronizacionTest {

    @Test
    void alEntrarRecibeElEstadoYLosGestoresAvanzanConLosTicks() {
        Anfitrion a = Anfitrion.arrancar();
        List<CustomPacketPayload> recibidos = a.recibidos(a.jugador());
        for (Class<?> c : List.of(FirmamentoPayload.class, EstadoLluviaPayload.class,
                SincronizarImpactosPayload.class, EpocasRedPayload.class, IntentosRedPayload.class)) {
            // The payload class name is the failure message, so a missing sync type is named.
            assertTrue(recibidos.stream().anyMatch(c::isInstance), c.getSimpleName());
        }

        // Un meteorito en vuelo cae cuando llega su tick y abre su cráter.
        ServerLevel nivel = a.nivel();
        BlockPos suelo = new BlockPos(400, 64, 400);
        nivel.setBlockAndUpdate(suelo, Blocks.STONE.defaultBlockState());
        RegistroMeteoritos registro = RegistroMeteoritos.de(a.servidor());
        // The last argument is the tick it lands: five ticks from now, well inside the twenty run
        // below.
        registro.registrarImpacto(a.servidor(), new ImpactoRegistrado(UUID.randomUUID(), TipoMeteorito.HIERRO,
                suelo, 0L, false, nivel.getGameTime() + 5));
        a.tick(20);
        // Reads the newest entry, which relies on the registered impact being appended at the end
        // of the list.
        ImpactoRegistrado caido = registro.lista().get(registro.lista().size() - 1);
        assertFalse(caido.enVuelo());
        assertEquals(suelo, caido.posicion());
        // Raw iron three blocks under the stone shows the iron crater was dug at the impact point.
        assertTrue(nivel.getBlockState(suelo.below(3)).is(Blocks.RAW_IRON_BLOCK));
    }
}
