/*
 * Integration tests for the mod's gas machines: the air intake, the gas centrifuge, the
 * cryogenizer and the nebula condenser, all run in one server host that is started once and
 * shared. Each test places its machine at its own coordinates, waits until the machine has
 * finished building, fills it through its fluid capability and then ticks it. alimentar gives 1000
 * FE before each tick so that energy never limits a run unless a test wants it to. Exact fluid
 * amounts are checked with assertGas. The static level and player are shared, so an open menu or a
 * position set in one test carries over to the next.
 */
package com.velnevex.celestech.fluidos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.automatizacion.Puerto;
import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.aire.TomaAireBE;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.EstadoCondensador;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.Tanques;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Condensador de nebulosas, toma de aire, centrifugadora de gases y criogenizador. */
class GasesTest {

    /**
     * Every fill and drain here is executed, not simulated, so each call moves real fluid.
     */
    private static final IFluidHandler.FluidAction EJECUTAR = IFluidHandler.FluidAction.EXECUTE;
    private static Anfitrion a;
    private static ServerLevel n;
    private static ServerPlayer j;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
        n = a.nivel();
        j = a.jugador();
        // Survival mode makes the player's block placement and item use behave as in normal play.
        j.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void tomaDeAireLlenaSuDepositoConEnergia() {
        BlockPos p = colocar(ModBloques.TOMA_AIRE.get(), 40, 40);
        TomaAireBE t = assertInstanceOf(TomaAireBE.class, n.getBlockEntity(p));
        // Sin energía no saca aire.
        a.tick(5);
        assertTrue(t.deposito().isEmpty());
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, p, null);
        // 25 ticks, each fed 200 FE, must be enough to fill the tank to CAPACIDAD_AIRE.
        for (int i = 0; i < 25; i++) {
            e.receiveEnergy(200, false);
            a.tick(1);
        }
        assertEquals(TomaAireBE.CAPACIDAD_AIRE, t.deposito().getFluidAmount());
        assertTrue(t.deposito().getFluid().is(ModFluidos.AIRE.fuente().get()));
        // Desde fuera solo se saca: no acepta que le metan aire.
        IFluidHandler h = n.getCapability(Capabilities.FluidHandler.BLOCK, p, Direction.UP);
        // A fill from outside must return 0, while a drain of 500 mB succeeds in full, so the
        // outside face is output only.
        assertEquals(0, h.fill(new FluidStack(ModFluidos.AIRE.fuente().get(), 100), EJECUTAR));
        assertEquals(500, h.drain(500, EJECUTAR).getAmount());
    }

    @Test
    void tomaDeAireSinEnergiaMarcaSuTrozoAlEmpujarAlVecino() {
        // En el borde de su trozo (x = 47): el tanque vecino queda en el de al lado.
        BlockPos p = colocar(ModBloques.TOMA_AIRE.get(), 47, 100);
        TomaAireBE t = assertInstanceOf(TomaAireBE.class, n.getBlockEntity(p));
        n.getCapability(Capabilities.EnergyStorage.BLOCK, p, null).receiveEnergy(200, false);
        // 25 ticks on 200 FE put some air in the tank before the neighbour appears.
        a.tick(25);
        n.setBlockAndUpdate(p.east(), ModBloques.TANQUES_GASES.get(0).get().defaultBlockState());
        // The chunk's dirty flag is cleared just before the push tick, so an isUnsaved result can
        // only come from the push itself.
        n.getChunkAt(p).setUnsaved(false);
        a.tick(1);
        // Lo empujado se guarda: si no, al recargar el trozo el aire volvería a estar.
        assertTrue(t.deposito().getFluidAmount() < TomaAireBE.CAPACIDAD_AIRE);
        assertTrue(n.getChunkAt(p).isUnsaved());
    }

    @Test
    void centrifugadoraSeparaElAireEnSusGases() {
        CentrifugadoraBE c = (CentrifugadoraBE) maquina(ModBloques.CENTRIFUGADORA.get(), 60, 40);
        IFluidHandler h = n.getCapability(Capabilities.FluidHandler.BLOCK, c.getBlockPos(), null);
        // All 1000 mB of air must be accepted, since the separation steps below are checked
        // against this amount.
        assertEquals(1000, h.fill(new FluidStack(ModFluidos.AIRE.fuente().get(), 1000), EJECUTAR));
        // 340 powered ticks must be long enough for the whole input to be separated.
        alimentar(c, 340);
        assertTrue(c.tanques()[CentrifugadoraBE.ENTRADA].isEmpty());
        // The output tanks are read by the constants named here; the three amounts, 700 + 200 +
        // 100, add up to the 1000 mB of air put in.
        assertGas(c, CentrifugadoraBE.HIDROGENO, ModFluidos.NITROGENO.fuente().get(), 700);
        assertGas(c, CentrifugadoraBE.HELIO, ModFluidos.OXIGENO.fuente().get(), 200);
        assertGas(c, CentrifugadoraBE.DEUTERIO, ModFluidos.ARGON.fuente().get(), 100);
    }

    @Test
    void criogenizadorLicuaElNitrogeno() {
        CriogenizadorBE c = (CriogenizadorBE) maquina(ModBloques.CRIOGENIZADOR.get(), 80, 40);
        IFluidHandler h = n.getCapability(Capabilities.FluidHandler.BLOCK, c.getBlockPos(), null);
        assertEquals(1000, h.fill(new FluidStack(ModFluidos.NITROGENO.fuente().get(), 1000), EJECUTAR));
        alimentar(c, 210);
        assertTrue(c.tanques()[0].isEmpty());
        // 1000 mB of nitrogen gas must become 800 mB of liquid in tank 1, with input tank 0 left
        // empty.
        assertGas(c, 1, ModFluidos.NITROGENO_LIQUIDO.fuente().get(), 800);
    }

    @Test
    void criogenizadorSinEnergiaEvaporaYExpulsaPorLaCaraConectada() {
        CriogenizadorBE c = (CriogenizadorBE) maquina(ModBloques.CRIOGENIZADOR.get(), 140, 40);
        IFluidHandler h = n.getCapability(Capabilities.FluidHandler.BLOCK, c.getBlockPos(), null);
        h.fill(new FluidStack(ModFluidos.NITROGENO.fuente().get(), 1000), EJECUTAR);
        alimentar(c, 210);
        // Sin energía para mantenerlo frío, el líquido pierde 10 mB (el mínimo) cada TICKS_EVAPORACION.
        ((AlmacenEnergia) c.energia()).consumir(c.energia().getEnergyStored());
        // One tick more than the evaporation interval makes sure exactly one loss of 10 mB has
        // happened, taking 800 to 790.
        a.tick(CriogenizadorBE.TICKS_EVAPORACION + 1);
        assertGas(c, 1, ModFluidos.NITROGENO_LIQUIDO.fuente().get(), 790);
        // La app de automatización conecta la cara este al puerto del líquido y la pone a expulsar:
        // cada 10 ticks empuja hasta 1000 mB al tanque criogénico vecino.
        BlockPos vecino = c.getBlockPos().east();
        n.setBlock(vecino, ModBloques.TANQUES_LIQUIDOS.get(Tanques.NIVEL_CRIOGENICO).get().defaultBlockState(), 3);
        // Automatizacion.cara gives the code for the east face, and each action below combines it
        // with a value shifted left 27 bits.
        int cara = Automatizacion.cara(c, c.getBlockPos(), Direction.EAST);
        // Finds the position of port "f1" in the machine's port list, and the connect action sends
        // it plus one.
        int puerto = c.puertos().stream().map(Puerto::id).toList().indexOf("f1");
        Automatizacion.accion(c, j, Automatizacion.ACCION_CONECTAR, cara | (puerto + 1) << 27);
        // The expel action uses the value 1 in the same upper bits, again for the east face.
        Automatizacion.accion(c, j, Automatizacion.ACCION_EXPULSAR, cara | 1 << 27);
        alimentar(c, 10);
        assertTrue(c.tanques()[1].isEmpty());
        TanqueBE t = assertInstanceOf(TanqueBE.class, n.getBlockEntity(vecino));
        // All 790 mB of liquid left the machine in that one push window and now sit in the
        // neighbouring tank.
        assertEquals(790, t.tanque().getFluidAmount());
    }

    @Test
    void negativasDeCentrifugadoraYCriogenizador() {
        // Centrifugadora: 999 mB de aire no llegan a una separación; con 1000 y sin energía no arranca.
        CentrifugadoraBE c = (CentrifugadoraBE) maquina(ModBloques.CENTRIFUGADORA.get(), 100, 40);
        IFluidHandler h = n.getCapability(Capabilities.FluidHandler.BLOCK, c.getBlockPos(), null);
        h.fill(new FluidStack(ModFluidos.AIRE.fuente().get(), 999), EJECUTAR);
        a.tick(3);
        // With only 999 mB of air, the centrifuge stays INACTIVA after three ticks.
        assertEquals(MaquinaFluidosBE.INACTIVA, c.estado());
        h.fill(new FluidStack(ModFluidos.AIRE.fuente().get(), 1), EJECUTAR);
        a.tick(3);
        // One more mB brings it to 1000, so it now reports SIN_ENERGIA, having never been given
        // any energy.
        assertEquals(MaquinaFluidosBE.SIN_ENERGIA, c.estado());
        // The centrifuge waited for energy without using any air, so all 1000 mB are still in the
        // input tank.
        assertEquals(1000, c.tanques()[CentrifugadoraBE.ENTRADA].getFluidAmount());

        // Criogenizador: el hidrógeno no se licúa sin nitrógeno líquido; con 100 mB sí, y los gasta.
        CriogenizadorBE k = (CriogenizadorBE) maquina(ModBloques.CRIOGENIZADOR.get(), 120, 70);
        IFluidHandler hk = n.getCapability(Capabilities.FluidHandler.BLOCK, k.getBlockPos(), null);
        hk.fill(new FluidStack(ModFluidos.HIDROGENO.fuente().get(), 1000), EJECUTAR);
        alimentar(k, 5);
        // Hydrogen with no liquid nitrogen in the machine gives the SIN_REFRIGERANTE status even
        // while it is powered.
        assertEquals(MaquinaFluidosBE.SIN_REFRIGERANTE, k.estado());
        assertEquals(100, hk.fill(new FluidStack(ModFluidos.NITROGENO_LIQUIDO.fuente().get(), 100), EJECUTAR));
        alimentar(k, 310);
        // 310 powered ticks give 700 mB of liquid hydrogen in tank 3 and use up both the 1000 mB
        // of hydrogen and the 100 mB of liquid nitrogen.
        assertGas(k, 3, ModFluidos.HIDROGENO_LIQUIDO.fuente().get(), 700);
        assertTrue(k.tanques()[1].isEmpty());
        assertTrue(k.tanques()[0].isEmpty());
    }

    @Test
    void condensadorApuntaALaNebulosaYExtraeSuGas() {
        j.teleportTo(120.5, 64, 40.5);
        // The build command puts the condenser near the player, so the box searched below is
        // centred on the player's x and z.
        a.ejecutar("/celestech build condenser");
        CondensadorBE c = null;
        // Scans x 106..134, z 26..54 and the full height from y = -64 to y = 74, and keeps the
        // first condenser block entity found.
        for (BlockPos q : BlockPos.betweenClosed(new BlockPos(106, -64, 26), new BlockPos(134, 74, 54))) {
            if (n.getBlockEntity(q) instanceof CondensadorBE b) { c = b; break; }
        }
        assertNotNull(c, "no se montó el condensador");
        // Waits up to 200 ticks for building to finish and for the structure to report itself as
        // formed.
        for (int i = 0; i < 200 && (c.enConstruccion() || !c.isFormado()); i++) a.tick(1);
        assertTrue(c.isFormado());
        // The target is the highest nebula at the level's current time of day, so the test does
        // not depend on one fixed nebula.
        ObjetoProfundo o = ObjetoProfundo.nebulosaMasAlta(n.getTimeOfDay(1.0F));
        // The machine's menu is opened only when the player does not already have this condenser's
        // menu open, before the fix-target payload is sent.
        if (!(j.containerMenu instanceof MenuDeMaquina mm) || !mm.posicionMaquina().equals(c.getBlockPos())) {
            c.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        }
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(c.getBlockPos(), CondensadorBE.ACCION_FIJAR, o.ordinal()));
        j.closeContainer();
        assertEquals(o, c.objetivo());
        // La orden lo deja cargado de energía: apunta, llega a extraer y llena su depósito del gas de la nebulosa.
        for (int i = 0; i < 400 && c.estado() != EstadoCondensador.EXTRAYENDO; i++) a.tick(1);
        assertEquals(EstadoCondensador.EXTRAYENDO, c.estado());
        a.tick(20);
        assertEquals(CondensadorBE.PAUSA_NINGUNA, c.pausa());
        assertTrue(c.gas().getFluid().isSame(o.gas()), "gas: " + c.gas().getFluid());
        assertTrue(c.gas().getAmount() > 0);
        // Condensa por receta (celestech:condensador): 500 mB de gas de nebulosa dan polvo estelar.
        for (int i = 0; i < 1200 && c.inventario().getStackInSlot(CondensadorBE.SLOT_SALIDA).isEmpty(); i++) a.tick(1);
        assertTrue(c.inventario().getStackInSlot(CondensadorBE.SLOT_SALIDA).is(ModItems.POLVO_ESTELAR.get()));
    }

    // ---------------------------------------------------------------- ayudas

    private static void alimentar(MaquinaFluidosBE m, int ticks) {
        // The energy capability is fetched once, and the block's buffer is filled again before
        // every tick.
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, m.getBlockPos(), null);
        for (int i = 0; i < ticks; i++) {
            // 1000 FE per tick is meant to keep the machine from stalling for lack of energy; the
            // amount accepted is not checked.
            e.receiveEnergy(1000, false);
            a.tick(1);
        }
    }

    private static void assertGas(MaquinaFluidosBE m, int tanque, Fluid f, int mb) {
        // Checks both the fluid type and the exact amount in the tank at the given index.
        FluidStack s = m.tanques()[tanque].getFluid();
        assertTrue(s.is(f), "tanque " + tanque + ": " + s.getFluid());
        assertEquals(mb, s.getAmount());
    }

    private static MaquinaFluidosBE maquina(ItemLike bloque, int x, int z) {
        BlockPos p = colocar(bloque, x, z);
        // Some machines keep their block entity one block above the placed position, so the
        // position above is tried when the placed one is not a MaquinaFluidosBE.
        MaquinaFluidosBE m = n.getBlockEntity(p) instanceof MaquinaFluidosBE b ? b
                : assertInstanceOf(MaquinaFluidosBE.class, n.getBlockEntity(p.above()));
        // Waits up to 200 ticks for building to finish and then fails if it still has not.
        for (int i = 0; i < 200 && m.enConstruccion(); i++) a.tick(1);
        assertFalse(m.enConstruccion());
        return m;
    }

    private static BlockPos colocar(ItemLike cosa, int x, int z) {
        BlockPos suelo = new BlockPos(x, -61, z);
        j.teleportTo(x + 0.5, -60, z - 3.5);
        ItemStack pila = new ItemStack(cosa);
        j.setItemInHand(InteractionHand.MAIN_HAND, pila);
        // The click lands on the centre of the floor block's top face, the point a player would
        // hit when looking down at it.
        Vec3 punto = Vec3.atCenterOf(suelo).add(0, 0.5, 0);
        // Calls the server game mode's useItemOn directly with the item in the main hand, which
        // places the block as a real player click would.
        j.gameMode.useItemOn(j, n, pila, InteractionHand.MAIN_HAND, new BlockHitResult(punto, Direction.UP, suelo, false));
        BlockPos p = suelo.above();
        assertFalse(n.getBlockState(p).isAir(), "no se colocó " + cosa);
        return p;
    }
}
