/*
 * Builds a compactor by hand and checks how its shell forms and breaks as the host ticks. The
 * first test expects the controller to form with the lowest tier among the shell blocks. It then
 * expects the walls to be claimed and hidden, a phantom to fill the monitor cell, and a broken
 * wall to dismantle everything into an assembler item. The second test expects a foreign block in
 * the model volume to stop formation until it is removed. The third runs the build command and
 * expects a mission to complete.
 */
package com.velnevex.celestech.multibloque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.misiones.EventosMisiones;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** La estructura se comprueba sola, toma el tier más bajo, oculta las paredes y, rota, se desmonta en un ensamblador. */
class FormacionTest {

    @Test
    void laCarcasaFormaLaMaquinaConElTierMasBajoYRotaSeDesmonta() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        Plano plano = Plano.porId("compactador");
        BlockPos c = new BlockPos(300, 80, 300);
        // Flag 3 makes the placement notify neighbours and send the change to clients, so the
        // controller's block entity exists when it is fetched below.
        n.setBlock(c, plano.controlador().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        // Every piece of the form gets the block at index 2 of ESTRUCTURAS; one wall is swapped
        // out next.
        plano.forma().construir(n, c, Direction.NORTH, ModBloques.ESTRUCTURAS.get(2).get().defaultBlockState());
        // Piece keys are offsets relative to the controller, which is why the chosen one is added
        // to c on the next line.
        BlockPos una = plano.forma().piezas().entrySet().stream()
                .filter(e -> e.getValue() == Multibloque.Rol.PARED).map(Map.Entry::getKey).findFirst().orElseThrow();
        BlockPos pared = c.offset(una);
        // The shell now mixes index 0 in one wall with index 2 everywhere else, so the tier of 1
        // asserted below comes from this single lowest wall.
        n.setBlock(pared, ModBloques.ESTRUCTURAS.get(0).get().defaultBlockState(), 3);
        ControladorBE be = (ControladorBE) n.getBlockEntity(c);
        // Placing blocks does not form the machine; only the periodic check on a tick does.
        assertFalse(be.isFormado());

        a.tick(11);   // una comprobación cada 10 ticks
        assertTrue(be.isFormado());
        assertEquals(1, be.getTier());
        assertEquals(c, RegistroMultibloques.duenoDe(n, pared));
        assertTrue(n.getBlockState(pared).getValue(BloqueMiembro.OCULTO));
        // El monitor sobresale de la estructura: su celda lleva un fantasma de la tabla de hitbox.
        BlockPos fantasma = c.offset(0, 1, -1);
        assertEquals(1, be.celdasFantasmaPrevistas());
        assertTrue(be.tieneFantasmas());
        assertTrue(n.getBlockState(fantasma).is(ModBloques.FANTASMA.get()));
        assertEquals(c, RegistroMultibloques.controladorDeFantasma(n, fantasma).getBlockPos());
        a.tick(200);

        // Una pared rota: dos comprobaciones fallidas y se desmonta en un ensamblador.
        n.setBlock(pared, Blocks.AIR.defaultBlockState(), 3);
        // With the wall gone, 30 ticks cover the two failed 10-tick checks, and the machine is
        // expected to be removed and to drop an assembler within 3 blocks.
        a.tick(30);
        assertTrue(n.getBlockState(c).isAir());
        assertTrue(n.getBlockState(fantasma).isAir());
        var soltados = n.getEntitiesOfClass(ItemEntity.class, new AABB(c).inflate(3));
        assertTrue(soltados.stream().anyMatch(i -> i.getItem().is(ModItems.ENSAMBLADOR.get())));
    }

    @Test
    void unBloqueEnElVolumenDelModeloImpideFormarHastaQuitarlo() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        Plano plano = Plano.porId("compactador");
        BlockPos c = new BlockPos(340, 80, 300);
        n.setBlock(c, plano.controlador().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        plano.forma().construir(n, c, Direction.NORTH, ModBloques.ESTRUCTURAS.get(0).get().defaultBlockState());
        // Stone goes into the cell that the first test expects to hold the phantom, inside the
        // model's volume.
        n.setBlock(c.offset(0, 1, -1), Blocks.STONE.defaultBlockState(), 3);
        ControladorBE be = (ControladorBE) n.getBlockEntity(c);
        // 21 ticks fit two checks, and the warning counter is expected at 1 while the machine
        // stays unformed.
        a.tick(21);
        assertFalse(be.isFormado());
        assertEquals(1, be.avisosVolumen());
        // Once the cell is cleared, a single further check (11 ticks) is expected to form it.
        n.setBlock(c.offset(0, 1, -1), Blocks.AIR.defaultBlockState(), 3);
        a.tick(11);
        assertTrue(be.isFormado());
    }

    @Test
    void unBancoDeCuatroPisosGanaSuMision() {
        Anfitrion a = Anfitrion.arrancar();
        ServerPlayer j = a.jugador();
        // A yaw of 0 faces +z (south), so the bank is built in front of the player relative to
        // that position.
        j.setPos(380.5, -60, 300.5);
        j.setYRot(0);
        // The command's output is kept for the failure message, together with the completed list.
        String salida = a.ejecutar("/celestech build energy_bank_4 4");
        a.tick(11);
        assertTrue(EventosMisiones.completadas(j).contains("banco_4"), salida + " " + EventosMisiones.completadas(j));
    }
}
