/*
 * Integration tests for the star fabricator, the rocket shipyard and the data-driven rocket types.
 * Each machine test builds a multiblock with montar and powers it through its energy port with
 * cargar. It then opens the menu as the player and presses buttons with accion, which sends the
 * same AccionMaquinaPayload the screen would, and advances the world with A.tick. Assertions read
 * the inventories, counters and status reasons that result. Every test shares the static host A
 * and its single player, so each test clears or moves that player and builds at its own
 * coordinates so machines never overlap.
 */
package com.velnevex.celestech.espacio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.cohete.TipoCohete;
import com.velnevex.celestech.cohete.TiposCohete;
import com.velnevex.celestech.comando.ComandoAstillero;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.red.TiposCoheteRedPayload;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Fabricador estelar, astillero de cohetes (con {@code /celestech shipyard}) y tipos de cohete. */
class FabricacionTest {

    /**
     * Started once and shared by every test. It supplies the player, level and server, runs
     * commands and advances ticks, so world state persists from one test to the next.
     */
    private static final Anfitrion A = Anfitrion.arrancar();

    @Test
    void elFabricadorHaceElPlanoElegidoPasoAPasoAbortaYAtiendeTandas() {
        ServerPlayer j = A.jugador();
        // The shipyard is built 20 blocks away only to serve as the destination for the external
        // batch at the end of the test.
        AstilleroBE destino = (AstilleroBE) montar(new BlockPos(3000, -60, 3020), Plano.porId("astillero_cohetes"), 1);
        FabricadorBE f = (FabricadorBE) montar(new BlockPos(3000, -60, 3000), Plano.porId("fabricador"), 1);
        // Enough energy that the run never pauses for lack of power.
        cargar(f, 250_000);
        // Emptying the inventory first makes the counts exact: 64 copper, 64 redstone and 16
        // silicon.
        j.getInventory().clearContent();
        j.getInventory().add(new ItemStack(Items.COPPER_INGOT, 64));
        j.getInventory().add(new ItemStack(Items.REDSTONE, 64));
        j.getInventory().add(new ItemStack(ModItems.SILICIO.get(), 16));
        abrir(f);

        // The value sent is the plan's position in FabricadorBE.planos, which is also what
        // indicePlano searches.
        int basico = indicePlano(f, ModItems.CIRCUITO_BASICO.get());
        accion(f, FabricadorBE.ACCION_ELEGIR, basico);
        accion(f, FabricadorBE.ACCION_CANTIDAD, 8);
        // For a quantity of 8, the refill moves 16 copper and 8 silicon into the tray and leaves 8
        // silicon with the player. That is 2 copper and 1 silicon per batch, the same amounts as
        // the external batch below.
        accion(f, FabricadorBE.ACCION_RELLENAR, 0);
        assertEquals(16, enBandeja(f, Items.COPPER_INGOT));
        assertEquals(8, enBandeja(f, ModItems.SILICIO.get()));
        assertEquals(8, j.getInventory().countItem(ModItems.SILICIO.get()));
        accion(f, FabricadorBE.ACCION_MONTAR, 0);
        assertTrue(f.trabajando());
        // Pending equals the requested quantity before any batch finishes.
        assertEquals(8, f.pendientes());
        RecetaFabricador r = f.recetaEnCurso();
        // The machine runs exactly the step sequence its recipe produces for secuencia(true).
        assertEquals(r.secuencia(true), f.secuencia());

        // Los pasos del guion corren uno tras otro hasta entregar dos tandas.
        Set<PasoFabricador> vistos = new LinkedHashSet<>();
        // Capped at 3000 ticks so a stalled machine fails the test instead of hanging it. The step
        // is sampled only while working, because paso() indexes the current sequence.
        for (int i = 0; i < 3000 && f.hechos() < 2; i++) {
            if (f.trabajando()) vistos.add(f.secuencia().get(f.paso()));
            A.tick(1);
        }
        assertEquals(2, f.hechos());
        // LinkedHashSet equality ignores order, so this checks only that every step of the
        // sequence was reached at least once.
        assertEquals(new LinkedHashSet<>(r.secuencia(true)), vistos);
        // 2 finished batches × 2 circuits each = 4.
        assertEquals(4, enSalidas(f, ModItems.CIRCUITO_BASICO.get()));
        assertTrue(f.trabajando());
        assertEquals(6, f.pendientes());

        // Abortar devuelve a la bandeja lo de la tercera y corta la orden.
        accion(f, FabricadorBE.ACCION_ABORTAR, 0);
        assertFalse(f.trabajando());
        assertEquals(0, f.pendientes());
        // Worked numbers: 16 − 2 batches × 2 = 12 copper, and 8 − 2 × 1 = 6 silicon. The inputs
        // already taken by the third batch came back.
        assertEquals(12, enBandeja(f, Items.COPPER_INGOT));
        assertEquals(6, enBandeja(f, ModItems.SILICIO.get()));
        // Waiting 40 ticks checks that an aborted order does not restart by itself.
        A.tick(40);
        assertFalse(f.trabajando());

        // Una tanda de otra máquina (como la manda AE2): la bandeja tiene que estar vacía, y el
        // resultado va al destino (aquí, las entradas del astillero de al lado).
        List<ItemStack> tanda = List.of(new ItemStack(Items.COPPER_INGOT, 2), new ItemStack(Items.REDSTONE, 2),
                new ItemStack(ModItems.SILICIO.get()));
        ItemStack pedida = new ItemStack(ModItems.CIRCUITO_BASICO.get(), 2);
        // Rejected because the tray still holds what remained after the abort.
        assertFalse(f.recibirTanda(tanda, pedida, destino.getBlockPos(), Direction.UP));
        // Shift-clicks each of the first BANDEJA menu slots, treated as the tray, back into the
        // player's inventory.
        for (int s = 0; s < FabricadorBE.BANDEJA; s++) j.containerMenu.quickMoveStack(j, s);
        assertTrue(f.bandeja().stream().allMatch(ItemStack::isEmpty));
        // An empty tray is not enough: a batch without the redstone and silicon is still refused.
        assertFalse(f.recibirTanda(List.of(new ItemStack(Items.COPPER_INGOT, 2)), pedida, destino.getBlockPos(), Direction.UP));
        // The complete batch is accepted and will deliver to the shipyard's position, through
        // Direction.UP.
        assertTrue(f.recibirTanda(tanda, pedida, destino.getBlockPos(), Direction.UP));
        assertTrue(f.trabajando());
        // While a batch is running, no other batch is accepted.
        assertFalse(f.aceptaTanda());
        for (int i = 0; i < 1000 && f.trabajando(); i++) A.tick(1);
        assertFalse(f.trabajando());
        // The two circuits land in the shipyard's inputs, while the fabricator's own outputs stay
        // at the 4 from before.
        assertEquals(2, cuenta(destino.entradas(), ModItems.CIRCUITO_BASICO.get()));
        assertEquals(4, enSalidas(f, ModItems.CIRCUITO_BASICO.get()));
    }

