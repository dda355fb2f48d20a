/*
 * Opens every registered menu of the mod on a host started with a client, and checks that each
 * opening shows the right screen. Each opening builds a machine by command, places a block, uses
 * an item, or sends the same payload a screen button sends. It then renders a frame and checks the
 * frame's text against the machine's state. The shared counter x gives each opening a fresh site.
 * The helpers chain in order: sitio moves the player, construida or colocada builds and opens, and
 * muestraSuMaquina reads the frame. Two further tests click buttons found by their rendered label,
 * and force the implant table screen's phase and mouse through its test hooks.
 */
package com.velnevex.celestech.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.cliente.comun.CeldaEnergia;
import com.velnevex.celestech.cliente.mesa.MesaImplantesScreen;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.red.AbrirBibliotecaPayload;
import com.velnevex.celestech.red.AbrirMejorasPayload;
import com.velnevex.celestech.red.VisorAccionPayload;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Cada menú de la mod abre en el cliente su pantalla registrada, que se dibuja con los datos de su máquina; sus botones la cambian. */
class PantallasTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * Static initializers run in textual order, so the block above sets the client property before
     * the host starts here.
     */
    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Shared mutable site coordinate: sitio advances it, and colocada and the junction_sorter
     * opening read it afterwards, so they must call sitio first.
     */
    static int x = 30000;

    /** El operador en el suelo superplano (y=-61) en un sitio nuevo, mirando al sur, con las manos vacías. */
    static ServerPlayer sitio() {
        // Steps of 64 blocks keep each new site clear of the machines already built at earlier
        // ones.
        x += 64;
        return ComoJugador.sitio(A.jugador(), x, 30000);
    }

    /** El jugador usa la pila sobre la cara d del bloque en pos (en el aire: coloca el bloque allí). */
    static void usar(ItemStack pila, BlockPos pos, Direction d) {
        ComoJugador.usar(A.jugador(), pila, pos, d);
    }

    /** El controlador más cercano al jugador. */
    static ControladorBE controlador() {
        return ComoJugador.cercano(A.nivel(), A.jugador().blockPosition(), ControladorBE.class);
    }

    /** La máquina que el comando monta delante del jugador, terminada y abierta. */
    static ControladorBE construida(String nombre) {
        // The player moves before the command so the machine is built in front of the player at
        // the new site.
        sitio();
        A.ejecutar("/celestech build " + nombre);
        ControladorBE c = controlador();
        // Waits the same 200 ticks that colocada gives the assembly animation before opening.
        A.tick(200);
        abrir(c);
        return c;
    }

    /** Desde delante de su controlador, como el clic en su holograma. */
    static void abrir(ControladorBE c) {
        ServerPlayer j = A.jugador();
        BlockPos p = c.getBlockPos();
        // Centres the player on the block's x, 2.5 blocks toward negative z, at the controller's
        // height, then calls the hologram use directly instead of aiming a click.
        j.teleportTo(p.getX() + 0.5, p.getY() + 0.0, p.getZ() - 2.5);
        c.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
    }

    /** Un bloque colocado por el jugador delante de él y usado con la mano vacía. */
    static void colocada(ItemLike bloque) {
        sitio();
        // The floor block is three blocks south of the player, who faces south; the placed block
        // ends up at pos, just above it.
        BlockPos suelo = new BlockPos(x, -61, 30003), pos = suelo.above();
        usar(new ItemStack(bloque), suelo, Direction.UP);
        A.tick(11);
        // A placed block that became a controller is assembled and opened like a built one; any
        // other block is opened by an empty-hand use on its north face.
        if (A.nivel().getBlockEntity(pos) instanceof ControladorBE c) {
            A.tick(200);   // la animación de montaje
            abrir(c);
        } else {
            usar(ItemStack.EMPTY, pos, Direction.NORTH);
        }
    }

    /**
     * Lo que la pantalla debe mostrar de su máquina: la energía que el servidor le acaba de poner (en % o en FE), y en
     * las pantallas que no la muestran, un dato de su estado.
     */
    static Map<String, String> DATOS = Map.ofEntries(Map.entry("launch_platform", "No rocket assembled"),
            Map.entry("structure_loader", "Walls: 11"), Map.entry("implant_table", "MK I"), Map.entry("surgery_chair", "MK I"),
            Map.entry("security_console", "Network: OPERADOR"), Map.entry("neural_visor", "0 / 25,000 FE"),
            Map.entry("chip_bank", "Shards: 0"), Map.entry("assembler_library", "Counter: 0"), Map.entry("junction_sorter", "Joined: 3"),
            Map.entry("upgrades", "0 / 3"), Map.entry("tier", "Missing: 12"), Map.entry("foundry", "Tier 2"), Map.entry("tank", "Tier 1"),
            Map.entry("tracking_antenna", "Tier 1"));

    /**
     * Takes one of two paths. A name missing from DATOS, whose open machine menu has an
     * AlmacenEnergia, gets a known charge, and a fresh frame must show that charge. Any other name
     * must have its DATOS entry in the text of the frame already taken.
     */
    static boolean muestraSuMaquina(String nombre, List<String> antes) {
        ServerPlayer j = A.jugador();
        if (!DATOS.containsKey(nombre) && j.containerMenu instanceof MenuDeMaquina m
                && A.nivel().getBlockEntity(m.posicionMaquina()) instanceof ControladorBE c && c.energia() instanceof AlmacenEnergia e) {
            // Empties the store and refills it to 37% of its maximum, so the expected value does
            // not depend on what the machine held; with a maximum of 10,000 it holds 3,700.
            e.consumir(e.getEnergyStored());
            e.producir(e.getMaxEnergyStored() * 37 / 100);
            // Gives the new charge two ticks to reach the screen before the frame is taken.
            A.tick(2);
            // Reads the charge back instead of assuming 37%, in case the machine used or made
            // energy during those ticks.
            int fe = e.getEnergyStored();
            String pct = Math.round(100f * fe / e.getMaxEnergyStored()) + "%";
            // Accepts any of three formats, because screens show energy as a percentage, in
            // compact FE, or as a full grouped count.
            return A.fotograma().textos().stream().anyMatch(t -> t.equals(pct) || t.contains(CeldaEnergia.compacto(fe) + " FE")
                    || t.contains(String.format("%,d", fe)));
        }
        return antes.stream().anyMatch(t -> t.contains(DATOS.getOrDefault(nombre, "?")));
    }

    @Test
    void cadaMenuAbreSuPantallaQueSeDibujaConLosDatosDeSuMaquina() throws Exception {
        // One PNG per opening is written under target/pantallas, named after its key.
        Path dir = Files.createDirectories(Path.of("target", "pantallas"));
        // Insertion order keeps the openings running in the listed order, so each one's site
        // follows from the previous x.
        Map<String, Runnable> aperturas = new LinkedHashMap<>();
        for (String n : List.of("solar_panel", "forge", "radar", "cannon", "dwarf_reactor", "energy_bank", "fabricator",
                "foundry", "hangar", "condenser", "supernova_chamber", "collapser", "collector", "compactor",
                "surgery_chair", "launch_platform", "rocket_shipyard", "crusher"))
            aperturas.put(n, () -> construida(n));
        // Lo que mandan los botones Upgrades y Tier de la pantalla.
        aperturas.put("upgrades", () -> PacketDistributor.sendToServer(
                new AbrirMejorasPayload(construida("solar_panel").getBlockPos(), AbrirMejorasPayload.MEJORAS)));
        // Upgrades and Tier differ only in the mode constant sent with a fresh solar panel's
        // position.
        aperturas.put("tier", () -> PacketDistributor.sendToServer(
                new AbrirMejorasPayload(construida("solar_panel").getBlockPos(), AbrirMejorasPayload.TIER)));
        aperturas.put("structure_loader", () -> colocada(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()));
        aperturas.put("thermoelectric_generator", () -> colocada(ModBloques.GENERADOR_TERMO.get()));
        aperturas.put("implant_table", () -> colocada(ModBloques.MESA_IMPLANTES.get()));
        aperturas.put("security_console", () -> colocada(ModBloques.CONSOLA_SEGURIDAD.get()));
        aperturas.put("gas_centrifuge", () -> colocada(ModBloques.CENTRIFUGADORA.get()));
        aperturas.put("water_pump", () -> colocada(ModBloques.BOMBA_AGUA.get()));
        aperturas.put("tracking_antenna", () -> colocada(ModBloques.ANTENA_RASTREO.get()));
        aperturas.put("charger", () -> colocada(ModBloques.CARGADOR.get()));
        // Only the first tank variant is opened, and DATOS expects it to show Tier 1.
        aperturas.put("tank", () -> colocada(ModBloques.TANQUES_LIQUIDOS.get(0).get()));
        aperturas.put("neural_visor", () -> {
            // The goggles must be worn before the visor's open action is sent.
            sitio().setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GAFAS_ESTELARES.get()));
            PacketDistributor.sendToServer(new VisorAccionPayload(VisorAccionPayload.ABRIR, 0));
        });
        aperturas.put("chip_bank", () -> {
            // The chip bank opens through an item use in the air, driven on the server's game
            // mode.
            ServerPlayer j = sitio();
            ItemStack s = new ItemStack(ModItems.BANCO_CHIPS.get());
            j.setItemInHand(InteractionHand.MAIN_HAND, s);
            j.gameMode.useItem(j, A.nivel(), s, InteractionHand.MAIN_HAND);
        });
        aperturas.put("assembler_library", () -> {
            // The library payload carries no data, so the assembler must already be in the main
            // hand.
            sitio().setItemInHand(InteractionHand.MAIN_HAND, EnsambladorItem.con(Plano.PANEL_SOLAR, 1));
            PacketDistributor.sendToServer(new AbrirBibliotecaPayload());
        });
        aperturas.put("junction_sorter", () -> {
            sitio();
            // y=-58 is in the air, three above the floor. Tubes go east and west of the junction
            // and north of it, giving the three joins that DATOS expects as Joined: 3.
            BlockPos k = new BlockPos(x, -58, 30003), nudo = k.offset(2, 0, 0);
            for (BlockPos p : List.of(k.offset(1, 0, 0), nudo, k.offset(3, 0, 0), nudo.north()))
                usar(new ItemStack(ModBloques.TUBO_HIERRO.get()), p, Direction.UP);
            // Applies the sorter item to the junction tube, then an empty-hand use opens it.
            usar(new ItemStack(ModItems.CLASIFICADOR.get()), nudo, Direction.UP);
            usar(ItemStack.EMPTY, nudo, Direction.UP);
        });

        // Collects failures instead of asserting at once, so one run reports every broken screen.
        List<String> fallos = new ArrayList<>();
        List<MenuType<?>> vistos = new ArrayList<>();
        for (var e : aperturas.entrySet()) {
            String n = e.getKey();
            e.getValue().run();
            // Forty ticks let any kind of opening reach the client screen.
            A.tick(40);
            // The containerId comparison rejects a screen left open from the previous opening.
            if (!(MC.screen instanceof AbstractContainerScreen<?> s) || s.getMenu().containerId != A.jugador().containerMenu.containerId) {
                fallos.add(n + ": no screen");
                continue;
            }
            vistos.add(s.getMenu().getType());
            if (n.equals("forge")) {   // el arranque del CelesOS empieza en el primer fotograma y dura 380 ms de reloj
                // This first frame starts the boot sequence; the sleep then outlasts its 380 ms.
                A.fotograma();
                Thread.sleep(400);
            }
            List<String> textos = A.fotograma(dir.resolve(n + ".png")).textos();
            if (!muestraSuMaquina(n, textos)) fallos.add(n + ": " + textos);
            // Flags dotted lowercase text such as celestech.tier, which looks like an untranslated
            // key; any text with spaces or capitals never matches.
            textos.stream().filter(t -> t.matches("[a-z_]+(\\.[a-z0-9_]+)+")).forEach(t -> fallos.add(n + " key: " + t));
        }
        assertEquals(List.of(), fallos);
        List<String> faltan = new ArrayList<>();
        // Coverage check: any menu registered in ModMenus but never opened above fails, reported
        // by its id path.
        ModMenus.MENUS.getEntries().forEach(m -> { if (!vistos.contains(m.get())) faltan.add(m.getId().getPath()); });
        assertEquals(List.of(), faltan);
    }

    /** Pulsa con el ratón el botón de la pantalla que dibuja ese texto. */
    static void pulsar(String texto) {
        Screen s = MC.screen;
        // Renders each child into a throwaway GuiGraphics with the mouse at 0,0 and keeps the
        // first whose text starts with the label. A child that is not an AbstractWidget makes the
        // cast throw, and a label no widget draws makes orElseThrow throw.
        AbstractWidget w = (AbstractWidget) s.children().stream().filter(c -> {
            GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource());
            ((AbstractWidget) c).render(g, 0, 0, 0);
            return g.textos().stream().anyMatch(t -> t.startsWith(texto));
        }).findFirst().orElseThrow();
        double cx = w.getX() + w.getWidth() / 2.0, cy = w.getY() + w.getHeight() / 2.0;
        // PantallaFina widgets sit in scaled coordinates, so their centre is mapped to the screen
        // as offset plus coordinate times scale; an offset of 40, a scale of 2 and a centre of 10
        // give 60.
        if (s instanceof PantallaFina<?> p) {
            cx = p.desplazamientoX() + cx * p.escalaActual();
            cy = p.desplazamientoY() + cy * p.escalaActual();
        }
        // Sends a press and a release of button 0, the left button, at the widget's centre.
        s.mouseClicked(cx, cy, 0);
        s.mouseReleased(cx, cy, 0);
    }

    @Test
    void losBotonesMandanSuAccionYLaMaquinaCambia() {
        // El + del astillero sube la cantidad del encargo.
        AstilleroBE astillero = (AstilleroBE) construida("rocket_shipyard");
        A.tick(2);
        int antes = astillero.cantidad();
        // Matching uses startsWith, so the first button whose label begins with + is pressed.
        pulsar("+");
        assertEquals(antes + 1, astillero.cantidad());

        // El botón de defensa del hangar la cambia.
        HangarBE hangar = (HangarBE) construida("hangar");
        A.tick(2);
        boolean defensa = hangar.defensa();
        pulsar("Defence");
        assertEquals(!defensa, hangar.defensa());
    }

    @Test
    void enLaFabricacionLaRanuraVaciaDiceElMaterialQueFalta() {
        // La primera ranura de material cae donde en la fase A está una celda del catálogo.
        colocada(ModBloques.MESA_IMPLANTES.get());
        A.tick(40);
        // Forces phase 1 and mouse position 0 through the screen's test hooks before the frame.
        MesaImplantesScreen.faseParaPruebas(1);
        MesaImplantesScreen.ratonParaPruebas(0);
        List<String> textos = A.fotograma().textos();
        // Resets the forced mouse to -1 so later frames are not hovered at position 0.
        MesaImplantesScreen.ratonParaPruebas(-1);
        assertTrue(textos.stream().anyMatch(t -> t.startsWith("You need: ")), textos.toString());
    }
}
