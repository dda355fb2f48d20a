/*
 * Integration tests that drive a live server through one shared host started once per class,
 * covering four features. The tracking antenna is targeted at a meteor, scans it, and consumes a
 * telemetry cartridge to lock on, after which the impact opens a crater that counts as explored
 * once a player comes near. The structure loader charges a blueprint's materials and energy to add
 * one unit to the assembler's library, and the assembler spends and returns those units by placing
 * and picking up machines. The firmament's stars, remnants and discoveries are checked as they are
 * sent to clients, saved to disk and read back. The helpers reset the operator, place blocks,
 * click monitors, open an antenna and wait on conditions, and each test works at its own
 * coordinates so their structures never overlap.
 */
package com.velnevex.celestech.cielo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.ensamblador.Biblioteca;
import com.velnevex.celestech.ensamblador.BibliotecaMenu;
import com.velnevex.celestech.ensamblador.CargadorEstructurasBE;
import com.velnevex.celestech.ensamblador.CargadorEstructurasMenu;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.meteorito.AntenaRastreoMenu;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.AbrirBibliotecaPayload;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.red.AvisoErrorPayload;
import com.velnevex.celestech.red.ElegirEstructuraPayload;
import com.velnevex.celestech.red.EnsambladorPayload;
import com.velnevex.celestech.red.FirmamentoPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Antena de rastreo y cráter, cargador de estructuras, ensamblador y firmamento. */
class EspacioTest {