    @Test
    void rechazosDelFabricador() {
        ServerPlayer j = A.jugador();
        // A tier 1 casing with no energy loaded, which the pause check below relies on.
        FabricadorBE f = (FabricadorBE) montar(new BlockPos(3100, -60, 3000), Plano.porId("fabricador"), 1);
        abrir(f);
        // Sin plano ni bandeja no hay nada que montar.
        assertEquals("fabricador.celestech.error.sin_plano", clave(f));
        // Un plano de tier 3 en una carcasa de tier 1.
        accion(f, FabricadorBE.ACCION_ELEGIR, indicePlano(f, ModItems.CIRCUITO_CUANTICO.get()));
        // The tier error is reported before any missing-material check for the quantum plan.
        assertEquals("fabricador.celestech.error.tier", clave(f));
        // El plano básico sin materiales.
        accion(f, FabricadorBE.ACCION_ELEGIR, indicePlano(f, ModItems.CIRCUITO_BASICO.get()));
        assertEquals("fabricador.celestech.error.faltan", clave(f));
        // Slots 0 to 2 get exactly one batch's worth of materials, as in the external batch of the
        // previous test.
        f.inventario().setStackInSlot(0, new ItemStack(Items.COPPER_INGOT, 2));
        f.inventario().setStackInSlot(1, new ItemStack(Items.REDSTONE, 2));
        f.inventario().setStackInSlot(2, new ItemStack(ModItems.SILICIO.get()));
        // Salidas llenas de otra cosa.
        for (int s = FabricadorBE.SLOT_SALIDA; s < FabricadorBE.RANURAS; s++)
            f.inventario().setStackInSlot(s, new ItemStack(Items.COAL, 64));
        // Every output slot full of coal leaves no room for the circuit.
        assertEquals("fabricador.celestech.error.salida_llena", clave(f));
        for (int s = FabricadorBE.SLOT_SALIDA; s < FabricadorBE.RANURAS; s++) f.inventario().setStackInSlot(s, ItemStack.EMPTY);
        // A null reason means the fabricator is ready to start.
        assertNull(f.porQueNo());
        // Sin energía arranca pero el reloj queda en pausa; con energía sigue.
        accion(f, FabricadorBE.ACCION_MONTAR, 0);
        assertTrue(f.trabajando());
        A.tick(30);
        // With no energy the clock is paused and the step index stays at 0.
        assertTrue(f.pausado());
        assertEquals(0, f.paso());
        cargar(f, 100_000);
        A.tick(60);
        assertFalse(f.pausado());
        // Once powered, the same order resumes and moves past the first step.
        assertTrue(f.paso() > 0);
        j.closeContainer();
    }

