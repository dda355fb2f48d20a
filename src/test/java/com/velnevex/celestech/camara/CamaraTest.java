package com.velnevex.celestech.camara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.cliente.camara.VistaMaquina;
import com.velnevex.celestech.cliente.canon.CanonScreen;
import com.velnevex.celestech.cliente.canon.OpticaCanon;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.cliente.cinematica.RelojCine;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.red.AvisoErrorPayload;
import com.velnevex.celestech.red.CamaraPayload;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Machine camera view (from the stellar cannon's screen) and cinema clock (cliente/cinematica). */
class CamaraTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * The static block above runs before this initialiser, so the host starts in client mode.
     */
    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Each cannon is built 96 blocks further along x, on ground no earlier test has used.
     */
    static int x = 70000;
    /** Stars already on a cannon's tablet: each cannon gets its own, so one's shot cannot undo another's target. */
    static final java.util.Set<Integer> usadas = new java.util.HashSet<>();

    @Test
    void desdeLaPantallaDelCanonSeEntraSeApuntaSeFijaYSeSale() throws Exception {
        ServerPlayer j = A.jugador();
        CanonBE c = canon();
        // The screen: its shot app (second in the dock) shows the live camera; a click on it enters the view.
        assertInstanceOf(CanonScreen.class, MC.screen);
        // Desktop units: the first dock icon starts at 126 and the second at 158, and each click
        // lands 14 units inside the icon.
        clic(158 + 14, 286);
        // A frame is drawn so the app is laid out before the click into it.
        A.fotograma();
        clic(137, 200);
        assertTrue(VistaMaquina.activa());
        assertNull(MC.screen);
        assertSame(j.inventoryMenu, j.containerMenu);
        assertInstanceOf(Marker.class, MC.getCameraEntity());
        assertTrue(c.camara().esOperador(j.getUUID()));

        // Aim as the mouse does (the player's turn becomes the order) until the lock is held and sent.
        CanonBE cc = (CanonBE) MC.level.getBlockEntity(c.getBlockPos());
        float yaw = MC.player.getYRot(), pitch = MC.player.getXRot();
        boolean movida = false;
        // The loop is capped at 1200 rounds of at least 40 ms, so it runs about 48 s at most.
        for (int i = 0; i < 1200 && c.estado() != EstadoCanon.CARGANDO; i++) {
            if (cc.sigueLaOrden() && i % 4 == 0) {
                float[] obj = cc.angulosObjetivo(1);
                // The yaw step scales with the cosine of the elevation: at 60° it is halved (cos
                // 60° = 0.5). The 0.12 floor keeps some turn near the zenith, where the cosine
                // approaches 0.
                float alto = Math.max(0.12f, Mth.cos(cc.visual.punteria.elevacion * Mth.DEG_TO_RAD));
                // wrapDegrees keeps the difference in [-180, 180), so the player turns the short
                // way round.
                MC.player.setYRot(yaw - Mth.wrapDegrees(obj[0] - cc.camara().giro) * alto);
                MC.player.setXRot(pitch - (obj[1] - cc.camara().elevacion));
            }
            A.fotograma();
            A.tick(1);
            // This proves the tube really moved while aiming, rather than locking straight away.
            movida |= c.estado() == EstadoCanon.APUNTANDO && c.camara().elevacion > 5;
            // Real time passes between rounds so the client's eased motion can advance.
            Thread.sleep(40);
        }
        assertTrue(movida);
        assertEquals(EstadoCanon.CARGANDO, c.estado());
        // The order and the server's tube point at the star.
        Vec3 estrella = c.direccionEstrella(c.objetivo(), 1);
        // Both vectors are unit vectors, so a dot product above cos(tolerance) means they are
        // within that angle of each other.
        double tolerancia = Math.cos(Math.toRadians(CanonBE.TOLERANCIA_FIJAR));
        assertTrue(c.direccionTubo(c.camara().giro, c.camara().elevacion).dot(estrella) > tolerancia);
        assertTrue(c.direccionTubo(c.punteriaServidor().giro, c.punteriaServidor().elevacion).dot(estrella) > tolerancia);
        // The view is the lens at the tube's mouth, looking along the tube.
        Camera vista = MC.gameRenderer.getMainCamera();
        assertTrue(vista.getPosition().distanceTo(VistaMaquina.optica().posicion()) < 0.5);
        Vec3 tubo = VistaMaquina.optica().direccion();
        assertTrue(new Vec3(vista.getLookVector()).dot(tubo) > 0.99, vista.getLookVector() + " " + tubo);

        // Esc: the pause menu does not open, the view ends and the camera is the player's again.
        MC.setScreen(new PauseScreen(true));
        assertNull(MC.screen);
        assertFalse(VistaMaquina.activa());
        assertSame(MC.player, MC.getCameraEntity());
        A.fotograma();
        // A frame must be drawn before the camera takes the player's eye position again.
        assertTrue(vista.getPosition().distanceTo(MC.player.getEyePosition()) < 0.1);
        // A tick lets the server see that the view was left.
        A.tick(1);
        assertFalse(c.camara().ocupada());
    }

    @Test
    void rechazosDeLaCamara() throws Exception {
        ServerPlayer j = A.jugador();
        CanonBE c = canon();
        j.closeContainer();
        BlockPos p = c.getBlockPos();
        // Not deployed yet: locking is refused with its reason.
        A.recibidos(j).clear();
        NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.ENTRAR, 0, 0));
        // Entering works before deployment. Only locking is refused.
        assertTrue(c.camara().esOperador(j.getUUID()));
        NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.FIJAR, 0, 0));
        assertTrue(aviso(j, "mensaje.celestech.camara.no_desplegado"));
        // Deployed and aiming by hand: an order far from the star does not lock.
        for (int i = 0; i < 200 && c.estado() != EstadoCanon.APUNTANDO; i++) A.tick(1);
        assertEquals(EstadoCanon.APUNTANDO, c.estado());
        float[] obj = c.angulosObjetivo(1);
        for (int i = 0; i < 200; i++) {
            // The order is re-sent every 20 ticks, 40° of yaw away from the star.
            if (i % 20 == 0) NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.ORDEN, obj[0] + 40, obj[1]));
            A.tick(1);
        }
        A.recibidos(j).clear();
        NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.FIJAR, 0, 0));
        assertTrue(aviso(j, "mensaje.celestech.camara.fuera"));
        assertEquals(EstadoCanon.APUNTANDO, c.estado());
        // Out of contact for 60 ticks the operator is let go; from 12 blocks away the camera cannot be taken.
        A.tick(70);
        assertFalse(c.camara().ocupada());
        // 20 blocks away is beyond the 12-block reach.
        j.teleportTo(p.getX() + 20.5, p.getY(), p.getZ() + 0.5);
        NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.ENTRAR, 0, 0));
        assertFalse(c.camara().ocupada());
        // This is the same spot in front of the controller that canon() uses.
        j.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() - 2.5);
        A.tick(1);
        NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.ENTRAR, 0, 0));
        assertTrue(c.camara().esOperador(j.getUUID()));
        NetworkRegistry.handleServerbound(j, new CamaraPayload(p, CamaraPayload.SALIR, 0, 0));
        assertFalse(c.camara().ocupada());
    }

    @Test
    void elRelojDeCineMarcaElTiempoDeLaVistaYElRodajeLaSostiene() throws Exception {
        ServerPlayer j = A.jugador();
        CanonBE c = canon();
        j.closeContainer();
        A.tick(1);
        CanonBE cc = (CanonBE) MC.level.getBlockEntity(c.getBlockPos());
        // The view is built on the client copy, as the screen would build it.
        VistaMaquina.entrar(new OpticaCanon(cc));
        A.tick(1);
        try {
            // With the cinema clock the view's time stands still between frames, whatever the real clock does,
            // and moves one 1/20 s step per frame: the zoom eases by exactly one step (7/s x 0.05 s).
            RelojCine.activar(20);
            A.fotograma();
            A.fotograma();
            // Target 1 eases from zoom 1 to 2^0.35, about 1.274 (0.35 = 7 x 0.05) in one step.
            VistaMaquina.zoomParaPruebas(1);
            for (int i = 0; i < 3; i++) {
                Thread.sleep(60);
                A.fotograma();
            }
            // The real sleeps have passed, but the frozen clock has left the zoom at 1.
            assertEquals(1f, VistaMaquina.zoom());
            RelojCine.avanzar();
            A.fotograma();
            assertEquals(Math.pow(2, 0.35), VistaMaquina.zoom(), 1e-4);
            RelojCine.desactivar();
            Thread.sleep(60);
            A.fotograma();
            // Back on the real clock, 60 ms of real time carries the zoom past the one-step value.
            assertTrue(VistaMaquina.zoom() > Math.pow(2, 0.35) + 0.01);

            // While recording, walking off and losing the seat do not end the view; once recording stops, they do.
            EstadoRodaje.grabacion = () -> true;
            BlockPos p = c.getBlockPos();
            j.teleportTo(p.getX() + 30.5, p.getY(), p.getZ() + 0.5);
            // 80 ticks is past the 60-tick limit, and 30 blocks is past the reach.
            A.tick(80);
            assertFalse(c.camara().ocupada());
            assertTrue(VistaMaquina.activa());
            EstadoRodaje.grabacion = () -> false;
            A.tick(1);
            assertFalse(VistaMaquina.activa());
            assertSame(MC.player, MC.getCameraEntity());
        } finally {
            // This shared static state is reset so later tests do not inherit the cinema clock,
            // recording or an open view.
            RelojCine.desactivar();
            EstadoRodaje.grabacion = () -> false;
            VistaMaquina.salir();
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────────────────────

    /** A cannon built (and charged) by the command, its screen open with a tablet of a star high for the next minute. */
    static CanonBE canon() throws InterruptedException {
        x += 96;
        ServerPlayer j = ComoJugador.sitio(A.jugador(), x, 70000);
        A.ejecutar("/celestech build cannon");
        CanonBE c = ComoJugador.cercano(A.nivel(), j.blockPosition(), CanonBE.class);
        assertNotNull(c);
        // 200 ticks give the built structure time to form.
        A.tick(200);
        assertTrue(c.isFormado());
        EstrellaCielo estrella = estrellaAlta(c.giroFrente());
        ItemStack tableta = new ItemStack(ModItems.TABLETA_ESTELAR.get());
        tableta.set(ModComponentes.ESTRELLA.get(), DatosEstrella.de(estrella, A.nivel().getGameTime()));
        j.teleportTo(c.getBlockPos().getX() + 0.5, c.getBlockPos().getY(), c.getBlockPos().getZ() - 2.5);
        c.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        A.tick(1);
        // In the production app (first in the dock) the build's tablet is swapped for ours with shift-clicks.
        A.fotograma();
        // Real time passes before the click into the dock.
        Thread.sleep(400);
        clic(126 + 14, 286);
        var menu = j.containerMenu;
        // Menu slot 0, holding the build's tablet, is shifted out first so the machine slot is
        // free for ours.
        menu.quickMoveStack(j, 0);
        j.getInventory().setItem(0, tableta);
        for (int s = 0; s < menu.slots.size(); s++)
            if (menu.slots.get(s).container == j.getInventory() && menu.slots.get(s).getContainerSlot() == 0)
                menu.quickMoveStack(j, s);
        // An empty slot 0 means the machine took our tablet.
        assertTrue(j.getInventory().getItem(0).isEmpty());
        A.tick(1);
        return c;
    }

    /** A tier-1 firmament star that stays 30° to 70° high for the next minute, the nearest to the cannon's front; the time is set. */
    static EstrellaCielo estrellaAlta(float frente) {
        ServerLevel n = A.nivel();
        EstrellaCielo mejor = null;
        long hora = 0;
        double giroMejor = 360;
        for (EstrellaCielo e : Firmamento.de(A.servidor()).estrellas()) {
            // Stars above tier 1 are skipped, and so are stars already put on another cannon.
            if (e.tipo().tier() > 1 || usadas.contains(e.id())) continue;
            // This tries 48 start times across the day, 500 ticks apart.
            for (long t = 0; t < 24_000; t += 500) {
                float minima = 90, maxima = -90;
                // Samples at 0, 300, …, 1200 ticks cover the next minute at 20 ticks per second.
                for (long k = 0; k <= 1200; k += 300) {
                    float h = Cielo.altura(Cielo.direccion(n.dimensionType().timeOfDay(t + k), e));
                    minima = Math.min(minima, h);
                    maxima = Math.max(maxima, h);
                }
                Vec3 d = Cielo.direccion(n.dimensionType().timeOfDay(t), e);
                // The direction is turned into the cannon's frame. atan2(-x, -z) is then 0 when
                // the star lies straight ahead.
                Vector3f m = new Vector3f((float) d.x, (float) d.y, (float) d.z).rotateY(-frente * Mth.DEG_TO_RAD);
                double giro = Math.abs(Math.toDegrees(Math.atan2(-m.x, -m.z)));
                // The bounds are strict. Among the stars that fit, the one nearest the front wins.
                if (minima > 30 && maxima < 70 && giro < giroMejor) { giroMejor = giro; mejor = e; hora = t; }
            }
        }
        assertNotNull(mejor);
        usadas.add(mejor.id());
        // The level is set to the chosen start time, so the star stays high for the next minute.
        n.setDayTime(hora);
        return mejor;
    }

    /** A click at a point of the OS desktop (600 x 512 units), in GUI pixels. */
    static void clic(double xOs, double yOs) throws InterruptedException {
        PantallaFina<?> s = assertInstanceOf(PantallaFina.class, MC.screen);
        // Desktop units are halved, then scaled and offset into GUI pixels. For example, x = 172
        // at scale 1 lands at offset + 86.
        s.mouseClicked(s.desplazamientoX() + xOs / 2 * s.escalaActual(), s.desplazamientoY() + yOs / 2 * s.escalaActual(), 0);
        // The real sleep and the tick give the click time to take effect before the next step.
        Thread.sleep(60);
        A.tick(1);
    }

    static boolean aviso(ServerPlayer j, String clave) {
        // Only error notices with this exact translation key count.
        return A.recibidos(j).stream().anyMatch(p -> p instanceof AvisoErrorPayload a
                && a.texto().getContents() instanceof TranslatableContents t && t.getKey().equals(clave));
    }
}
