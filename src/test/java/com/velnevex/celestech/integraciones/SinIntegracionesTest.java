/*
 * Boots a host with none of the optional mods and checks three absences in turn. First, the Create
 * transducer block is neither registered nor held by PuertaCreate. Second, a formed fabricator
 * offers no AE2 crafting-machine capability on any face around it. Third, a mission granted to one
 * player is not shared with a second player, since no team holder exists.
 */
package com.velnevex.celestech.integraciones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import appeng.api.AECapabilities;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.integracion.create.PuertaCreate;
import com.velnevex.celestech.misiones.CompartirMisiones;
import com.velnevex.celestech.misiones.EventosMisiones;
import com.velnevex.celestech.misiones.Hitos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

/** Sin Create, AE2 ni FTB Teams: nada de ellos se registra y el resto sigue igual. */
class SinIntegracionesTest {

    @Test
    void sinLasModsOpcionalesNoHayTransductorNiMaquinaAe2NiReparto() {
        // Unlike JugadorTest, no anfitrion.mods property is set before booting.
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        assertFalse(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("celestech", "kinetic_transducer")));
        assertNull(PuertaCreate.transductor);

        j.teleportTo(0.5, -60, 0.5);
        a.ejecutar("/celestech build fabricator");
        // Eleven ticks pass after the build command so that the fabricator exists and can be found
        // already formed.
        a.tick(11);
        FabricadorBE f = null;
        // The fabricator's position is not known in advance, so every block entity in the 5x5
        // chunks around the origin is scanned. If more than one fabricator exists, the last one
        // found wins.
        for (int cx = -2; cx <= 2; cx++)
            for (int cz = -2; cz <= 2; cz++)
                for (BlockEntity be : n.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof FabricadorBE x) f = x;
        assertTrue(f != null && f.isFormado());
        BlockPos c = f.getBlockPos();
        // The box runs from (-4,-3,-4) to (+4,+4,+4) around the fabricator, which is 9 x 8 x 9 =
        // 648 positions. Each position is checked on all 6 faces.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -3, -4), c.offset(4, 4, 4)))
            for (Direction d : Direction.values())
                assertNull(n.getCapability(AECapabilities.CRAFTING_MACHINE, p, d));

        // La misión cuenta para quien la gana y no se reparte a nadie.
        ServerPlayer otro = new ServerPlayer(a.servidor(), n, "Otro");
        // A second player in the list gives the mission somewhere to spread if sharing were
        // active.
        a.servidor().getPlayerList().placeNewPlayer(otro);
        assertNull(CompartirMisiones.equipos);
        Hitos.dar(j, "formada:radar");
        assertTrue(EventosMisiones.completadas(j).contains("radar"));
        assertFalse(EventosMisiones.completadas(otro).contains("radar"));
    }
}