    @Test
    void elAstilleroFabricaLaParteCancelaConDevolucionYLaGruaLaEntrega() {
        ServerPlayer j = A.jugador();
        j.getInventory().clearContent();
        // The player is placed at an unused spot with a fixed facing before the build command runs
        // from it.
        j.teleportTo(4000.5, -60, 4000.5);
        j.setYRot(0);
        // With no shipyard anywhere, finish answers with the "ninguno" message.
        assertEquals(texto("comando.celestech.astillero.ninguno"), A.ejecutar("/celestech shipyard finish"));
        A.ejecutar("/celestech build rocket_shipyard");
        // Finds the shipyard nearest to the player's command source.
        AstilleroBE a = ComandoAstillero.masCercano(j.createCommandSourceStack());
        assertNotNull(a);
        assertTrue(a.isFormado());
        // Once a shipyard exists but is idle, finish answers with "nada" instead.
        assertEquals(texto("comando.celestech.astillero.nada"), A.ejecutar("/celestech shipyard finish"));
        j.getInventory().add(new ItemStack(ModItems.PLACA_ACERO.get(), 16));
        j.getInventory().add(new ItemStack(ModItems.PLACA_TITANIO.get(), 8));
        j.getInventory().add(new ItemStack(ModItems.BOBINA_COBRE.get(), 8));
        // El oxígeno líquido de la propulsión entra por el puerto de fluidos, como de una tubería.
        IFluidHandler cubas = A.nivel().getCapability(Capabilities.FluidHandler.BLOCK, a.getBlockPos(), null);
        // fill returns the amount it accepted, so 2000 means the whole charge went into the tank.
        assertEquals(2000, cubas.fill(new FluidStack(ModFluidos.OXIGENO_LIQUIDO.fuente().get(), 2000), IFluidHandler.FluidAction.EXECUTE));
        abrir(a);

        accion(a, AstilleroBE.ACCION_COHETE, TiposCohete.todos().indexOf(TiposCohete.get(ParteCoheteItem.MINERO)));
        accion(a, AstilleroBE.ACCION_PARTE, ParteCoheteItem.PARTES_MINERO.indexOf("propulsion"));
        accion(a, AstilleroBE.ACCION_CANTIDAD, 2);
        accion(a, AstilleroBE.ACCION_RELLENAR, 0);
        // A refill for 2 pieces takes all 16 steel plates from the player.
        assertEquals(0, j.getInventory().countItem(ModItems.PLACA_ACERO.get()));
        // With those inputs and the oxygen in the tank, the start reason is LISTA.
        assertEquals(AstilleroBE.Motivo.LISTA, a.motivoDeInicio());

        // Cancelar devuelve a las entradas lo que la pieza en curso consumió.
        accion(a, AstilleroBE.ACCION_FABRICAR, 0);
        assertTrue(a.fabricando());
        // Starting consumes the first piece at once: 16 − 8 = 8 steel left, and the tank drops
        // from 2000 to 1000.
        assertEquals(8, cuenta(a.entradas(), ModItems.PLACA_ACERO.get()));
        assertEquals(1000, a.tanque(0).getFluidAmount());
        A.tick(20);
        assertTrue(a.progresoTicks() > 0);
        accion(a, AstilleroBE.ACCION_CANCELAR, 0);
        assertFalse(a.fabricando());
        assertEquals(0, a.pendientes());
        // After the cancel the full stock is back, including the 2000 mB in the tank.
        assertEquals(16, cuenta(a.entradas(), ModItems.PLACA_ACERO.get()));
        assertEquals(8, cuenta(a.entradas(), ModItems.PLACA_TITANIO.get()));
        assertEquals(8, cuenta(a.entradas(), ModItems.BOBINA_COBRE.get()));
        assertEquals(2000, a.tanque(0).getFluidAmount());

        // Dos piezas: el comando salta el progreso, la grúa se lleva cada una y cae en la salida.
        accion(a, AstilleroBE.ACCION_FABRICAR, 0);
        assertEquals(2, a.pendientes());
        // Jumping to 50% sets the progress to exactly half of totalTicks.
        assertEquals(texto("comando.celestech.astillero.progreso", 50), A.ejecutar("/celestech shipyard progress 50"));
        assertEquals(a.totalTicks() / 2, a.progresoTicks());
        for (int pieza = 1; pieza <= 2; pieza++) {
            assertEquals(texto("comando.celestech.astillero.terminar", 100), A.ejecutar("/celestech shipyard finish"));
            // Two ticks let the finished piece pass to the crane delivery.
            A.tick(2);
            assertTrue(a.entregando());
            A.tick(a.ticksDeEntrega() / 2);
            // Halfway through the delivery ticks the crane phase is near 0.5, and the piece has
            // not been stored yet.
            assertTrue(a.faseEntrega(0) > 0.4f && a.faseEntrega(0) < 0.6f);
            assertEquals(pieza - 1, a.partesGuardadas());
            // The extra 2 ticks give margin for the delivery to complete and the count to rise.
            A.tick(a.ticksDeEntrega() / 2 + 2);
            assertEquals(pieza, a.partesGuardadas());
        }
        assertFalse(a.fabricando());
        assertEquals(0, a.pendientes());
        ItemStack parte = a.inventario().getStackInSlot(AstilleroBE.SLOT_SALIDA);
        assertEquals(0, ParteCoheteItem.indiceMinero(parte));
        // Two pieces used all 16 steel and the entire 2000 mB of oxygen.
        assertEquals(0, cuenta(a.entradas(), ModItems.PLACA_ACERO.get()));
        assertTrue(a.tanque(0).isEmpty());
        j.closeContainer();
    }

