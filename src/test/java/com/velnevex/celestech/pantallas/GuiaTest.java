package com.velnevex.celestech.pantallas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import anfitrion.ReceptorReportes;
import com.mojang.blaze3d.platform.InputConstants;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.guia.HolotabletaScreen;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.reporte.AppReporte;
import com.velnevex.celestech.cliente.suavizado.Suavizado;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.red.TelemetriaPayload;
import com.velnevex.celestech.registro.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.Test;

/**
 * The holotablet guide, given on first login, opens and each app draws; the bug report app refuses and
 * sends; the client tools (profiling switches, edge smoothing).
 */
class GuiaTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();

    /** A click at a point of the tablet's canvas (800 x 480), in GUI pixels, as the screen lays it out. */
    static void clic(double x, double y) {
        HolotabletaScreen s = assertInstanceOf(HolotabletaScreen.class, MC.screen);
        // The screen computes its layout when drawn, so a frame comes before the click.
        A.fotograma(); // the screen lays itself out when drawn
        // The 400 x 240 canvas fills 94% of the tighter window side, clamped to 0.5 to 12, and is
        // centred; in a 1000 x 600 window the scale is 2.35, so canvas x 400 lands at 30 + 200 *
        // 2.35 = 500.
        float escala = Mth.clamp(Math.min(s.width * 0.94f / 400, s.height * 0.94f / 240), 0.5f, 12f);
        s.mouseClicked((s.width - 400 * escala) / 2f + x / 2 * escala, (s.height - 240 * escala) / 2f + y / 2 * escala, 0);
        A.tick(1);
    }

    /** Draws frames, up to 5 s, until the report app reaches the given state. */
    static void esperar(AppReporte app, String estado, String nombre) throws Exception {
        // 100 waits of 50 ms make 5 s; a timeout does not fail here, the caller's next assertion
        // does.
        for (int i = 0; i < 100 && !app.estadoActual().startsWith(estado); i++) {
            Thread.sleep(50);
            // A frame is drawn and saved under the same name on every round of waiting.
            textos(nombre);
        }
    }

    static List<String> textos(String nombre) throws Exception {
        var g = A.fotograma(Files.createDirectories(Path.of("target", "guia")).resolve(nombre + ".png"));
        // A text containing "celestech." is an unresolved translation key, so the frame fails.
        assertTrue(g.textos().stream().noneMatch(t -> t.contains("celestech.")), nombre + " " + g.textos());
        return g.textos();
    }

    static String tr(String clave) { return Component.translatable("holotableta.celestech." + clave).getString(); }

    /** Opens the holotablet as the player does, on its home page. */
    static void abrir() {
        new ItemStack(ModItems.HOLOTABLETA.get()).use(MC.level, MC.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(HolotabletaScreen.class, MC.screen);
        // Canvas point 400, 467 goes to the home page.
        clic(400, 467);
    }

    @Test
    void laTabletaSeEntregaAlEntrarYCadaAppSeDibuja() throws Exception {
        // The tablet must already be in the inventory from the first login.
        assertTrue(A.jugador().getInventory().contains(s -> s.is(ModItems.HOLOTABLETA.get())));
        abrir();
        assertTrue(textos("inicio").contains(tr("titulo.inicio")));
        // Home icons: missions, wiki, blueprints, atlas / meteorites, telemetry, jam solver (its recipe chain), report.
        Object[][] apps = {
                {165, 132, "titulo.misiones", "First Light"}, {295, 132, "titulo.wiki", "Getting Started"},
                {425, 132, "titulo.planos", Plano.FORJA.nombre().getString()},
                {555, 132, "titulo.atlas", TipoAstro.ENANA_AMARILLA.nombre().getString()},
                {165, 250, "meteoritos.titulo", null}, {295, 250, "telemetria.titulo", null},
                {425, 250, "titulo.atasco", "Plasma Arc Furnace"}, {555, 250, "reporte.titulo", null}};
        for (Object[] app : apps) {
            // Each icon is clicked 40 units in from its listed corner.
            clic((int) app[0] + 40, (int) app[1] + 40);
            List<String> t = textos(String.valueOf(app[2]));
            assertTrue(t.contains(tr((String) app[2])), app[2] + " " + t);
            // A null fourth value means only the title is checked.
            if (app[3] != null) assertTrue(t.stream().anyMatch(s -> s.contains((String) app[3])), app[3] + " " + t);
            // Back to the home page before the next icon.
            clic(400, 467);
        }
        // The telemetry app asked the server for its list.
        assertTrue(A.recibidos(A.jugador()).stream().anyMatch(p -> p instanceof TelemetriaPayload));
    }

    @Test
    void elReporteSeNiegaSinTituloYSeEnviaConSuReferencia() throws Exception {
        try (ReceptorReportes receptor = new ReceptorReportes()) {
            // Points report sending at the local receiver for the length of this block.
            System.setProperty("celestech.reportes.url", receptor.url());
            abrir();
            clic(595, 290);
            AppReporte app = ((HolotabletaScreen) MC.screen).reporte();
            String r = "holotableta.celestech.reporte.";
            // With the title empty the send button refuses and the form says what is missing.
            assertTrue(textos("reporte_vacio").contains(Component.translatable(r + "falta.titulo").getString()));
            // yConsent is private; the consent box (+8) and the send button (+53) are placed
            // relative to it.
            var campo = AppReporte.class.getDeclaredField("yConsent");
            campo.setAccessible(true);
            int yConsent = campo.getInt(app);
            clic(690, yConsent + 53);
            // With no title the form stays editing and nothing is sent.
            assertTrue(app.estadoActual().startsWith("editando"), app.estadoActual());
            assertTrue(receptor.recibidos().isEmpty());

            // Title and what happened, typed; consent ticked; sent.
            clic(200, 105);
            // Typed into the field the previous click focused.
            for (char c : "Forge hums".toCharArray()) MC.screen.charTyped(c, 0);
            clic(200, 170);
            for (char c : "It never stops".toCharArray()) MC.screen.charTyped(c, 0);
            // With title and text filled, consent is the only thing reported missing.
            assertTrue(textos("reporte_lleno").contains(Component.translatable(r + "falta.consentimiento").getString()));
            clic(450, yConsent + 8);
            clic(690, yConsent + 53);
            esperar(app, "enviado", "reporte_enviando");
            assertEquals(1, receptor.recibidos().size());
            assertTrue(receptor.recibidos().get(0).contains("Forge hums"), receptor.recibidos().get(0));
            // The reference is whatever follows "enviado " in the app state.
            String ref = app.estadoActual().substring("enviado ".length());
            assertTrue(textos("reporte_enviado").contains(Component.translatable(r + "enviado.ref", ref).getString()));

            // Refused by the server: the long error title wraps, and Retry, drawn 160 below it, goes back to the form.
            System.setProperty("celestech.reportes.url", receptor.url().replace(ReceptorReportes.RUTA, "/otra"));
            // Sends right away, without clicking through the form.
            app.enviarYa();
            esperar(app, "error", "reporte_error");
            assertTrue(app.estadoActual().endsWith("error.servidor"), app.estadoActual());
            clic(400, 270);
            assertTrue(app.estadoActual().startsWith("editando"), app.estadoActual());
        }
    }

    @Test
    void unInterruptorDePerfilParaLasMaquinasYLaTeclaAlternaElSuavizado() {
        // The server-tick switch of the profiling tools holds the hangar still; back on, it moves again.
        ServerPlayer j = A.jugador();
        j.closeContainer();
        // Far from the builds of the other tests.
        j.teleportTo(80000.5, -60, 80000.5);
        A.ejecutar("/celestech build hangar");
        // 200 ticks let the hangar form.
        A.tick(200);
        HangarBE h = ComoJugador.cercano(A.nivel(), j.blockPosition(), HangarBE.class);
        // The switch is looked up by name; turning it on holds the machines' server tick.
        Ablacion.poner(Arrays.asList(Ablacion.NOMBRES).indexOf("tickServidor"), true);
        try {
            assertTrue(h.abrir());
            A.tick(300);
            // After 300 held ticks the hatch is still opening.
            assertEquals(HangarBE.Escotilla.ABRIENDO, h.escotilla());
        } finally {
            // Restored in finally so a failure leaves no switch on for the other tests, which
            // share the host.
            Ablacion.todoEncendido();
        }
        A.tick(2);
        assertEquals(HangarBE.Escotilla.ABIERTO, h.escotilla());

        // The smoothing key (unbound by default, bound by the player) turns edge smoothing off and on.
        boolean antes = ConfiguracionCliente.suavizadoActivo();
        // The key has no binding by default, so F8 is bound first.
        Suavizado.TECLA.setKey(InputConstants.getKey(GLFW.GLFW_KEY_F8, 0));
        KeyMapping.click(Suavizado.TECLA.getKey());
        A.tick(1);
        assertEquals(!antes, ConfiguracionCliente.suavizadoActivo());
        // A second press returns the setting to what the test found.
        KeyMapping.click(Suavizado.TECLA.getKey());
        A.tick(1);
        assertEquals(antes, ConfiguracionCliente.suavizadoActivo());
        // On, the pass runs at the end of the level's frame.
        A.fotograma();
    }
}
