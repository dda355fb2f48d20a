/*
 * Tests the neural visor worn on the operator's head: its per-second energy drain, its chip
 * sockets and the chip toggles, the energy and core HUD layers drawn on a client frame, the
 * prospecting pulse that marks nearby mod ores for a fee with a cooldown, and the full-machine and
 * no-energy alarms with their sounds and visor notices. visorPuesto equips a freshly charged visor
 * before each test. The helper visor sends a visor action packet and runs one tick, and gastoEn60
 * measures the drain over 60 ticks.
 */
package com.velnevex.celestech.implantes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.energia.EnergiaItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.red.NotificacionVisorPayload;
import com.velnevex.celestech.red.ProspeccionPayload;
import com.velnevex.celestech.red.VisorAccionPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.Prospeccion;
import com.velnevex.celestech.visor.VisorDatos;
import com.velnevex.celestech.visor.VisorMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Capa del núcleo; visor neural (energía, zócalos y su HUD), pulso de prospección, avisos al dueño y sonidos de alarma. */
class VisorTest {

    static { System.setProperty("anfitrion.cliente", "true"); }   // para las capas del HUD
    /**
     * The static block before this line sets client mode first, so the host can render the HUD
     * frames that A.fotograma() reads.
     */
    private static final Anfitrion A = Anfitrion.arrancar();

    /** Un visor base cargado a tope, puesto en la cabeza del operador. */
    private static ItemStack visor;

    @BeforeEach
    void visorPuesto() {
        ServerPlayer j = A.jugador();
        j.closeContainer();
        j.getInventory().clearContent();
        visor = new ItemStack(ModItems.GAFAS_ESTELARES.get());
        IEnergyStorage e = visor.getCapability(Capabilities.EnergyStorage.ITEM);
        // Keeps charging until the item accepts nothing more, which leaves it completely full
        // whatever its capacity.
        while (e.receiveEnergy(25_000, false) > 0) { }
        j.setItemSlot(EquipmentSlot.HEAD, visor);
        // The field is reread from the head slot so that later energy reads and changes apply to
        // the stack the player is actually wearing.
        visor = j.getItemBySlot(EquipmentSlot.HEAD);
        A.tick(1);
    }

    /**
     * Runs one tick after each packet so the server has processed the action before the test
     * asserts.
     */
    private static void visor(ServerPlayer j, int accion, int dato) {
        NetworkRegistry.handleServerbound(j, new VisorAccionPayload(accion, dato));
        A.tick(1);
    }

    /** Gasto del visor en 60 ticks (tres cobros). */
    private static int gastoEn60() {
        int antes = EnergiaItem.energia(visor);
        A.tick(60);
        return antes - EnergiaItem.energia(visor);
    }