    @Test
    void enLaPropulsionLaMordazaSueltaTambienElMotorCentral() {
        // El motor central va sobre el eje y encaja sin brazo; la mordaza lo suelta igual y, tras
        // el último motor, el guion acaba con ella abierta.
        GuionFabricacion g = GuionFabricacion.de(ParteCoheteItem.PARTES_MINERO.indexOf("propulsion"), 60);
        // Evaluates the clamp track at the script's final time. It must equal the rest position
        // within 1e-9.
        assertEquals(GuionFabricacion.MORDAZA_REPOSO, g.mordaza.en(g.duracion), 1e-9);
    }

    @Test
    void rechazosDelAstillero() {
        ServerPlayer j = A.jugador();
        // A tier 1 shipyard with no energy and empty inputs.
        AstilleroBE a = (AstilleroBE) montar(new BlockPos(5000, -60, 5000), Plano.porId("astillero_cohetes"), 1);
        abrir(a);
        accion(a, AstilleroBE.ACCION_PARTE, ParteCoheteItem.PARTES_MINERO.indexOf("avionica"));
        accion(a, AstilleroBE.ACCION_FABRICAR, 0);
        assertFalse(a.fabricando());
        // The empty shipyard refuses to start and reports FALTAN_MATERIALES.
        assertEquals(AstilleroBE.Motivo.FALTAN_MATERIALES, a.motivoDeInicio());
        a.inventario().setStackInSlot(0, new ItemStack(ModItems.CIRCUITO_BASICO.get(), 4));
        a.inventario().setStackInSlot(1, new ItemStack(ModItems.BOBINA_COBRE.get(), 6));
        a.inventario().setStackInSlot(2, new ItemStack(ModItems.LENTE_MOISSANITA.get()));
        a.inventario().setStackInSlot(3, new ItemStack(ModItems.PLACA_ACERO.get(), 8));
        a.inventario().setStackInSlot(4, new ItemStack(ModItems.PLACA_TITANIO.get(), 4));
        // La propulsión tiene sus piezas pero le falta el oxígeno líquido en las cubas.
        accion(a, AstilleroBE.ACCION_PARTE, ParteCoheteItem.PARTES_MINERO.indexOf("propulsion"));
        // Propulsion still lacks its liquid oxygen even with these pieces, so only the avionics
        // part becomes ready.
        assertEquals(AstilleroBE.Motivo.FALTAN_MATERIALES, a.motivoDeInicio());
        accion(a, AstilleroBE.ACCION_PARTE, ParteCoheteItem.PARTES_MINERO.indexOf("avionica"));
        assertEquals(AstilleroBE.Motivo.LISTA, a.motivoDeInicio());
        // Salidas llenas.
        for (int s = AstilleroBE.SLOT_SALIDA; s < AstilleroBE.RANURAS; s++)
            a.inventario().setStackInSlot(s, new ItemStack(Items.COAL, 64));
        // Full output slots take precedence over the materials now being ready.
        assertEquals(AstilleroBE.Motivo.SALIDA_LLENA, a.motivoDeInicio());
        for (int s = AstilleroBE.SLOT_SALIDA; s < AstilleroBE.RANURAS; s++) a.inventario().setStackInSlot(s, ItemStack.EMPTY);
        // Sin energía arranca y se para con SIN_ENERGIA; el comando no salta lo que no fabrica.
        accion(a, AstilleroBE.ACCION_FABRICAR, 0);
        assertTrue(a.fabricando());
        A.tick(3);
        // The order starts, but after 3 unpowered ticks its reason is SIN_ENERGIA and progress
        // stays at 0.
        assertEquals(AstilleroBE.Motivo.SIN_ENERGIA, a.motivo());
        assertEquals(0, a.progresoTicks());
        cargar(a, 10_000);
        A.tick(3);
        // 10,000 FE is enough for the reason to switch to FABRICANDO within 3 ticks.
        assertEquals(AstilleroBE.Motivo.FABRICANDO, a.motivo());
        j.closeContainer();
    }

