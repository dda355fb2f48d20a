/*
 * Integration tests for six star machines: the forge, the supernova chamber, the collapser, the
 * dark matter collector, the compactor and the injector. A single server host starts before all
 * tests, and each test builds its machine at its own Z offset so structures do not overlap. Energy
 * and items go in through block capabilities or the machine's open menu. The tests then advance
 * ticks and check the state, the slots and the fluids. Each machine is used only after its
 * assembly animation has finished.
 */
package com.velnevex.celestech.estelares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colapsador.EstadoColapsador;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.forja.NucleoForjaBlock;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.inyector.InyectorBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.EstadoCamara;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Forja, cámara de supernova, colapsador, colector, compactador e inyector. */
class MaquinasEstelaresTest {

    private static Anfitrion a;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
    }

    @Test
    void forjaLlenaLaCeldaConElAstroDelNucleoYEncadenaLaLampara() {
        // La forja de la orden, sin la carga que le pone: núcleo y celda entran por el menú.
        BlockPos pos = new BlockPos(0, 64, 5);
        // Assembled directly rather than by command, so the forge starts with no core or cell.
        ForjaBE f = (ForjaBE) ComandoConstruir.montar(a.nivel(), pos, Direction.NORTH, Plano.FORJA, 2);
        esperarMontaje(f);

        // Una estrella de tier 3 no cabe en una carcasa de tier 2: no arranca.
        meterPorMenu(f, nucleo(TipoAstro.ESTRELLA_AZUL));
        // CELDAS is indexed by tier minus one, as in celda(), so index 3 is a tier-4 cell. Only
        // the star's tier is too high here.
        meterPorMenu(f, new ItemStack(ModItems.CELDAS.get(3).get()));
        a.tick(5);
        assertEquals(EstadoForja.INACTIVA, f.estado());
        assertNotNull(f.motivoParaNoEmpezar());
        assertFalse(a.nivel().getBlockState(pos).getValue(NucleoForjaBlock.ENCENDIDA));
        // Sneaking use between the two attempts; meterPorMenu then asserts that the next core and
        // cell actually go in.
        usar(f, true);

        // Enana blanca (tier 2) con una celda de tier 2: forja.
        meterPorMenu(f, nucleo(TipoAstro.ENANA_BLANCA));
        meterPorMenu(f, new ItemStack(ModItems.CELDAS.get(1).get()));
        // The forging time is cut to 40 ticks, so the 60-tick loop below is enough for it to
        // finish.
        f.fijarDuracionParaPruebas(40);
        // Sin energía espera en reposo.
        a.tick(3);
        assertEquals(EstadoForja.INACTIVA, f.estado());
        // A single charge of 20,000 followed by one tick is enough to move from idle to forging.
        energia(f).receiveEnergy(20_000, false);
        a.tick(1);
        assertEquals(EstadoForja.FORJANDO, f.estado());
        assertTrue(a.nivel().getBlockState(pos).getValue(NucleoForjaBlock.ENCENDIDA));
        for (int i = 0; i < 60 && f.estado() == EstadoForja.FORJANDO; i++) {
            energia(f).receiveEnergy(20_000, false);
            a.tick(1);
        }
        assertEquals(EstadoForja.COMPLETADA, f.estado());
        // On completion the core slot is empty and the cell in slot 1 carries the white dwarf
        // type.
        assertTrue(f.inventario().getStackInSlot(0).isEmpty());
        assertEquals(TipoAstro.ENANA_BLANCA, f.inventario().getStackInSlot(1).get(ModComponentes.ASTRO.get()));
        assertFalse(a.nivel().getBlockState(pos).getValue(NucleoForjaBlock.ENCENDIDA));
    }

    @Test
    void forjaQueForjaDesmontadaOConLaCarcasaRotaNoDejaNucleo() {
        // La forja de la orden sale cargada y forja; deshecha así, su celda queda vacía.
        for (int k = 0; k < 2; k++) {
            ForjaBE f = construir("forge", 0, 420 + 60 * k, ForjaBE.class);
            a.tick(1);
            assertEquals(EstadoForja.FORJANDO, f.estado());
            BlockPos c = f.getBlockPos();
            if (k == 0) a.ejecutar("/celestech dismantle");
            else a.nivel().removeBlock(f.paredes().get(0), false);
            // After 200 ticks the controller position must be air, which is the test's evidence
            // that the forge was taken apart.
            a.tick(200);
            assertTrue(a.nivel().getBlockState(c).isAir(), a.nivel().getBlockState(c).toString());
        }
    }

    @Test
    void camaraConBobinaConvierteLaEstrellaAzulEnMagnetarConGasYEyecciones() {
        // Carcasa de tier 2: por debajo del mínimo, la estrella se queda quieta.
        CamaraSupernovaBE baja = construir("supernova_chamber 2", 0, 60, CamaraSupernovaBE.class);
        a.tick(5);
        assertEquals(EstadoCamara.INACTIVA, baja.estado());
        assertNotNull(baja.motivoParaNoEmpezar());

        // La orden la carga con una estrella azul y su celda; la bobina entra por el puerto.
        a.jugador().teleportTo(0.5, 64, 120.5);
        a.ejecutar("/celestech build supernova_chamber 3");
        CamaraSupernovaBE c = ComoJugador.buscar(a.jugador(), CamaraSupernovaBE.class);
        // The coil is inserted through the port before the build animation ends. An empty
        // remainder means it was accepted whole.
        assertTrue(items(c).insertItem(CamaraSupernovaBE.SLOT_BOBINA,
                new ItemStack(ModItems.SUPERCONDUCTOR.get()), false).isEmpty());
        esperarMontaje(c);
        assertEquals(1, c.inventario().getStackInSlot(CamaraSupernovaBE.SLOT_BOBINA).getCount());
        // The i > 0 guard forces at least one tick. After that the loop ends the first time the
        // chamber is back at INACTIVA, up to 600 ticks, with one tick's worth of charge fed each
        // tick.
        for (int i = 0; i < 600 && !(c.estado() == EstadoCamara.INACTIVA && i > 0); i++) {
            energia(c).receiveEnergy(CamaraSupernovaBE.CARGA_POR_TICK, false);
            a.tick(1);
        }
        assertEquals(EstadoCamara.INACTIVA, c.estado());
        assertFalse(c.inventario().getStackInSlot(CamaraSupernovaBE.SLOT_ESTRELLA).has(ModComponentes.ASTRO.get()));
        assertEquals(TipoAstro.MAGNETAR,
                c.inventario().getStackInSlot(CamaraSupernovaBE.SLOT_CELDA).get(ModComponentes.ASTRO.get()));
        assertTrue(c.inventario().getStackInSlot(CamaraSupernovaBE.SLOT_BOBINA).isEmpty());
        // A completed run leaves exactly 32,000 mB of enriched gas in the tank.
        assertEquals(32_000, c.gas().getFluidAmount());
        assertTrue(c.gas().getFluid().getFluid().isSame(ModFluidos.GAS_ENRIQUECIDO.fuente().get()));
        boolean eyectado = false;
        // At least one of the five ejection slots must hold something.
        for (int i = 0; i < 5; i++) eyectado |= !c.eyecciones().getStackInSlot(i).isEmpty();
        assertTrue(eyectado);
    }

    @Test
    void colapsadorHaceSusTresRecetasYNoArrancaConAstrosQueNoCasan() {
        ColapsadorBE c = construir("collapser", 0, 180, ColapsadorBE.class);
        // Speed-up used only by tests, so each recipe finishes within the trabajar helper's limit.
        c.acelerarParaPruebas(100);
        IItemHandler puertos = items(c);

        // Estelar (cargada por la orden): púlsar + 16 materia oscura -> agujero negro estelar.
        trabajar(c);
        assertFalse(c.inventario().getStackInSlot(0).has(ModComponentes.ASTRO.get()));
        assertTrue(c.inventario().getStackInSlot(ColapsadorBE.SLOT_MATERIA).isEmpty());
        ItemStack agujero = puertos.extractItem(ColapsadorBE.SLOT_CELDA, 1, false);
        assertEquals(TipoAstro.AGUJERO_NEGRO_ESTELAR, agujero.get(ModComponentes.ASTRO.get()));
        // Clearing input slot 0 leaves room for the next recipe's inputs.
        c.inventario().setStackInSlot(0, ItemStack.EMPTY);

        // Un púlsar con un agujero negro no casa con ninguna receta.
        puertos.insertItem(0, celda(TipoAstro.PULSAR), false);
        // The stellar black hole is copied before it goes in.
        puertos.insertItem(1, agujero.copy(), false);
        a.tick(5);
        assertEquals(EstadoColapsador.INACTIVA, c.estado());
        assertNotNull(c.motivoParaNoEmpezar());

        // Kilonova: púlsar + magnetar -> 4 oro, sin celda de salida.
        c.inventario().setStackInSlot(1, ItemStack.EMPTY);
        puertos.insertItem(1, celda(TipoAstro.MAGNETAR), false);
        trabajar(c);
        assertEquals(4, c.inventario().getStackInSlot(ColapsadorBE.SLOT_ORO).getCount());
        assertTrue(c.inventario().getStackInSlot(ColapsadorBE.SLOT_ORO).is(ModItems.ORO_KILONOVA.get()));

        // Supermasivo: 4 agujeros estelares + 8 gravitones -> agujero supermasivo.
        for (int i = 0; i < 4; i++) c.inventario().setStackInSlot(i, ItemStack.EMPTY);
        for (int i = 0; i < 4; i++) puertos.insertItem(i, celda(TipoAstro.AGUJERO_NEGRO_ESTELAR), false);
        puertos.insertItem(ColapsadorBE.SLOT_MATERIA, new ItemStack(ModItems.GRAVITONES.get(), 8), false);
        // CELDAS index 4 is the tier-5 cell, following the tier-minus-one indexing.
        puertos.insertItem(ColapsadorBE.SLOT_CELDA, new ItemStack(ModItems.CELDAS.get(4).get()), false);
        trabajar(c);
        assertEquals(TipoAstro.AGUJERO_NEGRO_SUPERMASIVO,
                c.inventario().getStackInSlot(ColapsadorBE.SLOT_CELDA).get(ModComponentes.ASTRO.get()));
    }

    @Test
    void colectorSoloRecogeEnElEndUnaUnidadPorIntervalo() {
        // En el mundo normal no trabaja ni gasta energía.
        ColectorOscuraBE fuera = construir("collector", 0, 240, ColectorOscuraBE.class);
        energia(fuera).receiveEnergy(40_000, false);
        a.tick(20);
        // The stored energy still at exactly 40,000 proves nothing was spent outside the End.
        assertEquals(40_000, fuera.energia().getEnergyStored());
        assertNotNull(fuera.motivoParado());

        ServerLevel end = a.nivel(Level.END);
        ServerPlayer j = a.jugador();
        j.teleportTo(end, 2000.5, 64, 0.5, 0, 0);
        ColectorOscuraBE c = construir("collector", 2000, 0, ColectorOscuraBE.class);
        assertEquals(end, c.getLevel());
        // The interval depends on the collector's X and Z position.
        int intervalo = ColectorOscuraBE.ticksPorMateria(c.getBlockPos().getX(), c.getBlockPos().getZ());
        // After interval minus one powered ticks the store is still empty. One more powered tick
        // yields exactly one unit. For an interval of 5, that is empty after 4 ticks and one unit
        // after 5.
        for (int i = 0; i < intervalo - 1; i++) {
            energia(c).receiveEnergy(ColectorOscuraBE.ENERGIA_TICK, false);
            a.tick(1);
        }
        assertTrue(c.almacen().getStackInSlot(0).isEmpty());
        energia(c).receiveEnergy(ColectorOscuraBE.ENERGIA_TICK, false);
        a.tick(1);
        assertEquals(1, c.almacen().getStackInSlot(0).getCount());

        // Agachado se recoge.
        usar(c, true);
        assertTrue(c.almacen().getStackInSlot(0).isEmpty());
        assertTrue(j.getInventory().countItem(ModItems.MATERIA_OSCURA.get()) >= 1);
        // The player goes back to the main world, so tests that build afterwards do so there.
        j.teleportTo(a.nivel(), 0.5, 64, 0.5, 0, 0);
    }

    @Test
    void compactadorHaceMateriaComprimidaDe64CosasSoloConEnergia() {
        CompactadorBE c = construir("compactor", 0, 300, CompactadorBE.class);
        IItemHandler puertos = items(c);
        // La materia comprimida no entra; 64 piedras sí, por el menú.
        ItemStack comprimida = new ItemStack(ModItems.MATERIA_COMPRIMIDA.get());
        // The call returns what was not inserted. A remainder of 1 means compressed matter is
        // refused outright.
        assertEquals(1, puertos.insertItem(0, comprimida, false).getCount());
        meterPorMenu(c, new ItemStack(Items.IRON_INGOT, 64));
        assertEquals(64, c.cosasDentro());

        // Sin energía no avanza.
        a.tick(CompactadorBE.TICKS_CICLO + 5);
        assertTrue(c.inventario().getStackInSlot(CompactadorBE.SLOT_SALIDA).isEmpty());

        // Exactly one cycle's length in ticks, each with one tick's energy, turns the 64 inputs
        // into one output unit.
        for (int i = 0; i < CompactadorBE.TICKS_CICLO; i++) {
            energia(c).receiveEnergy(CompactadorBE.ENERGIA_TICK, false);
            a.tick(1);
        }
        ItemStack salida = puertos.extractItem(CompactadorBE.SLOT_SALIDA, 64, false);
        assertTrue(salida.is(ModItems.MATERIA_COMPRIMIDA.get()));
        assertEquals(1, salida.getCount());
        assertEquals(0, c.cosasDentro());
    }

    @Test
    void inyectorAlimentaAlMotorPenroseVecinoSoloConEnergia() {
        GeneradorBE g = construir("penrose_engine 5", 0, 360, GeneradorBE.class);
        // Emptying slot 1 removes the coal the command put in, so the engine can accept an
        // injection.
        g.inventario().setStackInSlot(1, ItemStack.EMPTY); // sin el carbón de la orden
        assertTrue(g.puedeRecibirInyeccion());
        ServerLevel nivel = a.nivel();
        BlockPos hueco = null;
        // The scan covers the box around the engine. For each block the engine owns, it checks all
        // six neighbours and keeps the first one that is air and belongs to no structure. The
        // injector is placed there so that it touches the engine.
        for (BlockPos p : BlockPos.betweenClosed(g.getBlockPos().offset(-4, -1, -4), g.getBlockPos().offset(4, 6, 4))) {
            if (RegistroMultibloques.controladorDe(nivel, p) != g) continue;
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                if (hueco == null && nivel.getBlockState(q).isAir() && RegistroMultibloques.controladorDe(nivel, q) == null) {
                    hueco = q.immutable();
                }
            }
        }
        assertNotNull(hueco);
        InyectorBE i = (InyectorBE) ComandoConstruir.montar(nivel, hueco, Direction.NORTH, Plano.INYECTOR, 5);
        assertNotNull(i);
        i.acelerarParaPruebas(100);
        IItemHandler puertos = items(i);
        // The iron ingot comes back whole, so it is refused, while both units of compressed matter
        // are accepted.
        assertEquals(1, puertos.insertItem(0, new ItemStack(Items.IRON_INGOT), false).getCount());
        puertos.insertItem(0, new ItemStack(ModItems.MATERIA_COMPRIMIDA.get(), 2), false);
        assertEquals(g, i.objetivo());

        // Sin energía espera y no inyecta.
        a.tick(20);
        assertEquals(2, i.almacen().getStackInSlot(0).getCount());
        assertTrue(g.puedeRecibirInyeccion());

        // Ten powered ticks use up exactly one unit. Afterwards the engine refuses another
        // injection.
        for (int t = 0; t < 10; t++) {
            energia(i).receiveEnergy(40_000, false);
            a.tick(1);
        }
        assertEquals(1, i.almacen().getStackInSlot(0).getCount());
        // El motor ya tiene combustible: no admite otra inyección todavía.
        assertFalse(g.puedeRecibirInyeccion());
    }

    // ── Ayudas ──────────────────────────────────────────────────────────────────────────────────

    /** {@code /celestech build} desde (x, z) del mundo del jugador; devuelve el controlador montado. */
    private static <T extends ControladorBE> T construir(String orden, int x, int z, Class<T> tipo) {
        // Builds by command through the shared helper, then waits for the animation to finish
        // before returning.
        T m = ComoJugador.construir(a, orden, x, z, tipo);
        esperarMontaje(m);
        return m;
    }

    /** Mientras dura la animación de montaje la máquina ni trabaja ni se usa. */
    private static void esperarMontaje(ControladorBE m) {
        // The loop waits up to 200 ticks, then asserts the structure is formed and no longer
        // building.
        for (int i = 0; i < 200 && m.enConstruccion(); i++) a.tick(1);
        assertTrue(m.isFormado() && !m.enConstruccion());
    }

    private static void usar(ControladorBE m, boolean agachado) {
        // The sneak flag is cleared after use, so later interactions by the shared player are not
        // sneaking.
        a.jugador().setShiftKeyDown(agachado);
        m.usarDesdeHolograma(a.jugador(), InteractionHand.MAIN_HAND);
        a.jugador().setShiftKeyDown(false);
    }

    private static void meterPorMenu(ControladorBE m, ItemStack pila) {
        ComoJugador.meterPorMenu(a.jugador(), m, pila);
    }

    private static IEnergyStorage energia(ControladorBE m) {
        // The capability is looked up on the machine's own level with no side, which also works
        // for the collector in the End.
        return m.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, m.getBlockPos(), null);
    }

    private static IItemHandler items(ControladorBE m) {
        return m.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, m.getBlockPos(), null);
    }

    /** Lleva un ciclo del colapsador de reposo a reposo, con energía por la capacidad. */
    private static void trabajar(ColapsadorBE c) {
        // The loop ends only after the collapser has left INACTIVA at least once and come back to
        // it, with a cap of 1000 ticks. Without the started flag, the loop would end at once on
        // the initial idle state.
        boolean empezo = false;
        for (int i = 0; i < 1000 && !(empezo && c.estado() == EstadoColapsador.INACTIVA); i++) {
            energia(c).receiveEnergy(40_000, false);
            a.tick(1);
            empezo |= c.estado() != EstadoColapsador.INACTIVA;
        }
        assertTrue(empezo);
        assertEquals(EstadoColapsador.INACTIVA, c.estado());
    }

    private static ItemStack nucleo(TipoAstro astro) {
        ItemStack n = new ItemStack(ModItems.NUCLEO_NEBULOSA.get());
        n.set(ModComponentes.ASTRO.get(), astro);
        return n;
    }

    private static ItemStack celda(TipoAstro astro) {
        // The cell is picked by tier minus one, so a tier-2 astro goes into CELDAS.get(1), and is
        // then tagged with that astro.
        ItemStack c = new ItemStack(ModItems.CELDAS.get(astro.tier() - 1).get());
        c.set(ModComponentes.ASTRO.get(), astro);
        return c;
    }
}
