package com.velnevex.celestech.energia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.fundicion.FaseFundicion;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.fundicion.ReglasFundicion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.solar.EstadoPanel;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.solar.Sol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Procesado, banco, panel solar, fundición y generadores. */
class MaquinasEnergiaTest {

    /**
     * The host is shared, so day time and weather carry over between tests. The panel tests set
     * both before building.
     */
    private static Anfitrion a;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
    }

    @Test
    void procesadoTrituraLaminaElectrolizaYFundeConCalor() {
        // Triturador de la orden: hierro en bruto -> 2 polvos de hierro en 160 ticks.
        ProcesadoBE t = construir("crusher", 0, 0, ProcesadoBE.class);
        a.tick(165);
        // The command loads 32 raw iron, and one crush leaves 31.
        assertEquals(31, t.inventario().getStackInSlot(0).getCount());
        assertTrue(t.inventario().getStackInSlot(1).is(ModItems.POLVO_HIERRO.get()));
        assertEquals(2, t.inventario().getStackInSlot(1).getCount());

        // Laminador subido a tier 2 (solo de uno en uno): placa de acero en 120 / 1.35 ticks.
        ProcesadoBE c = construir("compressor", 30, 0, ProcesadoBE.class);
        // A non-null reason means refused: the upgrade jumps only one tier at a time, so 3 fails
        // and 2 is accepted (null).
        assertEquals("orden", c.mejorarCon(3));
        assertNull(c.mejorarCon(2));
        // 120 / 1.35 ≈ 88.9 ticks, so 92 leaves a small margin.
        a.tick(92);
        assertTrue(c.inventario().getStackInSlot(1).is(ModItems.PLACA_ACERO.get()));

        // Electrolizador: 1000 mB de agua -> 1000 de hidrógeno y 500 de oxígeno; ventea el hidrógeno.
        ProcesadoBE e = construir("electrolyzer", 60, 0, ProcesadoBE.class);
        a.tick(105);
        assertEquals(1000, e.hidrogeno().getFluidAmount());
        assertEquals(500, e.oxigeno().getFluidAmount());
        // 8000 mB loaded by the command, minus 1000 used, leaves 7000. The bucket below brings it
        // back to 8000.
        assertEquals(7000, e.agua().getFluidAmount());
        // Un cubo de agua por el puerto va al tanque y el cubo vacío a la salida.
        assertTrue(items(e).insertItem(0, new ItemStack(Items.WATER_BUCKET), false).isEmpty());
        accion(e, ProcesadoBE.ACCION_VENTEAR, 0);
        a.tick(1);
        // Venting empties only hydrogen; the oxygen stays at 500.
        assertEquals(0, e.hidrogeno().getFluidAmount());
        assertEquals(500, e.oxigeno().getFluidAmount());
        assertEquals(8000, e.agua().getFluidAmount());
        assertTrue(e.inventario().getStackInSlot(1).is(Items.BUCKET));

        // Horno de arco: acero = hierro + 2 carbón (lo que carga el comando), 80 FE/t; espera el calor de aleación.
        ProcesadoBE h = construir("arc_furnace", 90, 0, ProcesadoBE.class);
        a.tick(100);
        assertEquals(ProcesadoBE.PAUSA_PRECALENTANDO, h.pausa());
        // After 100 ticks it is still preheating, with heat between 0.3 and 0.5. Another 320 ticks
        // reach alloy heat and finish.
        assertTrue(h.calor() > 0.3f && h.calor() < 0.5f, "calor " + h.calor());
        a.tick(320);
        assertTrue(h.inventario().getStackInSlot(2).is(ModItems.LINGOTE_ACERO.get()));
        // The 2 coal per steel come from the command's 32, leaving 30.
        assertEquals(30, h.inventario().getStackInSlot(1).getCount());
    }

    @Test
    void hornoDeArcoFundeComoElHornoLoQueNoTieneRecetaPropia() {
        // Sin receta propia para el hierro en bruto, el horno de arco usa la fundición del juego,
        // en paralelo con el mismo ítem en las dos ranuras: la mitad de tiempo y el doble de salida.
        ProcesadoBE h = construir("arc_furnace", 150, 0, ProcesadoBE.class);
        h.inventario().setStackInSlot(0, new ItemStack(Items.RAW_IRON));
        h.inventario().setStackInSlot(1, new ItemStack(Items.RAW_IRON));
        // Energy is given by hand because this build is emptied and refilled with one raw iron per
        // slot.
        energia(h).receiveEnergy(100_000, false);
        a.tick(140);
        assertTrue(h.inventario().getStackInSlot(2).is(Items.IRON_INGOT));
        assertEquals(2, h.inventario().getStackInSlot(2).getCount());
        assertTrue(h.inventario().getStackInSlot(0).isEmpty());
    }

    @Test
    void procesadoSeParaSinEnergiaConSalidaLlenaApagadoODeshecho() {
        // Triturador puesto a mano, sin energía.
        a.jugador().teleportTo(0.5, 64, 43.5);
        BlockPos pos = new BlockPos(0, 64, 40);
        var b = ModBloques.PROCESADO.get(TipoProcesado.TRITURADOR).get();
        // Flag 3 updates neighbours and clients, as a normal placement does.
        a.nivel().setBlock(pos, b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        // The machine forms only with this second block at posParte. Removing it later undoes the
        // machine.
        BlockPos parte = b.posParte(pos, Direction.NORTH);
        a.nivel().setBlock(parte, ModBloques.PARTE_MAQUINA.get().defaultBlockState(), 3);
        ProcesadoBE t = (ProcesadoBE) a.nivel().getBlockEntity(pos);
        esperarMontaje(t);
        // Solo entra por las entradas, y solo lo que se puede triturar no se filtra: la salida no admite.
        assertFalse(items(t).insertItem(1, new ItemStack(Items.RAW_IRON), false).isEmpty());
        assertTrue(items(t).insertItem(0, new ItemStack(Items.RAW_IRON, 8), false).isEmpty());
        a.tick(5);
        assertEquals(ProcesadoBE.PAUSA_ENERGIA, t.pausa());
        assertEquals(0, t.progreso(), 1e-6);

        // Con energía avanza; con la salida casi llena (63 + 2 > 64) se para sin gastar.
        energia(t).receiveEnergy(40_000, false);
        a.tick(5);
        assertEquals(ProcesadoBE.PAUSA_NINGUNA, t.pausa());
        t.inventario().setStackInSlot(1, new ItemStack(ModItems.POLVO_HIERRO.get(), 63));
        // Two ticks let the full-output pause take hold before the baseline energy is read.
        a.tick(2);
        int antes = t.energia().getEnergyStored();
        a.tick(5);
        assertEquals(ProcesadoBE.PAUSA_LLENA, t.pausa());
        assertEquals(antes, t.energia().getEnergyStored());

        // Apagado desde el SO: ni gasta ni avanza.
        t.inventario().setStackInSlot(1, ItemStack.EMPTY);
        accion(t, 103, 2 | (1 << 2));
        a.tick(3);
        assertEquals(ProcesadoBE.PAUSA_APAGADA, t.pausa());
        antes = t.energia().getEnergyStored();
        a.tick(5);
        assertEquals(antes, t.energia().getEnergyStored());
        accion(t, 103, 2);

        // Sin la parte la máquina se deshace: sin puertos y sin trabajo.
        a.nivel().setBlock(parte, Blocks.AIR.defaultBlockState(), 3);
        // 25 ticks for the machine to notice the missing part and come apart.
        a.tick(25);
        assertFalse(t.isFormado());
        // A machine that is not formed exposes no item handler at all.
        assertNull(items(t));
        float p = t.progreso();
        a.tick(5);
        assertEquals(p, t.progreso(), 1e-6);

        // El electrolizador no acepta más que cubos de agua, y no ventea un tanque vacío.
        ProcesadoBE e = construir("electrolyzer", 30, 40, ProcesadoBE.class);
        assertFalse(items(e).insertItem(0, new ItemStack(Items.LAVA_BUCKET), false).isEmpty());
        IFluidHandler f = fluidos(e);
        // fill returns 0: lava is refused outright.
        assertEquals(0, f.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE));
    }

    @Test
    void bancoCreceConSusCeldasYMueveEnergiaEnAmbosSentidos() {
        // La orden pone dos celdas y media carga: 100k + 2 x 1M.
        BancoBE b = construir("energy_bank", 0, 80, BancoBE.class);
        IEnergyStorage e = energia(b);
        assertEquals(2_100_000, e.getMaxEnergyStored());
        // Half of the 2_100_000 capacity is 1_050_000.
        assertEquals(1_050_000, e.getEnergyStored());
        // Con celdas el caudal (4000 + 2M por celda) no limita: entra y sale todo.
        assertEquals(1_050_000, e.extractEnergy(Integer.MAX_VALUE, false));
        // Sin celdas: capacidad base y caudal de 4000 por tick en cada sentido.
        IItemHandler celdas = items(b);
        assertTrue(celdas.extractItem(0, 1, false).is(ModItems.CELDA_BATERIA_1.get()));
        assertTrue(celdas.extractItem(1, 1, false).is(ModItems.CELDA_BATERIA_1.get()));
        assertEquals(BancoBE.CAPACIDAD_BASE, e.getMaxEnergyStored());
        // Both directions cap at ENTRADA once the cells are out; the earlier extract left it
        // empty.
        assertEquals(BancoBE.ENTRADA, e.receiveEnergy(Integer.MAX_VALUE, false));
        assertEquals(BancoBE.ENTRADA, e.extractEnergy(Integer.MAX_VALUE, false));
        // Una celda de singularidad suma 2G y 1G de caudal.
        assertTrue(celdas.insertItem(5, new ItemStack(ModItems.CELDA_SINGULARIDAD.get()), false).isEmpty());
        assertEquals(BancoBE.CAPACIDAD_BASE + BancoBE.POR_CELDA_SINGULARIDAD, e.getMaxEnergyStored());
        assertEquals(BancoBE.ENTRADA + BancoBE.CAUDAL_CELDA_SINGULARIDAD, e.receiveEnergy(Integer.MAX_VALUE, false));
        // Forty ticks of 100k inflow keep it charging long enough for the state to read CARGANDO.
        for (int i = 0; i < 40; i++) {
            e.receiveEnergy(100_000, false);
            a.tick(1);
        }
        assertEquals(BancoBE.Estado.CARGANDO, b.estado());
    }

    @Test
    void bancoRechazaLoQueNoEsCeldaYSeCongelaApagado() {
        BancoBE b = construir("energy_bank_4", 30, 80, BancoBE.class);
        IItemHandler celdas = items(b);
        assertEquals(12, b.huecos()); // 4 de alto: 3 pisos de celdas
        ItemStack celda = new ItemStack(ModItems.CELDA_BATERIA_1.get());
        assertFalse(celdas.insertItem(4, new ItemStack(Items.IRON_INGOT), false).isEmpty());
        assertFalse(celdas.insertItem(0, celda.copy(), false).isEmpty()); // ya tiene una
        assertFalse(celdas.insertItem(12, celda.copy(), false).isEmpty()); // piso que no hay
        // Al quitar celdas la energía que sobra se pierde.
        celdas.extractItem(0, 1, false);
        celdas.extractItem(1, 1, false);
        // The command's charge was above the base capacity, so removing the cells clips it to
        // exactly CAPACIDAD_BASE.
        assertEquals(BancoBE.CAPACIDAD_BASE, b.energia().getEnergyStored());
        // Apagado desde el SO: el caudal es cero en los dos sentidos, la carga se queda.
        accion(b, 103, 2 | (1 << 2));
        a.tick(1);
        assertEquals(0, energia(b).receiveEnergy(1000, false));
        assertEquals(0, energia(b).extractEnergy(1000, false));
        accion(b, 103, 2);
        a.tick(1);
        // Switched back on, the charge kept while off is there to extract.
        assertEquals(1000, energia(b).extractEnergy(1000, false));
    }

    @Test
    void bancoAltoLeidoDeDiscoMueveLoQueSusCeldasDeArriba() {
        // 5 de alto: la celda del hueco 12 está sobre los tres pisos del alto por defecto.
        BancoBE b = construir("energy_bank_5", 60, 80, BancoBE.class);
        // Slot 12 exists only because this bank is 5 high.
        assertTrue(items(b).insertItem(12, new ItemStack(ModItems.CELDA_SINGULARIDAD.get()), false).isEmpty());
        // Como al leer su trozo: una entidad nueva con lo guardado.
        var r = a.nivel().registryAccess();
        // The full-metadata save carries the block entity id that loadStatic uses to build the new
        // entity.
        BancoBE c = (BancoBE) BlockEntity.loadStatic(b.getBlockPos(), b.getBlockState(), b.saveWithFullMetadata(r), r);
        // Simulated, so neither bank changes. Equal limits mean the reloaded bank counts the top
        // cell.
        assertEquals(b.almacen().receiveEnergy(Integer.MAX_VALUE, true), c.almacen().receiveEnergy(Integer.MAX_VALUE, true));
    }

    @Test
    void panelSaleDeDiaYProducePorAlturaDelSolYClima() {
        // 6000 is noon in the day cycle.
        a.nivel().setDayTime(6000);
        despejar();
        PanelSolarBE p = construir("solar_panel", 0, 120, PanelSolarBE.class);
        a.tick(EstadoPanel.TICKS_SALIR + 5);
        assertEquals(EstadoPanel.SIGUIENDO, p.estado());
        int mediodia = p.produccion();
        assertTrue(mediodia > 0);
        assertTrue(energia(p).extractEnergy(Integer.MAX_VALUE, false) > 0);
        // The panel only gives energy; it accepts none.
        assertEquals(0, energia(p).receiveEnergy(1000, false));
        // Con lluvia, el 35 %.
        a.nivel().setWeatherParameters(0, 6000, true, false);
        a.nivel().setRainLevel(1f);
        a.tick(1);
        // 2 % tolerance around mediodia × LUZ_CON_LLUVIA.
        assertEquals(mediodia * Sol.LUZ_CON_LLUVIA, p.produccion(), mediodia * 0.02);
        // Por la mañana el sol está más bajo: menos.
        despejar();
        a.nivel().setDayTime(800);
        a.tick(1);
        assertTrue(p.produccion() > 0 && p.produccion() < mediodia * 0.8, "mañana " + p.produccion());
        // De noche nivela, se guarda y deja de producir.
        a.nivel().setDayTime(14000);
        a.tick(EstadoPanel.TICKS_NIVELAR + EstadoPanel.TICKS_GUARDAR + 5);
        assertEquals(EstadoPanel.GUARDADO, p.estado());
        assertEquals(PanelSolarBE.MOTIVO_NOCHE, p.motivo());
        assertEquals(0, p.produccion());
    }

    @Test
    void panelNoSaleConTormentaTapadoRecogidoOApagado() {
        a.nivel().setDayTime(6000);
        a.nivel().setWeatherParameters(0, 6000, true, true);
        a.nivel().setRainLevel(1f);
        a.nivel().setThunderLevel(1f);
        PanelSolarBE p = construir("solar_panel", 30, 120, PanelSolarBE.class);
        // Tapado mientras dura la tormenta: el panel mira el cielo una vez cada 20 ticks.
        BlockPos techo = p.getBlockPos().above(9);
        a.nivel().setBlock(techo, Blocks.STONE.defaultBlockState(), 3);
        // 21 ticks covers one 20-tick sky check. With both a storm and a cover, the storm is the
        // reason reported.
        a.tick(21);
        assertEquals(PanelSolarBE.MOTIVO_TORMENTA, p.motivo());
        despejar();
        a.tick(21);
        assertEquals(PanelSolarBE.MOTIVO_TAPADO, p.motivo());
        a.nivel().setBlock(techo, Blocks.AIR.defaultBlockState(), 3);
        accion(p, PanelSolarBE.ACCION_RECOGER, 0);
        a.tick(21);
        assertEquals(PanelSolarBE.MOTIVO_RECOGIDO, p.motivo());
        accion(p, PanelSolarBE.ACCION_RECOGER, 0);
        accion(p, 103, 2 | (1 << 2));
        a.tick(2);
        assertEquals(PanelSolarBE.MOTIVO_APAGADO, p.motivo());
        assertEquals(EstadoPanel.GUARDADO, p.estado());
        accion(p, 103, 2);
        a.tick(2);
        // Back on at noon, clear and uncovered, it starts extending again.
        assertEquals(EstadoPanel.SALIENDO, p.estado());
    }

    private static void despejar() {
        // Clear for 6000 ticks, and the levels are zeroed at once rather than left to ramp.
        a.nivel().setWeatherParameters(6000, 0, false, false);
        a.nivel().setRainLevel(0f);
        a.nivel().setThunderLevel(0f);
    }

    @Test
    void fundicionFundeEnSuOrbitaRepiteYDevuelveLoQueSobra() {
        FundicionBE f = fundicion(0, 200);
        IItemHandler p = f.items(); // lo que exponen sus paredes
        assertTrue(p.insertItem(FundicionBE.SLOT_CELDA, celda(TipoAstro.ENANA_AMARILLA), false).isEmpty());
        // Acero: 2 hierro + 1 carbón por pieza; 5 hierro dan 2 piezas y sobra 1.
        p.insertItem(FundicionBE.SLOT_ENTRADA, new ItemStack(Items.IRON_INGOT, 5), false);
        p.insertItem(FundicionBE.SLOT_ADITIVO, new ItemStack(Items.COAL, 2), false);
        accion(f, FundicionBE.ACCION_OPTIMA, 0);
        accion(f, FundicionBE.ACCION_REPETIR, 0);
        accion(f, FundicionBE.ACCION_CONFIRMAR, 0);
        assertEquals(FaseFundicion.CARGA, f.fase());
        assertEquals(1, f.entrada(0).getCount());
        // Durante la tanda entra material para otra pieza: repetir la encadena.
        p.insertItem(FundicionBE.SLOT_ENTRADA, new ItemStack(Items.IRON_INGOT, 1), false);
        p.insertItem(FundicionBE.SLOT_ADITIVO, new ItemStack(Items.COAL, 1), false);
        // Runs until the phase leaves CARGA and comes back to it, which is the chained second
        // batch starting.
        hastaReposoODe(f, FaseFundicion.CARGA, 1500);
        assertEquals(FaseFundicion.CARGA, f.fase());
        assertEquals(4, f.inventario().getStackInSlot(FundicionBE.SLOT_SALIDA).getCount());
        assertTrue(f.inventario().getStackInSlot(FundicionBE.SLOT_SALIDA).is(ModItems.LINGOTE_ACERO.get()));
        assertTrue(f.vida() < 1f);
        // Abortada, la segunda tanda devuelve lo cargado y no saca nada.
        accion(f, FundicionBE.ACCION_ABORTAR, 0);
        assertEquals(FaseFundicion.DESCARGA, f.fase());
        hastaReposoODe(f, null, 400);
        assertEquals(FaseFundicion.REPOSO, f.fase());
        // The aborted batch returns its 2 iron and 1 coal to the crucible inputs.
        assertEquals(2, f.entrada(0).getCount());
        assertEquals(1, f.aditivo(0).getCount());
        assertEquals(4, f.inventario().getStackInSlot(FundicionBE.SLOT_SALIDA).getCount());
    }

    @Test
    void fundicionDevuelveAlAditivoElMaterialQueSoloSeCargoDeAhi() {
        FundicionBE f = fundicion(80, 200);
        IItemHandler p = f.items();
        p.insertItem(FundicionBE.SLOT_CELDA, celda(TipoAstro.ENANA_AMARILLA), false);
        // El oro se funde solo y vale en la ranura del aditivo; abortada la tanda, vuelve allí.
        p.insertItem(FundicionBE.SLOT_ADITIVO, new ItemStack(Items.GOLD_INGOT, 8), false);
        accion(f, FundicionBE.ACCION_OPTIMA, 0);
        accion(f, FundicionBE.ACCION_CONFIRMAR, 0);
        assertEquals(FaseFundicion.CARGA, f.fase());
        accion(f, FundicionBE.ACCION_ABORTAR, 0);
        hastaReposoODe(f, null, 400);
        assertEquals(8, f.aditivo(0).getCount());
        assertTrue(f.entrada(0).isEmpty());
    }

    @Test
    void fundicionNoArrancaSinAstroConAstroDeMasTierFriaOSinMaterial() {
        FundicionBE f = fundicion(40, 200);
        IItemHandler p = f.items(); // lo que exponen sus paredes
        // confirmar returns a reason when it refuses, and null when it accepts.
        assertNotNull(f.confirmar()); // sin astro
        p.insertItem(FundicionBE.SLOT_CELDA, celda(TipoAstro.HIPERGIGANTE), false);
        assertNotNull(f.confirmar()); // tier 5 en una carcasa de tier 2
        p.extractItem(FundicionBE.SLOT_CELDA, 1, false);
        p.insertItem(FundicionBE.SLOT_CELDA, celda(TipoAstro.ENANA_ROJA), false);
        assertNotNull(f.confirmar()); // vacía
        p.insertItem(FundicionBE.SLOT_ENTRADA, new ItemStack(Items.IRON_INGOT, 1), false);
        p.insertItem(FundicionBE.SLOT_ADITIVO, new ItemStack(Items.COAL, 1), false);
        assertNotNull(f.confirmar()); // una pieza pide 2 hierros
        p.insertItem(FundicionBE.SLOT_ENTRADA, new ItemStack(Items.IRON_INGOT, 1), false);
        // Con una enana roja, en la órbita más lejana no llega a la fusión: fría, no arranca.
        accion(f, FundicionBE.ACCION_ORBITA, FundicionBE.valorOrbita(0, 40f));
        // Confirms through the rules themselves that orbit 40 is cold for a red dwarf, so the
        // refusal below is due to cold.
        assertEquals(ReglasFundicion.Estado.FRIO, ReglasFundicion.enOrbita(f.recetaDelCrisol(0),
                TipoAstro.ENANA_ROJA, 2, f.crisol(0).orbita).estado());
        accion(f, FundicionBE.ACCION_CONFIRMAR, 0);
        assertEquals(FaseFundicion.REPOSO, f.fase());
        // Apagada desde el SO tampoco; en automático busca la órbita y arranca sola.
        accion(f, 103, 2 | (1 << 2));
        assertNotNull(f.confirmar());
        accion(f, 103, 2);
        accion(f, FundicionBE.ACCION_AUTOMATICO, 0);
        a.tick(11);
        assertEquals(FaseFundicion.CARGA, f.fase());
        // Automatic mode moved the crucible closer than 40 before starting.
        assertTrue(f.crisol(0).orbita < 40f);
        // Con la tanda en marcha no se cambia la órbita ni se saca la celda.
        float orbita = f.crisol(0).orbita;
        accion(f, FundicionBE.ACCION_ORBITA, FundicionBE.valorOrbita(0, 40f));
        assertEquals(orbita, f.crisol(0).orbita);
        assertTrue(p.extractItem(FundicionBE.SLOT_CELDA, 1, false).isEmpty());
    }

    @Test
    void laFundicionDeLaOrdenArrancaYSacaCadaCrisolEnLosTiers1a3() {
        // Lo que carga la orden por tier: acero y pentlandita; acero, oro y amatista; acero, oro y netherita.
        Item[][] salidas = {
                {ModItems.LINGOTE_ACERO.get(), ModItems.LINGOTE_NIQUEL.get()},
                {ModItems.LINGOTE_ACERO.get(), Items.GOLD_INGOT, ModItems.SILICIO.get()},
                {ModItems.LINGOTE_ACERO.get(), Items.GOLD_INGOT, ModItems.POLVO_CHATARRA_NETHERITA.get()}};
        List<FundicionBE> fs = new ArrayList<>();
        for (int t = 1; t <= 3; t++) {
            // x = 240, 280, 320: 40 blocks apart per tier.
            FundicionBE f = construir("foundry " + t, 200 + 40 * t, 400, FundicionBE.class);
            accion(f, FundicionBE.ACCION_CONFIRMAR, 0);
            assertEquals(FaseFundicion.CARGA, f.fase(), "tier " + t + ": " + f.porQueNo());
            fs.add(f);
        }
        // Up to 3000 ticks, until all three are back at rest.
        for (int i = 0; i < 3000 && fs.stream().anyMatch(f -> f.fase() != FaseFundicion.REPOSO); i++) a.tick(1);
        for (int t = 1; t <= 3; t++) {
            for (int c = 0; c < salidas[t - 1].length; c++) {
                // Each crucible has its own output slot, SLOT_SALIDA + c.
                assertTrue(fs.get(t - 1).inventario().getStackInSlot(FundicionBE.SLOT_SALIDA + c).is(salidas[t - 1][c]),
                        "tier " + t + ", crisol " + c);
            }
        }
    }

    @Test
    void termoelectricoQuemaPrimeroHidrogenoYOxigenoYLuegoCarbon() {
        a.jugador().teleportTo(0.5, 64, 283.5);
        BlockPos pos = new BlockPos(0, 64, 280);
        var b = ModBloques.GENERADOR_TERMO.get();
        a.nivel().setBlock(pos, b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        a.nivel().setBlock(b.posParte(pos, Direction.NORTH), ModBloques.PARTE_MAQUINA.get().defaultBlockState(), 3);
        GeneradorTermoBE g = (GeneradorTermoBE) a.nivel().getBlockEntity(pos);
        esperarMontaje(g);
        // Iron is refused as fuel.
        assertFalse(items(g).insertItem(0, new ItemStack(Items.IRON_INGOT), false).isEmpty());
        assertTrue(items(g).insertItem(0, new ItemStack(Items.COAL), false).isEmpty());
        // 100 hydrogen and 50 oxygen, 2 to 1. While gas is there the coal stays unburnt.
        fluidos(g).fill(new FluidStack(ModFluidos.HIDROGENO.fuente().get(), 100), IFluidHandler.FluidAction.EXECUTE);
        fluidos(g).fill(new FluidStack(ModFluidos.OXIGENO.fuente().get(), 50), IFluidHandler.FluidAction.EXECUTE);
        a.tick(2);
        assertEquals(GeneradorTermoBE.GAS, g.fuente());
        assertEquals(GeneradorTermoBE.FE_GAS, g.produccion());
        assertEquals(1, g.inventario().getStackInSlot(0).getCount());
        // Once TICKS_CARGA_GAS have passed, the gas charge is spent and it switches to coal.
        a.tick(GeneradorTermoBE.TICKS_CARGA_GAS);
        assertEquals(GeneradorTermoBE.CARBON, g.fuente());
        assertEquals(GeneradorTermoBE.FE_CARBON, g.produccion());
        assertTrue(g.inventario().getStackInSlot(0).isEmpty());
        assertTrue(energia(g).extractEnergy(Integer.MAX_VALUE, false) > 0);
    }

    private static FundicionBE fundicion(int x, int z) {
        // Reach + 3 puts the player outside the structure, north of the side it faces.
        int k = Plano.FUNDICION.forma().alcance(Direction.NORTH, Direction.NORTH) + 3;
        a.jugador().teleportTo(x + 0.5, 64, z - k + 0.5);
        ControladorBE m = ComandoConstruir.montar(a.nivel(), new BlockPos(x, 64, z), Direction.NORTH, Plano.FUNDICION, 2);
        esperarMontaje(m);
        return (FundicionBE) m;
    }

    /** Avanza hasta volver a reposo, o hasta entrar en {@code fase} tras haber salido de ella. */
    private static void hastaReposoODe(FundicionBE f, FaseFundicion fase, int max) {
        // With fase null, fuera is true from the first tick, so only REPOSO ends the loop.
        boolean fuera = false;
        for (int i = 0; i < max; i++) {
            a.tick(1);
            fuera |= f.fase() != fase;
            if (f.fase() == FaseFundicion.REPOSO || fuera && f.fase() == fase) return;
        }
    }

    private static ItemStack celda(TipoAstro astro) {
        ItemStack c = new ItemStack(ModItems.CELDAS.get(astro.tier() - 1).get());
        c.set(ModComponentes.ASTRO.get(), astro);
        return c;
    }

    /** Abre el menú de la máquina si no está abierto y manda la acción como la pantalla. */
    private static void accion(ControladorBE m, int accion, int valor) {
        ServerPlayer j = a.jugador();
        // Opens the menu only when none is open for this machine, since a held menu would
        // otherwise be replaced on each call.
        if (!(j.containerMenu instanceof MenuDeMaquina mm) || !mm.posicionMaquina().equals(m.getBlockPos())) {
            // Shift is released so the use opens the menu.
            j.setShiftKeyDown(false);
            m.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        }
        // Sent as a serverbound payload, as the screen would send it, so the server-side handling
        // is what runs.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(m.getBlockPos(), accion, valor));
    }

    // ---------------------------------------------------------------- ayudas

    private static <T extends ControladorBE> T construir(String orden, int x, int z, Class<T> tipo) {
        T m = ComoJugador.construir(a, orden, x, z, tipo);
        esperarMontaje(m);
        return m;
    }

    private static void esperarMontaje(ControladorBE m) {
        // Waits up to 200 ticks, then fails if the machine is still building or not formed.
        for (int i = 0; i < 200 && (m.enConstruccion() || !m.isFormado()); i++) a.tick(1);
        assertTrue(m.isFormado() && !m.enConstruccion());
    }

    private static IEnergyStorage energia(ControladorBE m) {
        return m.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, m.getBlockPos(), null);
    }

    private static IItemHandler items(ControladorBE m) {
        return m.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, m.getBlockPos(), null);
    }

    private static IFluidHandler fluidos(ControladorBE m) {
        return m.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, m.getBlockPos(), null);
    }
}