    @Test
    void losTiposDeCoheteSeLeenDeLosDatosYLleganAlCliente() {
        TipoCohete minero = TiposCohete.get(ParteCoheteItem.MINERO);
        assertNotNull(minero);
        assertEquals(1, minero.tier());
        // Part ids are compared in order, so the data file must list them in the same sequence as
        // PARTES_MINERO.
        assertEquals(ParteCoheteItem.PARTES_MINERO, minero.partes().stream().map(TipoCohete.Parte::id).toList());
        // Un jugador que entra recibe la lista tal como la codifica la red.
        ServerPlayer otro = new ServerPlayer(A.servidor(), A.nivel(), "Recien");
        new ServerGamePacketListenerImpl(A.servidor(), otro);
        // Placing the new player in the player list is what triggers the join-time sync checked
        // below.
        A.servidor().getPlayerList().placeNewPlayer(otro);
        List<TiposCoheteRedPayload> llegados = new ArrayList<>();
        // Only rocket-type payloads are kept from everything the new player received.
        for (var p : A.recibidos(otro)) if (p instanceof TiposCoheteRedPayload t) llegados.add(t);
        // The list arrives exactly once, and the type objects read back match the server's list.
        assertEquals(1, llegados.size());
        assertEquals(TiposCohete.todos(), llegados.get(0).tipos());
    }

