/*
 * Tests the server-side commands and tools. Each machine named in ComandoConstruir's private
 * NOMBRES map is built at its own site, must form, and must be taken apart by dismantle. The
 * meteorites subcommands are driven, and the recorded crater is checked block by block. A sneaking
 * use turns the wrench into a multimeter, and its readings are read from the chat packets sent to
 * the player. Rejection messages are also checked. Each test places the player with en at distant
 * coordinates, and finds machines by scanning chunks with controladores.
 */
package com.velnevex.celestech.comandos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.item.Multimetro;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.meteorito.TipoMeteorito;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModItems;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Los comandos build/dismantle y meteorites, la llave y el multímetro. */
class ComandosTest {

    private static final Anfitrion A = Anfitrion.arrancar();

    /** El jugador de pie en el suelo superplano (y=-61) en (x, z), mirando al sur. */
    private static ServerPlayer en(int x, int z) {
        ServerPlayer j = A.jugador();
        // y=-60 stands on the floor at -61; the extra 0.5 centres the player on the block, and a
        // yaw of 0 faces south.
        j.setPos(x + 0.5, -60, z + 0.5);
        j.setYRot(0);
        j.setXRot(0);
        return j;
    }

    /** Los controladores de los chunks en torno a (x, z). */
    private static List<ControladorBE> controladores(ServerLevel n, int x, int z) {
        List<ControladorBE> r = new ArrayList<>();
        // Turns a window of ±48 blocks into chunk coordinates. For x=2000 that is chunks 122 to
        // 128, seven per axis, and every block entity in them is examined.
        for (int cx = (x - 48) >> 4; cx <= (x + 48) >> 4; cx++)
            for (int cz = (z - 48) >> 4; cz <= (z + 48) >> 4; cz++)
                for (BlockEntity be : n.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof ControladorBE c) r.add(c);
        return r;
    }

    @Test
    @SuppressWarnings("unchecked")
    void cadaMaquinaDelComandoSeFormaYDismantleLaDesmonta() throws Exception {
        // Reads the command's private name map by reflection, so the test covers exactly the names
        // the command accepts.
        Field f = ComandoConstruir.class.getDeclaredField("NOMBRES");
        f.setAccessible(true);
        ServerLevel n = A.nivel();
        List<String> fallos = new ArrayList<>();
        int i = 0;
        for (String nombre : ((Map<String, String>) f.get(null)).keySet()) {
            // Sites 128 blocks apart keep the scan windows apart: x=2000 scans chunks 122–128 and
            // x=2128 scans 130–136, so each scan finds only its own machine.
            int x = 2000 + 128 * i++, z = 2000;
            en(x, z);
            String salida = A.ejecutar("/celestech build " + nombre);
            A.tick(11);
            List<ControladorBE> hechas = controladores(n, x, z);
            // Exactly one formed controller is required; zero or extra ones are reported with the
            // command's output.
            if (hechas.size() != 1 || !hechas.get(0).isFormado()) {
                fallos.add(nombre + " sin formar (" + hechas.size() + "): " + salida);
                continue;
            }
            BlockPos c = hechas.get(0).getBlockPos();
            // dismantle solo cuenta las máquinas con plano (las de procesado no lo tienen).
            if (hechas.get(0).planoDeMaquina() == null) continue;
            A.tick(160);   // acaba la animación de montaje
            String d = A.ejecutar("/celestech dismantle");
            A.tick(200);
            // A block that is still a formed controller after 200 ticks is a failure; a missing or
            // unformed controller counts as dismantled.
            if (n.getBlockEntity(c) instanceof ControladorBE be && be.isFormado())
                fallos.add(nombre + " no se desmonta: " + d);
        }
        assertEquals(List.of(), fallos);
    }

