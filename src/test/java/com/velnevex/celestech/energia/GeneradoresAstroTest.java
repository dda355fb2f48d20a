/*
 * Tests astro-powered multiblock generators against one host world, started once in @BeforeAll and
 * shared by every test. montar builds each generator through ComandoConstruir at its own z (400,
 * 460, 520) and ticks until it is formed. celda makes the cell item for a given astro.
 * meterPorMenu loads items through the generator's menu as a player would, while items and energia
 * expose the controller's port and energy capabilities with no side.
 */
package com.velnevex.celestech.energia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.generador.EstadoGenerador;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Generadores de astros (reactor de enanas, motor Penrose). */
class GeneradoresAstroTest {

    private static Anfitrion a;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
    }

    @Test
    void reactorDeEnanasDaEnergiaYGastaLaVidaDeLaEstrella() {
        GeneradorBE g = montar(Plano.REACTOR_ENANAS, 2, 0, 400);
        // Of the 1200 ticks, 20 spent would leave about 0.983, inside the range checked below.
        g.vidaParaPruebas(1f); // 1200 ticks de vida
        meterPorMenu(g, celda(TipoAstro.ENANA_ROJA));
        a.tick(20);
        assertEquals(EstadoGenerador.FUNCIONANDO, g.estado());
        assertTrue(g.produccion() > 0);
        // Extracting everything shows energy was actually stored, not only reported as produced.
        assertTrue(energia(g).extractEnergy(Integer.MAX_VALUE, false) > 0);
        assertTrue(g.vida() < 0.99f && g.vida() > 0.9f, "vida " + g.vida());
        // Mientras produce la celda no se puede sacar.
        assertTrue(items(g).extractItem(GeneradorBE.SLOT_CELDA, 1, false).isEmpty());
    }

    @Test
    void motorPenroseTragaCosasEnGravitonesYExoticaYEnciendeElCuasar() {
        GeneradorBE g = montar(Plano.MOTOR_PENROSE, 5, 0, 460);
        g.tragarCadaParaPruebas(1);
        IItemHandler puertos = items(g);
        // Sin materia no produce.
        meterPorMenu(g, celda(TipoAstro.AGUJERO_NEGRO_SUPERMASIVO));
        a.tick(3);
        assertEquals(EstadoGenerador.SIN_MATERIA, g.estado());
        assertEquals(0, energia(g).extractEnergy(Integer.MAX_VALUE, false));

        // The corona goes straight into its port slot, and the empty remainder shows it was
        // accepted.
        assertTrue(puertos.insertItem(GeneradorBE.SLOT_CORONA, new ItemStack(ModItems.CORONA_CUASAR.get()), false).isEmpty());
        meterPorMenu(g, new ItemStack(Items.IRON_INGOT, 32));
        // Ticks until the matter slot is empty, at most 60 times, and extracts all stored energy
        // on each tick.
        for (int i = 0; i < 60 && !g.inventario().getStackInSlot(GeneradorBE.SLOT_MATERIA).isEmpty(); i++) {
            a.tick(1);
            energia(g).extractEnergy(Integer.MAX_VALUE, false);
        }
        // One more tick after the slot empties, before the outputs are read.
        a.tick(1);
        // 32 tragadas: un gravitón cada 8 y una exótica cada 10 con el supermasivo, y el cuásar a las 32.
        assertEquals(4, g.inventario().getStackInSlot(GeneradorBE.SLOT_SALIDA).getCount());
        assertTrue(g.inventario().getStackInSlot(GeneradorBE.SLOT_SALIDA).is(ModItems.GRAVITONES.get()));
        assertEquals(3, g.inventario().getStackInSlot(GeneradorBE.SLOT_EXOTICA).getCount());
        assertTrue(g.inventario().getStackInSlot(GeneradorBE.SLOT_EXOTICA).is(ModItems.MATERIA_EXOTICA.get()));
        assertEquals(TipoAstro.CUASAR, g.astroEnCelda());
    }

    @Test
    void generadorRechazaCeldaVaciaAstroDeOtraFamiliaYTierAlto() {
        GeneradorBE g = montar(Plano.REACTOR_ENANAS, 1, 0, 520);
        IItemHandler puertos = items(g);
        a.tick(3);
        // With no cell inserted the state is SIN_ASTRO.
        assertEquals(EstadoGenerador.SIN_ASTRO, g.estado());

        // Un púlsar es de los estabilizadores; una enana amarilla (tier 2) no cabe en tier 1.
        Object[][] casos = {
                {TipoAstro.PULSAR, EstadoGenerador.ASTRO_EQUIVOCADO},
                {TipoAstro.ENANA_AMARILLA, EstadoGenerador.TIER_INSUFICIENTE},
        };
        // Each case is inserted straight into the cell slot. It must stay inert, with state set,
        // no output and vida still 1, and then come back out with the same ASTRO component, which
        // also frees the slot for the next case.
        for (Object[] caso : casos) {
            assertTrue(puertos.insertItem(GeneradorBE.SLOT_CELDA, celda((TipoAstro) caso[0]), false).isEmpty());
            a.tick(5);
            assertEquals(caso[1], g.estado(), caso[0].toString());
            assertEquals(0, g.produccion());
            assertEquals(0, energia(g).extractEnergy(Integer.MAX_VALUE, false));
            assertEquals(1f, g.vida());
            assertEquals(caso[0], puertos.extractItem(GeneradorBE.SLOT_CELDA, 1, false).get(ModComponentes.ASTRO.get()));
        }
    }

    // ── Ayudas ──────────────────────────────────────────────────────────────────────────────────

    private static GeneradorBE montar(Plano plano, int tier, int x, int z) {
        // The player is moved next to the site before the build, 3.5 blocks toward negative z from
        // the controller.
        a.jugador().teleportTo(x + 0.5, 64, z - 3.5);
        GeneradorBE g = (GeneradorBE) ComandoConstruir.montar(a.nivel(), new BlockPos(x, 64, z),
                Direction.NORTH, plano, tier);
        // Waits at most 200 ticks for construction to finish, then asserts the structure is
        // formed.
        for (int i = 0; i < 200 && g.enConstruccion(); i++) a.tick(1);
        assertTrue(g.isFormado() && !g.enConstruccion());
        return g;
    }

    /** Abre el menú del generador y pasa la pila con shift-clic desde el inventario del jugador. */
    private static void meterPorMenu(GeneradorBE g, ItemStack pila) {
        ComoJugador.meterPorMenu(a.jugador(), g, pila);
    }

    private static IEnergyStorage energia(GeneradorBE g) {
        // A null side asks for the block's capability without picking a face.
        return g.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, g.getBlockPos(), null);
    }

    private static IItemHandler items(GeneradorBE g) {
        return g.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, g.getBlockPos(), null);
    }

    private static ItemStack celda(TipoAstro astro) {
        // CELDAS is indexed by tier − 1, so a tier-1 astro uses index 0. The ASTRO component then
        // records which astro the cell holds.
        ItemStack c = new ItemStack(ModItems.CELDAS.get(astro.tier() - 1).get());
        c.set(ModComponentes.ASTRO.get(), astro);
        return c;
    }
}
