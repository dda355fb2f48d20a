/*
 * Runs the host with a client and checks the CelesOS desktop on machine screens. The host and the
 * game instance are static and shared by all tests, and each new machine moves x 64 blocks further
 * along. Helpers open a machine either with the build command or by placing a block, click at OS
 * desktop coordinates, and render frames to PNG files under target/os. Tests check the drawn texts
 * for untranslated keys and read the server-side OS state to confirm which app is active. The last
 * test scrolls over a proxy widget outside the scaled frame and checks the coordinates it
 * receives.
 */
package com.velnevex.celestech.pantallas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.solar.PanelSolarScreen;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.solar.PanelSolarBE;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** CelesOS on the machine screens: boot, dock and cards, settings, security, power switch, production apps. */
class CelesOsTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * The static block above comes first in the source, so the client property is set before this
     * host starts.
     */
    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();
    static int x = 50000;

    static ServerPlayer sitio() {
        // Each call moves 64 blocks along x, so a new machine does not land on an earlier one.
        x += 64;
        return ComoJugador.sitio(A.jugador(), x, 50000);
    }

    static void usar(ItemStack pila, BlockPos pos, Direction d) {
        ComoJugador.usar(A.jugador(), pila, pos, d);
    }

    /** The machine the build command puts in front of the player, formed, loaded and opened. */
    static BlockEntity construida(String nombre) {
        ServerPlayer j = sitio();
        A.ejecutar("/celestech build " + nombre);
        // The build command places the machine near the player, so the nearest controller to the
        // player's block is taken as the one just built.
        ControladorBE c = ComoJugador.cercano(A.nivel(), j.blockPosition(), ControladorBE.class);
        A.tick(200);
        // The player is put 2.5 blocks north of the controller, in front of its north side, before
        // it is used from the hologram.
        j.teleportTo(c.getBlockPos().getX() + 0.5, c.getBlockPos().getY(), c.getBlockPos().getZ() - 2.5);
        c.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        A.tick(1);
        return c;
    }

    /** A block the player places in front of him and opens with an empty hand. */
    static BlockEntity colocada(ItemLike bloque) {
        sitio();
        // The block is placed on the top face of the floor at y -61, so it ends up at pos, one
        // block higher.
        BlockPos suelo = new BlockPos(x, -61, 50003), pos = suelo.above();
        usar(new ItemStack(bloque), suelo, Direction.UP);
        A.tick(11);
        // A placed multiblock controller needs the build wait and is opened through the hologram
        // with an empty hand; other blocks are opened by an empty-hand use of their north face.
        if (A.nivel().getBlockEntity(pos) instanceof ControladorBE c) {
            A.tick(200);
            A.jugador().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            c.usarDesdeHolograma(A.jugador(), InteractionHand.MAIN_HAND);
        } else usar(ItemStack.EMPTY, pos, Direction.NORTH);
        A.tick(1);
        return A.nivel().getBlockEntity(pos);
    }

    /** A click at a point of the OS desktop (600 x 512 units, twice the screen's own pixels), in GUI pixels. */
    static void clic(double xOs, double yOs) throws InterruptedException {
        PantallaFina<?> s = assertInstanceOf(PantallaFina.class, MC.screen);
        // OS units are halved, scaled and offset; for example (140, 286) becomes (70, 143) times
        // escalaActual() plus the frame's offset.
        s.mouseClicked(s.desplazamientoX() + xOs / 2 * s.escalaActual(), s.desplazamientoY() + yOs / 2 * s.escalaActual(), 0);
        // 60 ms is longer than the 50 ms limit, so the next click's app change is not dropped; the
        // tick then carries the action to the server.
        Thread.sleep(60); // the desktop reports at most one app change every 50 ms
        A.tick(1);
    }

    static EstadoOs os(BlockEntity be) {
        try {
            // estadoOs is looked up by reflection because the helpers return a plain BlockEntity;
            // a missing method becomes an AssertionError.
            return (EstadoOs) be.getClass().getMethod("estadoOs").invoke(be);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> textos(String nombre) throws Exception {
        // The frame is saved as a PNG named after the step, and the texts drawn in it are
        // returned.
        GuiGraphics g = A.fotograma(Files.createDirectories(Path.of("target", "os")).resolve(nombre + ".png"));
        // A text containing "celestech." is a translation key that was drawn untranslated.
        assertTrue(g.textos().stream().noneMatch(t -> t.contains("celestech.")), nombre + " " + g.textos());
        return g.textos();
    }

    @Test
    void elEscritorioArrancaAbreAppsYCambiaAjustesCandadoEInterruptor() throws Exception {
        // Midday and clear weather let the solar panel run, so its reason is expected to be
        // MOTIVO_NINGUNO later on.
        A.nivel().setDayTime(6000);
        A.nivel().setWeatherParameters(6000, 0, false, false);
        PanelSolarBE p = (PanelSolarBE) construida("solar_panel");
        ServerPlayer j = A.jugador();
        p.ponerPropietario(j.getUUID(), j.getScoreboardName());
        // The first frame boots the desktop and tells the server (action 100, app 0); the boot is over in 380 ms.
        assertInstanceOf(PanelSolarScreen.class, MC.screen);
        String arranque = Component.translatable("gui.celestech.os.booting").getString();
        assertTrue(textos("arranque").contains(arranque));
        A.tick(1);
        assertTrue(p.estadoOs().osIniciado);
        assertEquals(EstadoOs.APP_ESCRITORIO, p.estadoOs().appActivaId);
        // 400 ms is past the 380 ms boot, so the booting text is expected to be gone.
        Thread.sleep(400);
        assertFalse(textos("escritorio").contains(arranque));

        // A desktop card opens the settings app (fourth card), the dock's first icon the production app.
        clic(28 + 57, 154 + 40);
        assertEquals(EstadoOs.APP_AJUSTES, p.estadoOs().appActivaId);
        // Dock icons sit at x = 126 + 32 * i + 14 on y 286: i = 0 gives 140 (production), i = 3
        // gives 236 (settings), and i = 4 gives 268 (security).
        clic(126 + 14, 286);
        assertEquals(EstadoOs.APP_PRODUCCION, p.estadoOs().appActivaId);
        textos("produccion");
        assertEquals(PanelSolarBE.MOTIVO_NINGUNO, p.motivo());

        // The power switch of the status plate stops the machine, and starts it again.
        clic(555, 214);
        assertTrue(p.estadoOs().apagada);
        // Two ticks let the stop reason follow the switch before it is read.
        A.tick(2);
        assertEquals(PanelSolarBE.MOTIVO_APAGADO, p.motivo());
        assertTrue(p.parada());
        clic(555, 214);
        assertFalse(p.estadoOs().apagada);
        A.tick(2);
        assertFalse(p.parada());

        // Settings (dock 4): redstone mode "with redstone" stops it without a signal; mute.
        clic(126 + 3 * 32 + 14, 286);
        assertEquals(EstadoOs.APP_AJUSTES, p.estadoOs().appActivaId);
        // Settings rows sit at y = 92 + 36 * row + 14: row 1 (142) holds the redstone mode, row 2
        // (178) the volume at x 400, and row 0 (106) switches the machine back on.
        clic(150, 92 + 36 + 14);
        assertEquals(EstadoOs.REDSTONE_ALTA, p.estadoOs().modoRedstone);
        assertTrue(p.parada());
        clic(400, 92 + 2 * 36 + 14);
        assertEquals(2, p.estadoOs().volumen);
        // Volume level 2 is expected to give a scale of 0, so the machine is silent.
        assertEquals(0f, p.estadoOs().escalaVolumen());
        clic(150, 92 + 14);
        assertFalse(p.parada());

        // Security (dock 5): the owner locks the machine.
        clic(126 + 4 * 32 + 14, 286);
        assertEquals(EstadoOs.APP_SEGURIDAD, p.estadoOs().appActivaId);
        clic(168, 215);
        assertTrue(p.bloqueada());
        assertTrue(textos("seguridad").stream().anyMatch(t -> t.contains(j.getScoreboardName())));
    }

    @Test
    void cadaAppDeProduccionDibujaSuMaquina() throws Exception {
        // The map keeps insertion order and each supplier builds its machine only when its turn
        // comes, so machines are built one at a time as the loop runs.
        Map<String, Supplier<BlockEntity>> maquinas = new LinkedHashMap<>();
        for (String n : List.of("solar_panel", "forge", "radar", "cannon", "dwarf_reactor", "energy_bank", "fabricator", "foundry",
                "condenser", "supernova_chamber", "collapser", "collector", "compactor", "arc_furnace", "crusher", "compressor", "electrolyzer"))
            maquinas.put(n, () -> construida(n));
        maquinas.put("thermoelectric_generator", () -> colocada(ModBloques.GENERADOR_TERMO.get()));
        maquinas.put("gas_centrifuge", () -> colocada(ModBloques.CENTRIFUGADORA.get()));
        maquinas.put("cryogenizer", () -> colocada(ModBloques.CRIOGENIZADOR.get()));
        maquinas.put("water_pump", () -> colocada(ModBloques.BOMBA_AGUA.get()));
        maquinas.put("tracking_antenna", () -> colocada(ModBloques.ANTENA_RASTREO.get()));
        maquinas.put("tank", () -> colocada(ModBloques.TANQUES_LIQUIDOS.get(0).get()));
        // Failures are collected rather than thrown, so a single run reports every machine that
        // fails.
        List<String> fallos = new ArrayList<>();
        for (var e : maquinas.entrySet()) {
            try {
                BlockEntity be = e.getValue().get();
                // A machine that opens no OS screen is recorded and skipped, since the clicks
                // below need one.
                if (!(MC.screen instanceof PantallaFina<?>)) { fallos.add(e.getKey() + ": no screen " + MC.screen); continue; }
                textos(e.getKey() + "_arranque");
                Thread.sleep(400);
                List<String> escritorio = textos(e.getKey() + "_escritorio");
                clic(126 + 14, 286);
                A.tick(5);
                if (os(be).appActivaId != EstadoOs.APP_PRODUCCION) fallos.add(e.getKey() + ": app " + os(be).appActivaId);
                List<String> t = textos(e.getKey());
                String nombre = be.getBlockState().getBlock().getName().getString();
                // The block's translated name must appear in the drawn text, ignoring case.
                if (t.stream().noneMatch(s -> s.equalsIgnoreCase(nombre))) fallos.add(e.getKey() + ": no " + nombre + " in " + t);
                // Texts identical to the desktop's mean the production app drew nothing of its
                // own.
                if (t.equals(escritorio)) fallos.add(e.getKey() + ": the production app drew the desktop " + t);
            } catch (Exception | AssertionError ex) {
                ex.printStackTrace();
                fallos.add(e.getKey() + ": " + ex);
            }
        }
        assertEquals(List.of(), fallos);
    }

    @Test
    void laRuedaSobreUnWidgetAjenoLeLlegaConElCursorReal() {
        construida("solar_panel");
        PantallaFina<?> s = assertInstanceOf(PantallaFina.class, MC.screen);
        A.fotograma();
        // Another mod's button in the bottom right corner of the window, outside the scaled frame.
        List<String> ruedas = new ArrayList<>();
        // The foreign widget's area is the 8-pixel square at the window's bottom-right corner.
        double bx = s.width - 8, by = s.height - 8;
        InvocationHandler h = (o, m, a) -> switch (m.getName()) {
            case "isMouseOver" -> (double) a[0] >= bx && (double) a[1] >= by;
            // List.add returns true, so the proxy reports the scroll as handled and logs the
            // coordinates it was given.
            case "mouseScrolled" -> ruedas.add(a[0] + "," + a[1]);
            case "isFocused" -> false;
            // Default interface methods run their own code; any other method gets null.
            default -> m.isDefault() ? InvocationHandler.invokeDefault(o, m, a) : null;
        };
        Object ajeno = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Renderable.class, GuiEventListener.class}, h);
        s.renderables.add((Renderable) ajeno);
        s.children().add((GuiEventListener) ajeno);
        // The scroll must be handled and reach the widget once, with the window coordinates
        // unchanged rather than converted to the scaled frame.
        assertTrue(s.mouseScrolled(bx + 4, by + 4, 0, 1));
        assertEquals(List.of((bx + 4) + "," + (by + 4)), ruedas);
    }
}