    @Test
    void elVisorGastaEnergiaYSusZocalosAdmitenChipsSinRepetir() {
        ServerPlayer j = A.jugador();
        // The base drain is 3 FE/s, and 60 ticks is three seconds: 3 × 3 = 9.
        assertEquals(9, gastoEn60());

        visor(j, VisorAccionPayload.ABRIR, 0);
        VisorMenu menu = (VisorMenu) j.containerMenu;
        // The base visor has two sockets, so menu slots from index 2 onward are the player's
        // inventory.
        assertEquals(2, menu.zocalos());
        j.getInventory().add(VisorMenu.chipDe("rastreo_mobs"));
        j.getInventory().add(VisorMenu.chipDe("rastreo_mobs"));
        j.getInventory().add(VisorMenu.chipDe("prospeccion"));
        // Only one rastreo_mobs chip goes in, and the second stays in the inventory, so the
        // sockets hold each chip type at most once.
        for (int i = menu.zocalos(); i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        assertEquals(List.of("rastreo_mobs", "prospeccion"), VisorDatos.chips(visor));
        assertEquals(1, j.getInventory().countItem(VisorMenu.chipDe("rastreo_mobs").getItem()));

        // El rastreo de criaturas suma 2 FE/s; apagado su chip, vuelve a 3; apagado el visor, nada.
        assertEquals(15, gastoEn60());
        // Data 0 selects the first socket, rastreo_mobs, and the drain drops back to 9.
        visor(j, VisorAccionPayload.ALTERNAR_CHIP, 0);
        assertEquals(9, gastoEn60());
        j.closeContainer();
        visor(j, VisorAccionPayload.ALTERNAR, 0);
        assertFalse(VisorDatos.encendido(visor));
        assertEquals(0, gastoEn60());

        // Sin energía tampoco gasta ni cuenta como activo.
        visor(j, VisorAccionPayload.ALTERNAR, 0);
        // The visor has just been switched back on, but with zero energy it counts as inactive and
        // drains nothing.
        EnergiaItem.fijar(visor, 0);
        assertFalse(VisorDatos.activo(j));
        assertEquals(0, gastoEn60());
    }

    @Test
    void laCapaDelVisorPintaSuEnergiaSoloEncendido() {
        ServerPlayer j = A.jugador();
        EnergiaItem.fijar(visor, 12_500);
        A.tick(1);   // el inventario del jugador llega al cliente
        List<String> textos = A.fotograma().textos();
        // With 12,500 FE stored, the HUD must draw the label Energy and the text 50. Once the
        // visor is switched off, the label disappears.
        assertTrue(textos.contains("Energy") && textos.contains("50"), textos.toString());
        visor(j, VisorAccionPayload.ALTERNAR, 0);
        assertFalse(A.fotograma().textos().contains("Energy"));
    }

    /** La capa del núcleo pinta la carga de la batería del cuerpo, que el servidor sincroniza. */
    @Test
    void laCapaDelNucleoPintaLaCargaDelCuerpo() {
        ServerPlayer j = A.jugador();
        assertFalse(A.fotograma().textos().contains("Core"));   // sin núcleo no hay panel
        // Installs the core and sets its charge to 12,500 so the HUD shows 25 %. The implant is
        // cleared at the end so other tests start without it.
        A.ejecutar("/celestech implant install energy_core 1");
        j.setData(com.velnevex.celestech.registro.ModImplantes.NUCLEO, 12_500.0);
        A.tick(1);
        List<String> textos = A.fotograma().textos();
        assertTrue(textos.contains("Core") && textos.contains("25 %"), textos.toString());
        A.ejecutar("/celestech implant clear");
    }

    @Test
    void elPulsoMarcaLasMenasDelModCercanasYCobra() {
        ServerPlayer j = A.jugador();
        ServerLevel n = A.nivel();
        BlockPos p = new BlockPos(1200, -60, 1200);
        j.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        n.setBlockAndUpdate(p.offset(3, -1, 0), ModBloques.MENA_ILMENITA.get().defaultBlockState());
        n.setBlockAndUpdate(p.offset(-6, -2, 5), ModBloques.MENA_PENTLANDITA_PROFUNDA.get().defaultBlockState());
        // Lies 30 blocks away and must not appear in the pulse.
        n.setBlockAndUpdate(p.offset(0, -1, 30), ModBloques.MENA_ESPODUMENA.get().defaultBlockState());   // fuera de alcance
        // Vanilla iron ore lies within range but is not a mod ore, so it is expected to be left
        // out.
        n.setBlockAndUpdate(p.offset(1, -1, 1), Blocks.IRON_ORE.defaultBlockState());

        // Sin el chip de prospección no hay pulso.
        A.recibidos(j).clear();
        visor(j, VisorAccionPayload.PROSPECTAR, 0);
        assertTrue(A.recibidos(j).stream().noneMatch(ProspeccionPayload.class::isInstance));

        // The empty string leaves the second socket empty.
        VisorDatos.fijarChips(visor, List.of("prospeccion", ""));
        int antes = EnergiaItem.energia(visor);
        visor(j, VisorAccionPayload.PROSPECTAR, 0);
        ProspeccionPayload pulso = (ProspeccionPayload) A.recibidos(j).stream()
                .filter(ProspeccionPayload.class::isInstance).findFirst().orElseThrow();
        // Exactly the two mod ores within reach come back, each paired with its Prospeccion type,
        // in this order.
        assertEquals(List.of(new ProspeccionPayload.Marca(p.offset(3, -1, 0), Prospeccion.ILMENITA),
                new ProspeccionPayload.Marca(p.offset(-6, -2, 5), Prospeccion.PENTLANDITA)), pulso.marcas());
        assertTrue(antes - EnergiaItem.energia(visor) >= 500);

        // Enfriamiento: otro pulso enseguida no sale; sin energía para pagarlo, tampoco.
        A.recibidos(j).clear();
        visor(j, VisorAccionPayload.PROSPECTAR, 0);
        assertTrue(A.recibidos(j).stream().noneMatch(ProspeccionPayload.class::isInstance));
        // After 60 ticks the cooldown no longer blocks the pulse, but 400 FE can't pay for it. No
        // pulse goes out, and the energy stays at 400 within the small idle drain allowed by the
        // tolerance of 3.
        A.tick(60);
        EnergiaItem.fijar(visor, 400);
        visor(j, VisorAccionPayload.PROSPECTAR, 0);
        assertTrue(A.recibidos(j).stream().noneMatch(ProspeccionPayload.class::isInstance));
        assertEquals(400, EnergiaItem.energia(visor), 3);
    }

    /**
     * Counts the sounds of type s heard within one block of the block's horizontal center; height
     * is ignored.
     */
    private static long sonidos(ServerLevel n, SoundEvent s, BlockPos en) {
        return n.sonidosOidos().stream().filter(o -> o.sonido() == s
                && Math.abs(o.x() - en.getX() - 0.5) < 1 && Math.abs(o.z() - en.getZ() - 0.5) < 1).count();
    }

    @Test
    void avisosAlDuenoPorElVisorYSonidosDeAlarma() {
        ServerPlayer j = A.jugador();
        ServerLevel n = A.nivel();
        BancoBE b = (BancoBE) ComandoConstruir.montar(n, new BlockPos(1300, -60, 1200), Direction.NORTH, Plano.BANCO, 1);
        // The owner is set before the construction delay runs out, so the alarms for the formed
        // bank have someone to go to.
        b.ponerPropietario(j.getUUID(), "Operador");
        A.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, b.getBlockPos(), null);
        A.recibidos(j).clear();
        n.sonidosOidos().clear();
        while (e.receiveEnergy(4_000, false) > 0) A.tick(1);
        A.tick(41);
        assertTrue(b.salidaLlena());
        assertTrue(A.recibidos(j).stream().anyMatch(p -> p instanceof NotificacionVisorPayload v
                && v.tipo().equals("maquina_llena") && v.args().equals(List.of(b.getBlockState().getBlock().getDescriptionId()))));
        assertEquals(1, sonidos(n, ModSonidos.ALERTA_LLENA.get(), b.getBlockPos()));

        // Con el visor apagado no llega el aviso (el sonido sí).
        ((AlmacenEnergia) b.energia()).consumir(50_000);
        A.tick(100);
        VisorDatos.fijarEncendido(visor, false);
        A.recibidos(j).clear();
        while (e.receiveEnergy(4_000, false) > 0) A.tick(1);
        A.tick(41);
        assertTrue(A.recibidos(j).stream().noneMatch(NotificacionVisorPayload.class::isInstance));
        // The sound list was not cleared after the first alarm, so 2 counts both the first sound
        // and the new one.
        assertEquals(2, sonidos(n, ModSonidos.ALERTA_LLENA.get(), b.getBlockPos()));

        // Una mesa con encargo y sin energía suena una vez (el recordatorio llega a los 400 ticks).
        MesaImplantesBE m = ImplantesTest.mesa(j, new BlockPos(1340, -61, 1200), 1);
        ((AlmacenEnergia) m.energia()).consumir(m.energia().getEnergyStored());
        m.inventario().setStackInSlot(0, ImplantesTest.de("basic_circuit", 1));
        m.inventario().setStackInSlot(1, ImplantesTest.de("steel_plate", 2));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(m.getBlockPos(), MesaImplantesBE.ACCION_FABRICAR,
                ImplantesTest.receta("corazon_reforzado_1")));
        // 200 ticks is less than the 400-tick reminder interval, so the no-energy sound is heard
        // exactly once.
        A.tick(200);
        assertEquals(1, sonidos(n, ModSonidos.ALERTA_SIN_ENERGIA.get(), m.getBlockPos()));
    }
}