    @Test
    void lluviaEstadoYCraterRegistrado() {
        ServerLevel n = A.nivel();
        assertEquals("Inactive", A.ejecutar("/celestech meteorites status"));
        A.ejecutar("/celestech meteorites start 5 1234");
        assertTrue(GestorLluviaMeteoritos.de(A.servidor()).estaActiva());
        assertEquals("Active", A.ejecutar("/celestech meteorites status"));
        A.ejecutar("/celestech meteorites stop");
        assertFalse(GestorLluviaMeteoritos.de(A.servidor()).estaActiva());

        en(6000, 6000);   // mira al horizonte: el cráter cae 20 bloques al sur
        RegistroMeteoritos registro = RegistroMeteoritos.de(A.servidor());
        int antes = registro.lista().size();
        String salida = A.ejecutar("/celestech meteorites spawn gold");
        assertEquals(antes + 1, registro.lista().size(), salida);
        ImpactoRegistrado imp = registro.lista().get(antes);
        assertEquals(TipoMeteorito.porId("oro"), imp.tipo());
        BlockPos sitio = imp.posicion();
        assertEquals(new BlockPos(6000, -61, 6020), sitio);
        assertTrue(salida.contains(sitio.toShortString()), salida);
        assertTrue(n.getBlockState(sitio).isAir());
        TipoMeteorito oro = imp.tipo();
        int nucleo = 0;
        // Counts core blocks in a 5×6×5 box, from five below the crater up to its level, and
        // expects exactly the type's celdasBrutas.
        for (BlockPos p : BlockPos.betweenClosed(sitio.offset(-2, -5, -2), sitio.offset(2, 0, 2)))
            if (n.getBlockState(p).is(oro.bloqueNucleo())) nucleo++;
        assertEquals(oro.celdasBrutas(), nucleo);
    }

    @Test
    void llaveCambiaDeModoYElMultimetroLeeLaMaquina() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(10000, 10000);
        A.ejecutar("/celestech build energy_bank");
        A.tick(11);
        // Takes the first controller found; the site is isolated, so it is the bank just built.
        ControladorBE banco = controladores(n, 10000, 10000).get(0);
        ItemStack llave = new ItemStack(ModItems.LLAVE_INGLESA.get());
        j.setItemInHand(InteractionHand.MAIN_HAND, llave);
        j.setShiftKeyDown(true);
        // A sneaking use in the air switches the wrench into multimeter mode.
        j.gameMode.useItem(j, n, llave, InteractionHand.MAIN_HAND);
        assertTrue(Multimetro.activo(j.getMainHandItem()));
        j.setShiftKeyDown(false);

        // Clears the packets recorded so far, so only those from the next use are read.
        A.paquetes(j).clear();
        BlockPos c = banco.getBlockPos();
        j.gameMode.useItemOn(j, n, j.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(c), Direction.NORTH, c, false));
        // Keeps system chat that is not an overlay, leaving out action-bar messages.
        List<String> chat = A.paquetes(j).stream().filter(p -> p instanceof ClientboundSystemChatPacket s && !s.overlay())
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString()).toList();
        assertTrue(chat.size() >= 2 && chat.get(0).startsWith("Title: "), chat.toString());
        String energia = chat.stream().filter(s -> s.startsWith("Energy: ")).findFirst().orElse(null);
        assertNotNull(energia, chat.toString());
        // Builds the expected number with comma grouping under Locale.ROOT, then turns commas into
        // dots; 1234567 becomes 1.234.567.
        assertTrue(energia.startsWith("Energy: " + String.format(java.util.Locale.ROOT, "%,d", banco_energia(banco)).replace(',', '.')), energia);

        // Agachado sobre un bloque, el multímetro vuelve a ser llave.
        j.setShiftKeyDown(true);
        // A sneaking use on a block switches the tool back out of multimeter mode.
        j.gameMode.useItemOn(j, n, j.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(c), Direction.NORTH, c, false));
        j.setShiftKeyDown(false);
        assertFalse(Multimetro.activo(j.getMainHandItem()));
    }

    private static int banco_energia(ControladorBE b) {
        // Throws ClassCastException if the controller is not a BancoBE.
        return ((com.velnevex.celestech.banco.BancoBE) b).almacen().getEnergyStored();
    }

    @Test
    void rechazosDelComando() {
        en(14000, 14000);
        // An unknown name is refused by name and builds nothing.
        assertEquals("Unknown: warp_drive", A.ejecutar("/celestech build warp_drive"));
        assertTrue(controladores(A.nivel(), 14000, 14000).isEmpty());
        // An out-of-range extra argument must not produce a Done message or a machine.
        String t = A.ejecutar("/celestech build forge 6");
        assertFalse(t.startsWith("Done"), t);
        assertTrue(controladores(A.nivel(), 14000, 14000).isEmpty());
        assertEquals("No machine", A.ejecutar("/celestech dismantle"));
        assertTrue(A.ejecutar("/celestech meteorites spawn mithril").startsWith("Type unknown: mithril"));
    }
}