    static {
        // This block comes before the field A, and static initializers run in textual order, so
        // the property is already set when Anfitrion.arrancar runs.
        try {   // carpeta del mundo: el firmamento se guarda y se vuelve a leer de disco
            System.setProperty("anfitrion.dir", Files.createTempDirectory("espacio").toString());
        } catch (java.io.IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped, and a failure here stops the class from initializing and fails every test.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One server, world and operator serve every test, so any state a test leaves behind, such as
     * the meteor registry or the firmament, is seen by the tests that run after it.
     */
    private static final Anfitrion A = Anfitrion.arrancar();

    /** El operador en el suelo superplano (y=-61) en (x, z), mirando al sur, con las manos vacías. */
    private static ServerPlayer en(int x, int z) {
        ServerPlayer j = A.jugador();
        // Closing the menu and emptying the inventory keeps a previous test's open screen or
        // leftover items from reaching this one.
        j.closeContainer();
        j.getInventory().clearContent();
        // The block centre at y -60 stands the player on the superplane floor, and a yaw of 0
        // faces south.
        j.setPos(x + 0.5, -60, z + 0.5);
        j.setYRot(0);
        j.setXRot(0);
        return j;
    }

    /** El jugador pone el bloque {@code s} sobre {@code suelo}. */
    private static void colocar(ServerPlayer j, ItemStack s, BlockPos suelo) {
        // The stack is put in the hand as well as passed to useItemOn, so the placement uses the
        // held item just as a real click would.
        j.setItemInHand(InteractionHand.MAIN_HAND, s);
        // The hit lies at the centre of the top face with Direction.UP, so the new block goes at
        // suelo.above(), which is where the callers later look for its block entity.
        j.gameMode.useItemOn(j, j.serverLevel(), s, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(suelo).add(0, 0.5, 0), Direction.UP, suelo, false));
        // Emptying the hand afterwards keeps the next click from using whatever is left of the
        // stack.
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Clic con la mano vacía en el centro del monitor, desde 1,5 bloques delante de él. */
    private static void clic(ServerPlayer j, ControladorBE be) {
        Monitor m = be.monitor();
        BlockPos c = be.getBlockPos();
        Vec3 golpe = m.centroEnMundo(c, be.giroFrente());
        // The eye point is the monitor centre pushed 24 units out along its depth, which per the
        // helper's description is 1.5 blocks, so the units are sixteenths of a block.
        Vec3 ojos = new Monitor(m.x0(), m.x1(), m.y0(), m.y1(), m.z() - 24).centroEnMundo(c, be.giroFrente());
        // Subtracting the eye height puts the eyes, not the feet, at that point, so the player
        // faces the monitor's centre from straight in front.
        j.setPos(ojos.x, ojos.y - j.getEyeHeight(), ojos.z);
        // The hit targets the controller's position on its north face while using the player's
        // current main-hand item, so callers decide what is held.
        j.gameMode.useItemOn(j, j.serverLevel(), j.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(golpe, Direction.NORTH, c, false));
    }

    /** Los avisos de error que recibió el jugador. */
    private static String avisos(ServerPlayer j) {
        // Every error payload's text is collected in the order received; the result is used as an
        // assertion message so a failure shows what the server refused.
        return A.recibidos(j).stream().filter(AvisoErrorPayload.class::isInstance)
                .map(p -> ((AvisoErrorPayload) p).texto().getString()).toList().toString();
    }

    /** El último aviso de error que recibió el jugador. */
    private static String ultimoAviso(ServerPlayer j) {
        // The reduce keeps the last element, and with no error payload at all the result is an
        // empty string, which matches no expected message.
        return A.recibidos(j).stream().filter(AvisoErrorPayload.class::isInstance)
                .map(p -> ((AvisoErrorPayload) p).texto().getString()).reduce((a, b) -> b).orElse("");
    }

    /** La antena que el jugador pone sobre {@code suelo} (en el nivel en que está), montada y con su pantalla abierta. */
    private static AntenaRastreoBE antena(ServerPlayer j, BlockPos suelo) {
        // Stone is laid first so the antenna can be placed on any ground, including the Nether
        // floor later on.
        j.serverLevel().setBlockAndUpdate(suelo, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        colocar(j, new ItemStack(ModBloques.ANTENA_RASTREO.get()), suelo);
        // The block entity sits at suelo.above() because colocar clicks the top face of suelo.
        AntenaRastreoBE antena = (AntenaRastreoBE) j.serverLevel().getBlockEntity(suelo.above());
        A.tick(200);   // acaba la animación de montaje
        assertTrue(antena.isFormado());
        clic(j, antena);
        // If the menu does not open, the collected error texts become the failure message.
        assertTrue(j.containerMenu instanceof AntenaRastreoMenu, avisos(j));
        return antena;
    }

    private static boolean hasta(int max, BooleanSupplier cond) {
        // The condition is checked before each 10-tick step, so a condition already true costs no
        // ticks, and max 100 allows at most 100 ticks.
        for (int t = 0; t < max && !cond.getAsBoolean(); t += 10) A.tick(10);
        // The final check covers the ticks run by the last step of the loop.
        return cond.getAsBoolean();
    }

    @Test
    void laAntenaFijaElImpactoYElCraterSeExplora() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(20000, 20000);
        AntenaRastreoBE antena = antena(j, new BlockPos(20000, -61, 20003));
        j.getInventory().add(new ItemStack(ModItems.CARTUCHO_TELEMETRIA.get()));
        AntenaRastreoMenu menu = (AntenaRastreoMenu) j.containerMenu;
        // Starting at index 1 leaves index 0 alone and shift-clicks every other slot, which moves
        // the cartridge just added to the player's inventory into the antenna.
        for (int i = 1; i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        assertTrue(menu.tieneCartucho());

        A.ejecutar("/celestech meteorites start 10 77");
        GestorLluviaMeteoritos g = GestorLluviaMeteoritos.de(A.servidor());
        // El primer bólido que la antena (tier 1) puede fijar, cuando va alto en el cielo.
        TrayectoriaBolido b = g.calendario().stream().filter(x -> x.tipo().tierMinimo() <= 1).findFirst().orElseThrow();
        // Elevation takes the ticks elapsed since the shower began, so the game time is offset by
        // inicioTick before the 25 threshold is checked.
        assertTrue(hasta(20000, () -> b.elevacion(n.getGameTime() - g.inicioTick()) > 25));
        BlockPos p = antena.getBlockPos();
        // The meteor to aim at travels as the payload's integer value, here its id.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_OBJETIVO, b.id()));
        assertEquals(b.id(), antena.objetivo());
        assertTrue(hasta(3000, () -> antena.progreso(b.id()) >= 1f), "escaneo: " + antena.progreso(b.id()));

        RegistroMeteoritos registro = RegistroMeteoritos.de(A.servidor());
        // The count is taken first because the registry is server-wide and earlier tests may
        // already have recorded impacts, so only the increase of one is asserted.
        int antes = registro.lista().size();
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        assertEquals(antes + 1, registro.lista().size());
        // Triangulating uses up the cartridge in slot 0 and locks the meteor in the shower
        // manager.
        assertTrue(antena.inventario().getStackInSlot(0).isEmpty());
        assertTrue(g.estaFijado(b.id()));
        ImpactoRegistrado imp = registro.lista().get(0);
        assertEquals(b.tipo(), imp.tipo());
        assertTrue(imp.enVuelo());

        // Cae: se abre el cráter con el núcleo del tipo; quien se acerca lo da por explorado.
        assertTrue(hasta(1500, () -> !registro.lista().get(0).enVuelo()));
        BlockPos sitio = registro.lista().get(0).posicion();
        int nucleo = 0;
        // The box runs 3 blocks out on each horizontal side and from 6 below the impact point up
        // to its level, 7 by 7 by 7 blocks, where the type's core block is counted.
        for (BlockPos q : BlockPos.betweenClosed(sitio.offset(-3, -6, -3), sitio.offset(3, 0, 3)))
            if (n.getBlockState(q).is(b.tipo().bloqueNucleo())) nucleo++;
        assertTrue(nucleo > 0);
        assertFalse(registro.lista().get(0).explorado());
        j.closeContainer();
        // The player stands 10 blocks east and 2 above the impact point, and 20 ticks there are
        // enough to mark the crater explored.
        j.setPos(sitio.getX() + 10, sitio.getY() + 2, sitio.getZ());
        A.tick(20);
        assertTrue(registro.lista().get(0).explorado());
    }

    @Test
    void elCargadorCobraElPlanoYSumaUnaUnidadAlEnsamblador() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(22000, 20000);
        // The core is clicked onto the superplane floor at y -61, so its block entity is at y -60.
        colocar(j, new ItemStack(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()), new BlockPos(22000, -61, 20003));
        CargadorEstructurasBE cargador = (CargadorEstructurasBE) n.getBlockEntity(new BlockPos(22000, -60, 20003));
        A.tick(200);
        assertTrue(cargador.isFormado());
        clic(j, cargador);
        assertTrue(j.containerMenu instanceof CargadorEstructurasMenu, avisos(j));
        CargadorEstructurasMenu menu = (CargadorEstructurasMenu) j.containerMenu;
        BlockPos p = cargador.getBlockPos();
        // The plan is sent by its enum ordinal as the payload value.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, CargadorEstructurasBE.ACCION_PLANO, Plano.PANEL_SOLAR.ordinal()));
        assertEquals(Plano.PANEL_SOLAR, cargador.planoElegido());

        // El jugador mete el ensamblador y los materiales con shift-clic.
        j.getInventory().add(new ItemStack(ModItems.ENSAMBLADOR.get()));
        List<ItemStack> coste = cargador.coste();
        for (ItemStack s : coste) j.getInventory().add(s.copy());
        // Shift-clicks every slot from index 13 up, the slots now holding the player's assembler
        // and the plan's materials, into the loader.
        for (int i = 13; i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        assertEquals(CargadorEstructurasBE.OK, cargador.motivo());
        IEnergyStorage e = null;
        // Each face is tried in turn until one exposes an energy capability, and only the first
        // one found is kept.
        for (Direction d : Direction.values())
            if (e == null) e = n.getCapability(Capabilities.EnergyStorage.BLOCK, p, d);
        assertNotNull(e);
        // Offering Integer.MAX_VALUE with simulate false fills the storage with as much as it
        // accepts.
        e.receiveEnergy(Integer.MAX_VALUE, false);

        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, CargadorEstructurasBE.ACCION_FABRICAR, 0));
        // Two ticks beyond the job's full length leave room for the job to start and to finish.
        A.tick(cargador.ticksTotales() + 2);
        ItemStack ens = cargador.inventario().getStackInSlot(CargadorEstructurasBE.SLOT_ENSAMBLADOR);
        // The third argument is the tier, so this asserts one panel unit at tier 1 was added and
        // that it became the selected entry.
        assertEquals(1, Biblioteca.cantidad(ens, Plano.PANEL_SOLAR.id(), 1));
        assertEquals(Plano.PANEL_SOLAR.id(), Biblioteca.elegida(ens).plano());
        // Each material of the cost must now be at zero, showing the whole cost was charged.
        for (ItemStack s : coste) assertEquals(0, cargador.tengo(s), s.toString());
        assertFalse(cargador.trabajando());
    }

    @Test
    void elEnsambladorColocaLaMaquinaDeLaBibliotecaYLaRecoge() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(24000, 20000);
        ItemStack ens = EnsambladorItem.con(Plano.PANEL_SOLAR, 1);
        // The assembler starts with two units: one solar panel at tier 1 and one bench at tier 2.
        Biblioteca.agregar(ens, Plano.BANCO.id(), 2, 1);
        j.setItemInHand(InteractionHand.MAIN_HAND, ens);
        // One tick lets the chunks around the player load before anything is placed.
        A.tick(1);   // se cargan los chunks en torno al jugador

        NetworkRegistry.handleServerbound(j, new AbrirBibliotecaPayload());
        assertTrue(j.containerMenu instanceof BibliotecaMenu);
        // Choosing an entry the library holds closes the library menu.
        NetworkRegistry.handleServerbound(j, new ElegirEstructuraPayload(Plano.BANCO.id(), 2));
        assertFalse(j.containerMenu instanceof BibliotecaMenu);
        // The selection is checked on the stack now in the player's hand.
        ens = j.getMainHandItem();
        assertEquals(Plano.BANCO.id(), Biblioteca.elegida(ens).plano());

        BlockPos sitio = new BlockPos(24000, -60, 20008);
        // The facing travels as NORTH's 2D data value; false asks to place rather than pick up.
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio, Direction.NORTH.get2DDataValue(), false));
        ControladorBE be = (ControladorBE) n.getBlockEntity(sitio);
        assertNotNull(be, avisos(j));
        assertTrue(be.isFormado());
        // The machine is built at the tier of the chosen entry, 2, and the bench unit is spent, so
        // only the panel remains out of the two.
        assertEquals(2, be.getTier());
        assertEquals(0, Biblioteca.cantidad(j.getMainHandItem(), Plano.BANCO.id(), 2));
        assertEquals(1, Biblioteca.total(j.getMainHandItem()));

        A.tick(200);   // acaba la animación de montaje
        // true asks to pick up the machine at that position, which returns the bench unit to the
        // library.
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio, 0, true));
        assertEquals(1, Biblioteca.cantidad(j.getMainHandItem(), Plano.BANCO.id(), 2));
        A.tick(200);
        // After the teardown has run, the position holds no formed controller.
        assertFalse(n.getBlockEntity(sitio) instanceof ControladorBE c && c.isFormado());
    }

    @Test
    void elFirmamentoNaceSeDescubreSeDeshaceSeGuardaYSeEnvia() throws Exception {
        // One tick lets the firmament be set up and sent to the operator before it is checked.
        A.tick(1);
        Firmamento f = Firmamento.de(A.servidor());
        assertEquals(Firmamento.ESTRELLAS, f.estrellas().size());
        List<FirmamentoPayload> enviados = A.recibidos(A.jugador()).stream()
                .filter(FirmamentoPayload.class::isInstance).map(FirmamentoPayload.class::cast).toList();
        // The last firmament payload sent must carry the same star list as the server.
        assertEquals(f.estrellas(), enviados.get(enviados.size() - 1).estrellas());

        EstrellaCielo e = f.estrellas().get(0);
        f.descubrir(A.servidor(), e.tipo());
        // Undoing a discovered star removes it by id and appends a remnant with the same id at the
        // end of the list.
        f.deshacer(A.servidor(), e.id());
        assertNull(f.porId(e.id()));
        assertEquals(e.id(), f.remanentes().get(f.remanentes().size() - 1).id());
        en(0, 0);
        // The operator is moved first; the explosion command must answer with some text, and its
        // remnant, of type pulsar, goes at the end of the list.
        assertTrue(A.ejecutar("/celestech explosion pulsar").length() > 0);
        Remanente x = f.remanentes().get(f.remanentes().size() - 1);
        assertEquals(TipoAstro.porId("pulsar"), x.tipo());
        FirmamentoPayload ultimo = (FirmamentoPayload) A.recibidos(A.jugador()).stream()
                .filter(FirmamentoPayload.class::isInstance).reduce((a, b) -> b).orElseThrow();
        assertEquals(f.remanentes(), ultimo.remanentes());
        assertTrue(ultimo.descubiertos().contains(e.tipo()));

        // Se guarda en disco y, leído de nuevo, vuelve igual.
        DimensionDataStorage datos = A.nivel().getDataStorage();
        // Saving writes the firmament's file, which is then read back as compressed NBT with no
        // size limit.
        datos.save();
        CompoundTag raiz = NbtIo.readCompressed(datos.getDataFile("celestech_firmamento"), NbtAccounter.unlimitedHeap());
        // cargar is not public, so reflection opens it; invoking with a null target works because
        // it is static.
        Method cargar = Firmamento.class.getDeclaredMethod("cargar", CompoundTag.class, HolderLookup.Provider.class);
        cargar.setAccessible(true);
        // The saved root wraps the firmament's own tag under the "data" key.
        Firmamento leido = (Firmamento) cargar.invoke(null, raiz.getCompound("data"), A.servidor().registryAccess());
        assertEquals(f.estrellas(), leido.estrellas());
        assertEquals(f.remanentes(), leido.remanentes());
        assertTrue(leido.descubierto(e.tipo()));

        A.ejecutar("/celestech explosion clear");
        // Clearing explosions empties the remnants on the same live firmament.
        assertTrue(f.remanentes().isEmpty());
    }

    @Test
    void laAntenaRechazaSinLluviaSinObjetivoSinEscaneoSinCieloSinCartuchoPorTierYFueraDelOverworld() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(20000, 23000);
        AntenaRastreoBE antena = antena(j, new BlockPos(20000, -61, 23003));
        BlockPos p = antena.getBlockPos();
        A.ejecutar("/celestech meteorites stop");
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        // With the shower stopped, triangulating fails before anything else is checked.
        assertEquals("No shower", ultimoAviso(j));

        A.ejecutar("/celestech meteorites start 10 78");
        GestorLluviaMeteoritos g = GestorLluviaMeteoritos.de(A.servidor());
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        // With a shower but no target chosen, the refusal is about the missing target.
        assertEquals("No target", ultimoAviso(j));
        TrayectoriaBolido b = g.calendario().stream().filter(x -> x.tipo().tierMinimo() <= 1).findFirst().orElseThrow();
        TrayectoriaBolido alto = g.calendario().stream().filter(x -> x.tipo().tierMinimo() > 1).findFirst().orElseThrow();
        // Waits until the low-tier meteor is above 25 degrees and the higher-tier one is also in
        // orbit, so both can be aimed at later.
        assertTrue(hasta(20000, () -> b.elevacion(n.getGameTime() - g.inicioTick()) > 25
                && alto.enOrbita(n.getGameTime() - g.inicioTick())));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_OBJETIVO, b.id()));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        // Triangulating right after aiming fails because the scan has not reached 1.
        assertEquals("Scan incomplete", ultimoAviso(j));

        // Con un bloque encima no ve el cielo: el escaneo no avanza.
        n.setBlockAndUpdate(p.above(3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        A.tick(40);
        assertEquals(0f, antena.progreso(b.id()));
        assertEquals(AntenaRastreoBE.MOTIVO_SIN_CIELO, ((AntenaRastreoMenu) j.containerMenu).motivo());
        n.removeBlock(p.above(3), false);
        assertTrue(hasta(3000, () -> antena.progreso(b.id()) >= 1f));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        // No cartridge was inserted in this test, so a full scan still cannot lock, and the meteor
        // stays free.
        assertEquals("Missing cartridge", ultimoAviso(j));
        assertFalse(g.estaFijado(b.id()));

        // Un bólido de tier mayor que el de la antena (1) no se fija.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_OBJETIVO, alto.id()));
        // Progress is forced to 1 and a cartridge put straight into slot 0, so the tier check is
        // the only one left to fail.
        antena.forzarProgreso(alto.id(), 1f);
        antena.inventario().setStackInSlot(0, new ItemStack(ModItems.CARTUCHO_TELEMETRIA.get()));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        assertTrue(ultimoAviso(j).startsWith("Tier: "), ultimoAviso(j));
        // A refused lock leaves the cartridge in place.
        assertFalse(antena.inventario().getStackInSlot(0).isEmpty());

        // Fijado el primero, no se puede volver a apuntar.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_OBJETIVO, b.id()));
        // Aiming at the first meteor again, whose scan is still complete, lets the cartridge kept
        // above lock it.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_TRIANGULAR, 0));
        assertTrue(g.estaFijado(b.id()));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, AntenaRastreoBE.ACCION_OBJETIVO, b.id()));
        assertEquals("Already locked on", ultimoAviso(j));
        // Aiming at a locked meteor is refused and clears the target to -1.
        assertEquals(-1, antena.objetivo());

        // Fuera del Overworld no rastrea.
        ServerLevel nether = A.nivel(Level.NETHER);
        j.closeContainer();
        j.teleportTo(nether, 100.5, 65, 100.5, 0, 0);
        // The same helper builds a second antenna on the Nether floor at y 64.
        AntenaRastreoBE otra = antena(j, new BlockPos(100, 64, 103));
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(otra.getBlockPos(), AntenaRastreoBE.ACCION_OBJETIVO, alto.id()));
        assertEquals("Only Overworld", ultimoAviso(j));
        j.closeContainer();
        // The player is brought back to the Overworld origin so later tests start from there.
        j.teleportTo(n, 0.5, -60, 0.5, 0, 0);
    }

    @Test
    void elCargadorNoFabricaSinEnsambladorSinMaterialesSinEnergiaNiConLaBibliotecaLlena() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(22000, 23000);
        colocar(j, new ItemStack(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()), new BlockPos(22000, -61, 23003));
        CargadorEstructurasBE cargador = (CargadorEstructurasBE) n.getBlockEntity(new BlockPos(22000, -60, 23003));
        A.tick(200);
        clic(j, cargador);
        CargadorEstructurasMenu menu = (CargadorEstructurasMenu) j.containerMenu;
        BlockPos p = cargador.getBlockPos();
        AccionMaquinaPayload fabricar = new AccionMaquinaPayload(p, CargadorEstructurasBE.ACCION_FABRICAR, 0);

        NetworkRegistry.handleServerbound(j, fabricar);
        A.tick(5);
        // With no assembler in its slot, the order is refused at once and no job starts.
        assertEquals(CargadorEstructurasBE.SIN_ENSAMBLADOR, cargador.motivo());
        assertFalse(cargador.trabajando());
        j.getInventory().add(new ItemStack(ModItems.ENSAMBLADOR.get()));
        for (int i = 13; i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        NetworkRegistry.handleServerbound(j, fabricar);
        A.tick(5);
        assertEquals(CargadorEstructurasBE.FALTAN_MATERIALES, cargador.motivo());
        assertFalse(cargador.trabajando());

        // Con materiales y sin energía, la orden queda pero no avanza.
        for (ItemStack s : cargador.coste()) j.getInventory().add(s.copy());
        for (int i = 13; i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        NetworkRegistry.handleServerbound(j, fabricar);
        A.tick(20);
        // Without energy the order is kept but no tick of progress is made.
        assertEquals(0, cargador.progresoTicks());
        assertFalse(cargador.trabajando());
        // The north face is assumed here to expose the loader's energy storage, which is filled to
        // capacity.
        n.getCapability(Capabilities.EnergyStorage.BLOCK, p, Direction.NORTH).receiveEnergy(Integer.MAX_VALUE, false);
        A.tick(20);
        assertTrue(cargador.trabajando());
        // Sacar un material a media carga la cancela sin cobrar nada.
        menu.quickMoveStack(j, 0);
        A.tick(cargador.ticksTotales());
        assertFalse(cargador.trabajando());
        assertEquals(0, cargador.progresoTicks());
        // The cancelled job adds nothing, so the assembler's library is still empty.
        assertTrue(Biblioteca.vacia(cargador.inventario().getStackInSlot(CargadorEstructurasBE.SLOT_ENSAMBLADOR)));

        // Con la biblioteca llena de ese plano no hay sitio para otra unidad.
        ItemStack lleno = cargador.inventario().getStackInSlot(CargadorEstructurasBE.SLOT_ENSAMBLADOR).copy();
        // A copy of the assembler is filled to MAX_CANTIDAD for the chosen plan and tier, then put
        // back in its slot.
        Biblioteca.agregar(lleno, cargador.planoElegido().id(), cargador.tierElegido(), Biblioteca.MAX_CANTIDAD);
        cargador.inventario().setStackInSlot(CargadorEstructurasBE.SLOT_ENSAMBLADOR, lleno);
        // The material taken out earlier is shifted back in, so the full library is the only
        // reason left.
        for (int i = 13; i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        assertEquals(CargadorEstructurasBE.ENSAMBLADOR_LLENO, cargador.motivo());
    }

    @Test
    void elEnsambladorRechazaLoQueNoPuedeColocarNiRecoger() {
        ServerLevel n = A.nivel();
        ServerPlayer j = en(24000, 23000);
        // One tick loads the chunks around the player before the requests.
        A.tick(1);
        NetworkRegistry.handleServerbound(j, new AbrirBibliotecaPayload());
        // Without an assembler in hand, the library request opens no menu.
        assertFalse(j.containerMenu instanceof BibliotecaMenu);   // sin ensamblador en la mano

        ItemStack vacio = new ItemStack(ModItems.ENSAMBLADOR.get());
        j.setItemInHand(InteractionHand.MAIN_HAND, vacio);
        BlockPos sitio = new BlockPos(24000, -60, 23008);
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio, Direction.NORTH.get2DDataValue(), false));
        assertEquals("The assembler's library is empty", ultimoAviso(j));
        // Picking up at an empty spot is refused as nothing to pick up.
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio, 0, true));
        assertEquals("This machine cannot be picked up", ultimoAviso(j));

        j.setItemInHand(InteractionHand.MAIN_HAND, EnsambladorItem.con(Plano.PANEL_SOLAR, 1));
        // The assembler holds no bench unit, so the choice is ignored and the panel stays
        // selected.
        NetworkRegistry.handleServerbound(j, new ElegirEstructuraPayload(Plano.BANCO.id(), 2));   // no la tiene
        assertEquals(Plano.PANEL_SOLAR.id(), Biblioteca.elegida(j.getMainHandItem()).plano());
        // A site 40 blocks further south is refused as out of reach.
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio.offset(0, 0, 40), Direction.NORTH.get2DDataValue(), false));
        assertEquals("Too far away", ultimoAviso(j));
        n.setBlockAndUpdate(sitio, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio, Direction.NORTH.get2DDataValue(), false));
        assertTrue(ultimoAviso(j).endsWith("in the way"), ultimoAviso(j));
        assertFalse(n.getBlockEntity(sitio) instanceof ControladorBE);
        // A blocked placement builds nothing and spends no unit.
        assertEquals(1, Biblioteca.total(j.getMainHandItem()));

        // Una máquina sin plano no se recoge; con la biblioteca llena, tampoco una con plano.
        A.ejecutar("/celestech build crusher");
        A.tick(20);
        BlockPos triturador = null;
        // The crusher is built near the operator, so this box finds its controller by scanning for
        // a ControladorBE.
        for (BlockPos q : BlockPos.betweenClosed(new BlockPos(23990, -61, 23000), new BlockPos(24010, -56, 23012)))
            if (n.getBlockEntity(q) instanceof ControladorBE) triturador = q.immutable();
        assertNotNull(triturador);
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(triturador, 0, true));
        assertEquals("This machine is too small to pick up", ultimoAviso(j));

        n.removeBlock(sitio, false);
        // With the stone gone, a panel is placed 6 blocks east, spending the library's only unit.
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio.offset(6, 0, 0), Direction.NORTH.get2DDataValue(), false));
        A.tick(200);
        ItemStack lleno = j.getMainHandItem();
        // Filling the panel entry to MAX_CANTIDAD leaves no room, so picking the panel up is
        // refused and it stays formed.
        Biblioteca.agregar(lleno, Plano.PANEL_SOLAR.id(), 1, Biblioteca.MAX_CANTIDAD);
        NetworkRegistry.handleServerbound(j, new EnsambladorPayload(sitio.offset(6, 0, 0), 0, true));
        assertEquals("The assembler's library is full", ultimoAviso(j));
        assertTrue(((ControladorBE) n.getBlockEntity(sitio.offset(6, 0, 0))).isFormado());
    }

    @Test
    void elFirmamentoIgnoraLoDesconocido() {
        en(0, 3000);
        assertEquals("Unknown: warp", A.ejecutar("/celestech explosion warp"));
        Firmamento f = Firmamento.de(A.servidor());
        A.tick(1);
        int estrellas = f.estrellas().size(), restos = f.remanentes().size();
        // An id no star has changes neither the stars nor the remnants.
        f.deshacer(A.servidor(), -5);
        assertEquals(estrellas, f.estrellas().size());
        assertEquals(restos, f.remanentes().size());
        int tier = f.tierRadar();
        f.subirTierRadar(A.servidor(), tier);
        // Raising the radar to its current tier or to 0 leaves the tier where it was.
        f.subirTierRadar(A.servidor(), 0);
        assertEquals(tier, f.tierRadar());
    }
}