    @Test
    void unTipoDeCoheteNoValidoNoSeCargaYLosDemasSi() {
        // data/celestech/tipo_cohete/tier_nueve.json de las pruebas pide tier 9 (de 1 a 5): se salta.
        assertNull(TiposCohete.get(ResourceLocation.fromNamespaceAndPath("celestech", "tier_nueve")));
        // One bad file does not stop the valid types from loading.
        assertNotNull(TiposCohete.get(ParteCoheteItem.MINERO));
    }

    // ── Ayudas ──────────────────────────────────────────────────────────────────────────────────

    /** Monta la máquina con su forma, con el jugador delante, y espera a que acabe de montarse. */
    private static ControladorBE montar(BlockPos pos, Plano plano, int tier) {
        // The player stands 2.5 blocks toward negative Z from the controller.
        A.jugador().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        ControladorBE be = ComandoConstruir.montar(A.nivel(), pos, Direction.NORTH, plano, tier);
        // Waits up to 200 ticks, until the structure is formed and no longer under construction.
        for (int i = 0; i < 200 && (be.enConstruccion() || !be.isFormado()); i++) A.tick(1);
        assertTrue(be.isFormado() && !be.enConstruccion());
        return be;
    }

    /** Energía por el puerto, como la daría un cable. */
    private static void cargar(ControladorBE be, int fe) {
        IEnergyStorage e = A.nivel().getCapability(Capabilities.EnergyStorage.BLOCK, be.getBlockPos(), null);
        // receiveEnergy may accept less than offered, so the accepted amount is subtracted and
        // offered again. It gives up after 100 tries if the port stops taking energy.
        for (int i = 0; i < 100 && fe > 0; i++) fe -= e.receiveEnergy(fe, false);
    }

    /** Uso con la mano vacía: abre el menú de la máquina. */
    private static void abrir(ControladorBE be) {
        ServerPlayer j = A.jugador();
        ItemStack mano = j.getMainHandItem();
        // The held item is cleared for the use and restored afterwards, so the player's hand is
        // unchanged.
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        be.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        j.setItemInHand(InteractionHand.MAIN_HAND, mano);
        // Opening succeeded only if the open container is no longer the player's own inventory.
        assertTrue(j.containerMenu != j.inventoryMenu, "sin menú");
    }

    /** Lo que manda la pantalla al pulsar un botón. */
    private static void accion(ControladorBE be, int accion, int valor) {
        // Dispatches the payload as if it came from the player's client, so the server-side
        // handler runs.
        NetworkRegistry.handleServerbound(A.jugador(), new AccionMaquinaPayload(be.getBlockPos(), accion, valor));
    }

    private static String texto(String clave, Object... args) {
        // Both the expected and the actual strings are resolved with getString, so comparisons do
        // not depend on the translations.
        return net.minecraft.network.chat.Component.translatable(clave, args).getString();
    }

    private static int indicePlano(FabricadorBE f, Item salida) {
        List<RecipeHolder<RecetaFabricador>> planos = FabricadorBE.planos(f.getLevel());
        // Returns the first plan whose output is the item. The index depends on the order of the
        // recipe list.
        for (int i = 0; i < planos.size(); i++) if (planos.get(i).value().salida().is(salida)) return i;
        throw new AssertionError("sin plano de " + salida);
    }

    private static String clave(FabricadorBE f) {
        var c = f.porQueNo();
        // Returns the translation key of the reason, or null when the machine is ready.
        return c == null ? null : ((net.minecraft.network.chat.contents.TranslatableContents) c.getContents()).getKey();
    }

    private static int enBandeja(FabricadorBE f, Item item) {
        return cuenta(f.bandeja(), item);
    }

    private static int enSalidas(FabricadorBE f, Item item) {
        int n = 0;
        // Sums only matching stacks across output slots SLOT_SALIDA to RANURAS − 1.
        for (int s = FabricadorBE.SLOT_SALIDA; s < FabricadorBE.RANURAS; s++)
            if (f.inventario().getStackInSlot(s).is(item)) n += f.inventario().getStackInSlot(s).getCount();
        return n;
    }

    private static int cuenta(List<ItemStack> pilas, Item item) {
        // Adds up the counts of every stack of the item. It returns 0 if the list is empty or the
        // item is absent.
        return pilas.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
