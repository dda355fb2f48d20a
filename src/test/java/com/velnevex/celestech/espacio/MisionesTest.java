/*
 * Integration tests for the launch platform, the star radar and the star cannon. They run on one
 * server host that starts once, with a single shared player and level. Each test clears the
 * player's inventory and builds its machine at its own coordinates, so machines from different
 * tests do not overlap. Tests act as a player would: they open the menu, insert stacks by
 * shift-click, send button payloads through the network registry and advance the host tick by
 * tick. The helpers at the end wrap those steps and assert that each one took effect.
 */
package com.velnevex.celestech.espacio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Plataforma de lanzamiento y misión de minería, radar estelar y cañón estelar. */
class MisionesTest {

    // Análisis de 3 s por tier y haz de un minuto (valores de la configuración del servidor).
    static {
        // Java runs static initializers in textual order, so this block writes the config and sets
        // the system property before Anfitrion.arrancar() runs in the field below. Moving the
        // field above this block would start the host without it.
        try {
            Path dir = Files.createTempDirectory("misiones-config");
            Files.writeString(dir.resolve("celestech-server.toml"),
                    "[radar]\nsegundosPorTier = 3\n[canon]\nminutos = [1, 1, 1, 1, 1]\n");
            System.setProperty("anfitrion.config", dir.toString());
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the I/O failure is
            // wrapped. The class then fails to load and no test in it runs.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One host serves every test in the class, so world time, the firmament and the player carry
     * over from one test to the next.
     */
    private static final Anfitrion A = Anfitrion.arrancar();

    @Test
    void laPlataformaMontaElCoheteVuelaLaMisionYTraeElMineral() {
        // Position and yaw are reset so the build command runs from a fixed spot, whatever earlier
        // tests left behind.
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        j.teleportTo(6000.5, -60, 6000.5);
        j.setYRot(0);
        A.ejecutar("/celestech build launch_platform");
        // The platform is found by scanning a box around the player, because the command does not
        // return the controller.
        PlataformaBE p = buscar(PlataformaBE.class, j.blockPosition(), 20);
        abrir(p);
        assertEquals(PlataformaBE.Motivo.SIN_COHETE, p.motivo());

        // Los cuatro módulos, uno tras otro, los sube la grúa de la torre.
        for (int i = 0; i < 6000 && !p.coheteCompleto(); i++) {
            if (p.enCurso() < 0) accion(p, PlataformaBE.ACCION_MONTAR, 0);
            if (i % 100 == 0) cargar(p);
            A.tick(1);
        }
        assertTrue(p.coheteCompleto());
        assertEquals(0, p.partesGuardadas());

        // La tableta del cuerpo menor más cercano hoy entra por el menú.
        assertEquals(PlataformaBE.Motivo.SIN_TABLETA, p.motivo());
        // The nearest body depends on the current day, so it is chosen before any ticks pass.
        CuerpoMenor cuerpo = cercano();
        meterPorMenu(new ItemStack(ModItems.TABLETA_MISION.get()));
        assertEquals(PlataformaBE.Motivo.TABLETA_VACIA, p.motivo());
        // Shift-clicking menu slot 0 takes the empty tablet back into the inventory, which frees
        // the slot for the analysed one.
        j.containerMenu.quickMoveStack(j, 0);
        ItemStack analizada = new ItemStack(ModItems.TABLETA_MISION.get());
        // The tablet is built with its mission component already set, so it is used as though the
        // radar had analysed it.
        analizada.set(ModComponentes.MISION.get(), new DatosMision(cuerpo.id(), A.nivel().getGameTime(), 1));
        meterPorMenu(analizada);
        assertEquals(PlataformaBE.Motivo.OK, p.motivo());
        PlanMision plan = p.plan();
        // The tank levels are read before launch so the fuel burned can be compared with the plan.
        int hidrogeno = p.hidrogeno().getFluidAmount();
        int oxigeno = p.oxigeno().getFluidAmount();
        cargar(p);

        accion(p, PlataformaBE.ACCION_LANZAR, 0);
        assertEquals(PlataformaBE.Estado.CUENTA_ATRAS, p.estado());
        A.tick(PlataformaBE.TICKS_CUENTA + 1);
        assertEquals(PlataformaBE.Estado.EN_VUELO, p.estado());
        // Fuel burned must match the plan within a tolerance of one tenth of the planned amount.
        assertEquals(hidrogeno - plan.hidrogenoMb(), p.hidrogeno().getFluidAmount(), plan.hidrogenoMb() / 10.0);
        assertEquals(oxigeno - plan.oxigenoMb(), p.oxigeno().getFluidAmount(), plan.oxigenoMb() / 10.0);
        assertTrue(p.duracionVuelo() > 0);

        boolean mino = false;
        // The loop is bounded by the flight time plus 100 ticks. It stops early once the platform
        // leaves EN_VUELO. The flag records whether mining was reported on at least one tick.
        for (int i = 0; i < p.duracionVuelo() + 100 && p.estado() == PlataformaBE.Estado.EN_VUELO; i++) {
            mino |= p.minando();
            if (i % 100 == 0) cargar(p);
            A.tick(1);
        }
        assertTrue(mino);
        assertEquals(PlataformaBE.Estado.REPOSO, p.estado());
        assertEquals(1, p.misiones());
        int traido = p.unidadesEnDescarga();
        assertTrue(traido > 0);
        assertEquals(PlataformaBE.Motivo.DESCARGA_PENDIENTE, p.motivo());

        // Recoger pasa a la mochila lo que quepa; el resto espera en la bodega.
        int antes = unidades(j);
        accion(p, PlataformaBE.ACCION_RECOGER, 0);
        assertTrue(unidades(j) > antes);
        // Units are conserved: what reached the player plus what is still in the hold equals what
        // was brought back.
        assertEquals(traido, unidades(j) - antes + p.unidadesEnDescarga());
        // Each round empties the inventory to make room again. Twenty rounds is the cap before the
        // final motive check.
        for (int i = 0; i < 20 && !p.descargaVacia(); i++) {
            j.getInventory().clearContent();
            accion(p, PlataformaBE.ACCION_RECOGER, 0);
        }
        assertEquals(PlataformaBE.Motivo.OK, p.motivo());

        // Segundo viaje: la retirada anticipada acorta la misión y vuelve con lo minado hasta ahí.
        accion(p, PlataformaBE.ACCION_LANZAR, 0);
        A.tick(PlataformaBE.TICKS_CUENTA + 1);
        int completa = p.duracionVuelo();
        // The loop waits until the withdraw action is allowed, for at most the full flight time.
        for (int i = 0; i < completa && !p.puedeRetirar(); i++) {
            if (i % 100 == 0) cargar(p);
            A.tick(1);
        }
        accion(p, PlataformaBE.ACCION_RETIRAR, 0);
        assertTrue(p.retirada() >= 0);
        assertTrue(p.duracionVuelo() < completa);
        for (int i = 0; i < completa && p.estado() == PlataformaBE.Estado.EN_VUELO; i++) {
            if (i % 100 == 0) cargar(p);
            A.tick(1);
        }
        assertEquals(PlataformaBE.Estado.REPOSO, p.estado());
        assertEquals(2, p.misiones());
        // Cutting the trip short has to bring back fewer units than the full first trip.
        assertTrue(p.unidadesEnDescarga() < traido);
        j.closeContainer();
    }

    @Test
    void rechazosDeLaPlataformaYEvaporacionSinFrio() {
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        // This platform is assembled directly at tier 1, without the command's build, so it starts
        // empty.
        PlataformaBE p = (PlataformaBE) montar(new BlockPos(6100, -60, 6000), Plano.porId("plataforma_lanzamiento"), 1);
        var energia = A.nivel().getCapability(Capabilities.EnergyStorage.BLOCK, p.getBlockPos(), null);
        abrir(p);
        assertEquals(PlataformaBE.Motivo.SIN_COHETE, p.motivo());
        // Los módulos van en orden: con solo los tanques no se monta nada.
        j.getInventory().add(ParteCoheteItem.minero(1));
        accion(p, PlataformaBE.ACCION_MONTAR, 0);
        assertEquals(-1, p.enCurso());
        // Con los 16 zócalos llenos de otras partes, la que lleva el jugador sube directa a la grúa.
        for (int s = 0; s < PlataformaBE.ALMACEN; s++) p.almacenarParte(ParteCoheteItem.minero(1));
        j.getInventory().add(ParteCoheteItem.minero(0));
        accion(p, PlataformaBE.ACCION_MONTAR, 0);
        assertEquals(0, p.enCurso());
        assertEquals(0, partes(j, 0));
        // Sin energía la grúa se queda quieta; cancelar devuelve la pieza.
        A.tick(5);
        assertTrue(p.pausada());
        accion(p, PlataformaBE.ACCION_CANCELAR, 0);
        assertEquals(-1, p.enCurso());
        assertEquals(1, partes(j, 0));

        // Con la energía justa para la grúa se monta entero.
        j.getInventory().add(ParteCoheteItem.minero(2));
        j.getInventory().add(ParteCoheteItem.minero(3));
        for (int i = 0; i < 6000 && !p.coheteCompleto(); i++) {
            if (p.enCurso() < 0) accion(p, PlataformaBE.ACCION_MONTAR, 0);
            if (p.enCurso() >= 0) energia.receiveEnergy(PlataformaBE.COSTE_GRUA, false);
            A.tick(1);
        }
        assertTrue(p.coheteCompleto());
        ItemStack analizada = new ItemStack(ModItems.TABLETA_MISION.get());
        analizada.set(ModComponentes.MISION.get(), new DatosMision(cercano().id(), A.nivel().getGameTime(), 0));
        meterPorMenu(analizada);
        assertEquals(PlataformaBE.Motivo.SIN_COMBUSTIBLE, p.motivo());

        // Combustible por el puerto; sin energía para el frío ni para lanzar, se evapora.
        IFluidHandler f = A.nivel().getCapability(Capabilities.FluidHandler.BLOCK, p.getBlockPos(), null);
        // The port fills 150,000 mB of hydrogen and 60,000 mB of oxygen. The next check confirms
        // the hydrogen arrived in full.
        f.fill(new FluidStack(ModFluidos.HIDROGENO_LIQUIDO.fuente().get(), 150_000), IFluidHandler.FluidAction.EXECUTE);
        f.fill(new FluidStack(ModFluidos.OXIGENO_LIQUIDO.fuente().get(), 60_000), IFluidHandler.FluidAction.EXECUTE);
        assertEquals(150_000, p.hidrogeno().getFluidAmount());
        assertEquals(PlataformaBE.Motivo.SIN_ENERGIA, p.motivo());
        accion(p, PlataformaBE.ACCION_LANZAR, 0);
        assertEquals(PlataformaBE.Estado.REPOSO, p.estado());
        // Up to 100 ticks are allowed for the platform to report that cooling is off.
        for (int i = 0; i < 100 && !p.sinFrio(); i++) A.tick(1);
        assertTrue(p.sinFrio());
        A.tick(PlataformaBE.TICKS_EVAPORACION);
        // One evaporation period without cooling costs 3,000 mB of hydrogen (150,000 down to
        // 147,000, or 2%) and 300 mB of oxygen (60,000 down to 59,700, or 0.5%).
        assertEquals(147_000, p.hidrogeno().getFluidAmount());
        assertEquals(59_700, p.oxigeno().getFluidAmount());
        // Con energía vuelve el frío y el nivel se queda; la cuenta atrás se puede abortar.
        cargar(p);
        // Three full periods with power show the hydrogen level holds at 147,000.
        A.tick(PlataformaBE.TICKS_EVAPORACION * 3);
        assertFalse(p.sinFrio());
        assertEquals(147_000, p.hidrogeno().getFluidAmount());
        assertEquals(PlataformaBE.Motivo.OK, p.motivo());
        accion(p, PlataformaBE.ACCION_LANZAR, 0);
        A.tick(20);
        assertEquals(PlataformaBE.Estado.CUENTA_ATRAS, p.estado());
        // The abort comes 20 ticks into the countdown. Waiting out a whole countdown afterwards
        // shows no launch follows and no fuel is spent.
        accion(p, PlataformaBE.ACCION_ABORTAR, 0);
        assertEquals(PlataformaBE.Estado.REPOSO, p.estado());
        A.tick(PlataformaBE.TICKS_CUENTA);
        assertEquals(PlataformaBE.Estado.REPOSO, p.estado());
        assertEquals(147_000, p.hidrogeno().getFluidAmount());
        j.closeContainer();
    }

    @Test
    void elRadarAnalizaUnaEstrellaYUnCuerpoMenorYCancelarLoPara() {
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        // This radar is tier 2 and is charged at once. The star is picked with a 400-tick window
        // and the clock is set to that star's best hour.
        RadarBE r = (RadarBE) montar(new BlockPos(7000, -60, 7000), Plano.porId("radar"), 2);
        cargar(r);
        EstrellaCielo e = estrellaAlta(2, 400);
        abrir(r);
        meterPorMenu(new ItemStack(ModItems.TABLETA_ESTELAR.get()));
        accion(r, RadarBE.ACCION_ELEGIR, e.id());
        assertEquals(e.id(), r.estrella());

        // Cancel durante el análisis: vuelve a reposo sin escribir nada.
        accion(r, RadarBE.ACCION_ANALIZAR, 0);
        assertEquals(EstadoRadar.APUNTANDO, r.estado());
        // After the aiming time plus a margin, the radar must be analysing and have made some
        // progress. Cancelling at that point tests the interruption.
        A.tick(EstadoRadar.TICKS_APUNTAR + 10);
        assertEquals(EstadoRadar.ANALIZANDO, r.estado());
        assertTrue(r.progresoAnalisis() > 0);
        accion(r, RadarBE.ACCION_CANCELAR, 0);
        assertEquals(EstadoRadar.REPOSO, r.estado());
        A.tick(40);
        assertEquals(EstadoRadar.REPOSO, r.estado());
        // The empty star component shows that a cancelled analysis writes nothing to the tablet.
        assertNull(tableta(r).get(ModComponentes.ESTRELLA.get()));

        // De nuevo, hasta el final: la tableta guarda la estrella y el tipo queda descubierto.
        accion(r, RadarBE.ACCION_ANALIZAR, 0);
        // The esperar helper recharges every 100 ticks and asserts the radar is back at rest
        // within 2000 ticks.
        esperar(r, 2000);
        DatosEstrella d = tableta(r).get(ModComponentes.ESTRELLA.get());
        assertNotNull(d);
        assertEquals(e.id(), d.id());
        assertEquals(e.tipo(), d.tipo());
        assertTrue(Firmamento.de(A.servidor()).descubierto(e.tipo()));

        // Con el módulo de rastreo, modo Sistema Solar: un asteroide sobre una tableta de misión.
        r.mejoras().insertItem(0, new ItemStack(ModItems.chip(TipoMejora.RASTREO, 1)), false);
        accion(r, RadarBE.ACCION_MODO, 1);
        assertTrue(r.solar());
        // Shift-clicking menu slot 0 removes the star tablet so a mission tablet can take its
        // place.
        j.containerMenu.quickMoveStack(j, 0);
        meterPorMenu(new ItemStack(ModItems.TABLETA_MISION.get()));
        // The first body in the list whose tier is within reach of the tier-2 radar.
        CuerpoMenor c = SistemaSolar.cuerpos().stream().filter(x -> x.tipo().tier() <= 2).findFirst().orElseThrow();
        accion(r, RadarBE.ACCION_ELEGIR, c.id());
        accion(r, RadarBE.ACCION_ANALIZAR, 0);
        assertEquals(EstadoRadar.APUNTANDO, r.estado());
        esperar(r, 2000);
        DatosMision m = tableta(r).get(ModComponentes.MISION.get());
        assertNotNull(m);
        assertEquals(c.id(), m.cuerpo());
        j.closeContainer();
    }

    @Test
    void rechazosYPausasDelRadar() {
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        // This radar is never charged before the first checks, so the motive walks through missing
        // tablet, missing star and missing energy in turn.
        RadarBE r = (RadarBE) montar(new BlockPos(7100, -60, 7000), Plano.porId("radar"), 2);
        abrir(r);
        assertEquals("mensaje.celestech.radar.falta_tableta", clave(r.motivoParaNoAnalizar()));
        meterPorMenu(new ItemStack(ModItems.TABLETA_ESTELAR.get()));
        assertEquals("mensaje.celestech.radar.elige_estrella", clave(r.motivoParaNoAnalizar()));
        EstrellaCielo e = estrellaAlta(2, 400);
        accion(r, RadarBE.ACCION_ELEGIR, e.id());
        assertEquals("mensaje.celestech.radar.sin_energia", clave(r.motivoParaNoAnalizar()));
        accion(r, RadarBE.ACCION_ANALIZAR, 0);
        assertEquals(EstadoRadar.REPOSO, r.estado());
        // Sin módulo de rastreo no hay modo Sistema Solar.
        accion(r, RadarBE.ACCION_MODO, 1);
        assertFalse(r.solar());
        // Con el cielo tapado, el análisis espera sin avanzar.
        cargar(r);
        // The block four above the radar is set to stone with flags 3 (block update plus client
        // notification) to cover the sky.
        A.nivel().setBlock(r.getBlockPos().above(4), Blocks.STONE.defaultBlockState(), 3);
        accion(r, RadarBE.ACCION_ANALIZAR, 0);
        A.tick(EstadoRadar.TICKS_APUNTAR + 20);
        assertEquals(EstadoRadar.ANALIZANDO, r.estado());
        assertEquals(RadarBE.PAUSA_TAPADO, r.pausa());
        // With the sky covered, the radar stays in ANALIZANDO with zero progress.
        assertEquals(0f, r.progresoAnalisis());
        // Clearing the stone and cancelling puts the radar back at rest for the checks that
        // follow.
        A.nivel().setBlock(r.getBlockPos().above(4), Blocks.AIR.defaultBlockState(), 3);
        accion(r, RadarBE.ACCION_CANCELAR, 0);
        // Un cometa (tier 3) no está al alcance de un radar de tier 2; pide tableta de misión.
        r.mejoras().insertItem(0, new ItemStack(ModItems.chip(TipoMejora.RASTREO, 1)), false);
        accion(r, RadarBE.ACCION_MODO, 1);
        // In solar mode with a star tablet still loaded, the motive asks for a mission tablet.
        assertEquals("mensaje.celestech.radar.tableta_mision", clave(r.motivoParaNoAnalizar()));
        j.containerMenu.quickMoveStack(j, 0);
        meterPorMenu(new ItemStack(ModItems.TABLETA_MISION.get()));
        // The first body whose tier is above 2, out of reach for this radar.
        CuerpoMenor cometa = SistemaSolar.cuerpos().stream().filter(x -> x.tipo().tier() > 2).findFirst().orElseThrow();
        accion(r, RadarBE.ACCION_ELEGIR, cometa.id());
        assertEquals("mensaje.celestech.radar.tier", clave(r.motivoParaNoAnalizar()));
        j.closeContainer();
    }

    @Test
    void elCanonApuntaCargaYDeshaceLaEstrellaAnalizada() {
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        // Tier-1 cannon, charged and fitted with an aiming chip before the tablet goes in.
        CanonBE c = (CanonBE) montar(new BlockPos(8000, -60, 8000), Plano.porId("canon"), 1);
        cargar(c);
        c.mejoras().insertItem(0, new ItemStack(ModItems.chip(TipoMejora.PUNTERIA, 1)), false);
        // The window is 2200 ticks because the star has to stay high through deploying, aiming and
        // the one-minute beam set in the config.
        EstrellaCielo e = estrellaAlta(1, 2200);
        ItemStack tableta = new ItemStack(ModItems.TABLETA_ESTELAR.get());
        tableta.set(ModComponentes.ESTRELLA.get(), DatosEstrella.de(e, A.nivel().getGameTime()));
        abrir(c);
        meterPorMenu(tableta);

        // Se despliega, apunta a la estrella, carga y dispara solo.
        boolean cargo = false;
        // The loop allows up to 1500 ticks to reach DISPARANDO. On the first tick in CARGANDO it
        // checks that the server-side elevation is within one degree of element 1 of the target
        // angles.
        for (int i = 0; i < 1500 && c.estado() != EstadoCanon.DISPARANDO; i++) {
            A.tick(1);
            if (c.estado() == EstadoCanon.CARGANDO && !cargo) {
                cargo = true;
                float[] obj = c.angulosObjetivo(1);
                assertEquals(obj[1], c.punteriaServidor().elevacion, 1.0f);
            }
        }
        assertTrue(cargo);
        assertEquals(EstadoCanon.DISPARANDO, c.estado());
        // The beam is set to one minute in the config, which is 1200 ticks at 20 ticks per second.
        // The 1400-tick cap covers that with margin, and energy is topped up every 100 ticks.
        for (int i = 0; i < 1400 && c.estado() == EstadoCanon.DISPARANDO; i++) {
            if (i % 100 == 0) cargar(c);
            A.tick(1);
        }
        assertEquals(EstadoCanon.VOLVIENDO, c.estado());
        Firmamento f = Firmamento.de(A.servidor());
        // The destroyed star disappears from the live lookup but stays listed among the remnants
        // under the same id.
        assertNull(f.porId(e.id()));
        assertTrue(f.remanentes().stream().anyMatch(x -> x.id() == e.id()));
        assertTrue(c.objetivo().deshecha());
        ItemStack materia = c.inventario().getStackInSlot(1);
        assertTrue(materia.is(ModItems.MATERIA_ESTELAR.get()));
        assertEquals(e.tipo(), materia.get(ModComponentes.ASTRO.get()));
        // Slot 1 must hold 4 to 6 units of stellar matter tagged with the star's type. The stack
        // is printed if the check fails.
        assertTrue(materia.getCount() >= 4 && materia.getCount() <= 6, materia.toString());
        ItemStack firma = CanonBE.firma(e.tipo());
        // Some types have no signature item. Otherwise slot 2 must hold exactly that item with its
        // components.
        assertTrue(firma.isEmpty() || ItemStack.isSameItemSameComponents(firma, c.inventario().getStackInSlot(2)));
        // Recoge y vuelve a reposo; con la estrella deshecha no vuelve a salir.
        for (int i = 0; i < 1500 && c.estado() != EstadoCanon.REPOSO; i++) A.tick(1);
        assertEquals(EstadoCanon.REPOSO, c.estado());
        assertEquals("mensaje.celestech.canon.deshecha", clave(c.motivoParaNoDisparar()));
        j.closeContainer();
    }

    @Test
    void rechazosYParadaDelCanon() {
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        // This cannon is never charged, which the last block of the test relies on.
        CanonBE c = (CanonBE) montar(new BlockPos(8100, -60, 8000), Plano.porId("canon"), 1);
        abrir(c);
        assertEquals("mensaje.celestech.canon.falta_tableta", clave(c.motivoParaNoDisparar()));
        // Una estrella de tier 2 no la deshace un cañón de tier 1.
        Firmamento f = Firmamento.de(A.servidor());
        // The star is added to the firmament directly at coordinates 0, 0, so its position plays
        // no part in the tier refusal.
        EstrellaCielo fuerte = f.anadir(A.servidor(), TipoAstro.ENANA_AMARILLA, 0, 0);
        meterPorMenu(tableta(fuerte));
        assertEquals("mensaje.celestech.canon.tier", clave(c.motivoParaNoDisparar()));
        // Twenty ticks at rest show the tier refusal also stops deploying.
        A.tick(20);
        assertEquals(EstadoCanon.REPOSO, c.estado());
        j.containerMenu.quickMoveStack(j, 0);
        // Una de tier 1: se despliega sola; Parar la hace volver y no sale hasta Disparar.
        EstrellaCielo e = estrellaAlta(1, 600);
        meterPorMenu(tableta(e));
        // With a valid tablet the cannon starts deploying on its own within 15 ticks.
        A.tick(15);
        assertEquals(EstadoCanon.DESPLEGANDO, c.estado());
        accion(c, CanonBE.ACCION_PARAR, 0);
        for (int i = 0; i < 400 && c.estado() != EstadoCanon.REPOSO; i++) A.tick(1);
        assertEquals(EstadoCanon.REPOSO, c.estado());
        // Thirty more ticks at rest show that stopping is not undone by an automatic restart.
        A.tick(30);
        assertEquals(EstadoCanon.REPOSO, c.estado());
        // Sin energía, el disparo espera en pausa.
        c.mejoras().insertItem(0, new ItemStack(ModItems.chip(TipoMejora.PUNTERIA, 1)), false);
        accion(c, CanonBE.ACCION_DISPARAR, 0);
        // The fire action restarts the cycle. With no charge at all, the cannon still reaches
        // DISPARANDO but then pauses for energy, and the star survives.
        for (int i = 0; i < 1500 && c.estado() != EstadoCanon.DISPARANDO; i++) A.tick(1);
        assertEquals(EstadoCanon.DISPARANDO, c.estado());
        A.tick(5);
        assertEquals(CanonBE.PAUSA_ENERGIA, c.pausa());
        assertNotNull(f.porId(e.id()));
        j.closeContainer();
    }

    // ── Ayudas ──────────────────────────────────────────────────────────────────────────────────

    /** Monta la máquina con su forma, con el jugador delante, y espera a que acabe de montarse. */
    private static ControladorBE montar(BlockPos pos, Plano plano, int tier) {
        // The player stands 2.5 blocks toward negative Z, the north side, of a machine built
        // facing north.
        A.jugador().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        ControladorBE be = ComandoConstruir.montar(A.nivel(), pos, Direction.NORTH, plano, tier);
        // The loop waits up to 200 ticks until the controller is formed and no longer building.
        for (int i = 0; i < 200 && (be.enConstruccion() || !be.isFormado()); i++) A.tick(1);
        assertTrue(be.isFormado() && !be.enConstruccion());
        return be;
    }

    /**
     * The scan covers r blocks horizontally, 4 below and 6 above the origin, and returns the first
     * block entity of the type it finds. It fails the test if there is none.
     */
    private static <T extends ControladorBE> T buscar(Class<T> tipo, BlockPos o, int r) {
        for (BlockPos q : BlockPos.betweenClosed(o.offset(-r, -4, -r), o.offset(r, 6, r)))
            if (tipo.isInstance(A.nivel().getBlockEntity(q))) return tipo.cast(A.nivel().getBlockEntity(q));
        throw new AssertionError("no se montó " + tipo.getSimpleName());
    }

    /** Llena la batería por el puerto, como un cable. */
    private static void cargar(ControladorBE be) {
        var e = A.nivel().getCapability(Capabilities.EnergyStorage.BLOCK, be.getBlockPos(), null);
        // The loop offers the maximum int until the storage accepts nothing more, with at most
        // 1000 rounds, so a storage that keeps accepting cannot hang the test.
        for (int i = 0; i < 1000 && e.receiveEnergy(Integer.MAX_VALUE, false) > 0; i++) { }
    }

    private static void abrir(ControladorBE be) {
        ServerPlayer j = A.jugador();
        be.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        // Opening succeeded only if the player's open menu is no longer the inventory menu.
        assertTrue(j.containerMenu != j.inventoryMenu, "sin menú");
    }

    /** Lo que manda la pantalla al pulsar un botón. */
    private static void accion(ControladorBE be, int accion, int valor) {
        // The payload is handled as if it arrived from the client, so the same server-side checks
        // apply as for a real button press.
        NetworkRegistry.handleServerbound(A.jugador(), new AccionMaquinaPayload(be.getBlockPos(), accion, valor));
    }

    /** Pasa la pila del inventario a la máquina con shift-clic en el menú abierto. */
    private static void meterPorMenu(ItemStack pila) {
        ServerPlayer j = A.jugador();
        // The stack goes into inventory slot 0. Then the one menu slot backed by that inventory
        // slot is shift-clicked. If the stack is still there, the machine refused it and the test
        // fails.
        j.getInventory().setItem(0, pila);
        var menu = j.containerMenu;
        for (int s = 0; s < menu.slots.size(); s++)
            if (menu.slots.get(s).container == j.getInventory() && menu.slots.get(s).getContainerSlot() == 0)
                menu.quickMoveStack(j, s);
        assertTrue(j.getInventory().getItem(0).isEmpty(), "no entró " + pila);
    }

    /** El cuerpo menor más cercano a la Tierra hoy. */
    private static CuerpoMenor cercano() {
        // Day time is converted into days, for example 36,000 ticks becomes 1.5, which is the unit
        // the distance method takes.
        double dia = A.nivel().getDayTime() / 24_000.0;
        return SistemaSolar.cuerpos().stream().min(Comparator.comparingDouble(c -> c.distanciaATierra(dia))).orElseThrow();
    }

    private static long partes(ServerPlayer j, int modulo) {
        // This counts stacks whose module index matches, not the number of items in them.
        return j.getInventory().items.stream().filter(s -> ParteCoheteItem.indiceMinero(s) == modulo).count();
    }

    private static int unidades(ServerPlayer j) {
        return j.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
    }

    private static ItemStack tableta(RadarBE r) {
        return r.inventario().getStackInSlot(RadarBE.RANURA_TABLETA);
    }

    private static ItemStack tableta(EstrellaCielo e) {
        ItemStack t = new ItemStack(ModItems.TABLETA_ESTELAR.get());
        t.set(ModComponentes.ESTRELLA.get(), DatosEstrella.de(e, A.nivel().getGameTime()));
        return t;
    }

    /**
     * The loop recharges every 100 ticks so a long analysis does not stall, then asserts the radar
     * returned to rest within max ticks.
     */
    private static void esperar(RadarBE r, int max) {
        for (int i = 0; i < max && r.estado() != EstadoRadar.REPOSO; i++) {
            if (i % 100 == 0) cargar(r);
            A.tick(1);
        }
        assertEquals(EstadoRadar.REPOSO, r.estado());
    }

    /**
     * Una estrella del firmamento de tier hasta {@code tier}, y la hora del día en que se mantiene más
     * alta durante {@code ticks} (como quien espera a la noche adecuada): la hora se fija.
     */
    private static EstrellaCielo estrellaAlta(int tier, int ticks) {
        // Every star up to the given tier is tried at start hours 250 ticks apart across the day,
        // which is 96 start hours. Each window is sampled every 100 ticks, so 400 ticks gives 5
        // samples. The star and hour with the highest minimum altitude win, and that hour becomes
        // the level's day time.
        ServerLevel n = A.nivel();
        A.tick(2);
        EstrellaCielo mejor = null;
        long hora = 0;
        // The best altitude starts at -90, so the first star considered always becomes the current
        // best.
        float alturaMejor = -90;
        for (EstrellaCielo e : Firmamento.de(A.servidor()).estrellas()) {
            if (e.tipo().tier() > tier) continue;
            for (long t = 0; t < 24_000; t += 250) {
                // The minimum starts at 90, so the first sample always replaces it.
                float minima = 90;
                for (long k = 0; k <= ticks; k += 100)
                    minima = Math.min(minima, Cielo.altura(Cielo.direccion(n.dimensionType().timeOfDay(t + k), e)));
                if (minima > alturaMejor) { alturaMejor = minima; mejor = e; hora = t; }
            }
        }
        assertNotNull(mejor);
        // The chosen star must stay above 30 degrees for the whole window.
        assertTrue(alturaMejor > 30, "ninguna estrella alta: " + alturaMejor);
        n.setDayTime(hora);
        return mejor;
    }

    private static String clave(Component c) {
        // Returns null when there is no message. Otherwise the contents must be translatable, or
        // the cast throws.
        return c == null ? null : ((TranslatableContents) c.getContents()).getKey();
    }
}
