/*
 * Queues short HUD notices from the server and draws them one at a time as holo cards, with a
 * separate meteor countdown card beneath them. recibir drops types turned off in the client
 * config. It sends payloads with a positive end tick to the countdown slot, merges repeatable
 * types and appends the rest to COLA. recibirHerramienta puts a tool notice on screen at once.
 * dibujar runs each frame: it retires the expired card, pulls the next one from the queue,
 * computes fades and draws through tarjeta, tarjetaHito or fichaCuenta inside a pose scaled for
 * the GUI scale. All state is static and shared by these entry points, and limpiar resets it.
 */
package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.misiones.ArbolMisiones;
import com.velnevex.celestech.red.AvisoHerramientaPayload;
import com.velnevex.celestech.red.NotificacionVisorPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Avisos cortos del visor: una tarjeta holo que entra, se lee y se
 * va, uno tras otro. Llegan del servidor por su tipo y se traducen
 * aquí; la cuenta atrás de meteoritos va en su propia ficha. */
public final class NotificacionesVisor {

    /** Milisegundos que se ve cada aviso. */
    public static final long DURACION_MS = 6500;
    /** Milisegundos que se ve un aviso de herramienta. */
    public static final long DURACION_HERRAMIENTA_MS = 3600;
    /**
     * Fade-in length: alpha rises linearly from 0 to 1 over the first 300 ms of a card's life.
     */
    public static final long ENTRADA_MS = 300;
    /**
     * Fade-out length: alpha falls to 0 over the last 400 ms of the card's duration.
     */
    public static final long SALIDA_MS = 400;

    private static final ResourceLocation HOJA =
            CelesTech.id("textures/gui/visor/avisos.png");
    /**
     * Order matters: entry n is the sprite at horizontal offset n*44 in HOJA, and the sheet width
     * is taken as 44 times this size (12 entries give 528).
     */
    private static final List<String> ICONOS = List.of(
            "cohete_vuelta", "meteorito", "maquina_llena", "trabajo_terminado",
            "descubrimiento", "taladro", "taladro_rapido", "taladro_fino",
            "sierra_tala", "sierra_hacha", "llave", "multimetro");

    private static final int NARANJA = 0xFFFF8A1F;
    private static final int AMBAR = 0xFFFFB35C;
    /**
     * A light orange tint, which colorDe uses for cohete_vuelta.
     */
    private static final int CIAN = 0xFFFFC080;
    private static final int GRIS = 0xFFA89C90;
    private static final int BLANCO = 0xFFFFFFFF;
    private static final int VERDE = 0xFF6FD08C;

    /**
     * One notice. Server notices keep tipo and args and are translated when drawn. Tool notices
     * carry ready-made components and are recognised by titulo being non-null.
     */
    private static final class Aviso {
        final String tipo;
        /**
         * Game tick at which the countdown ends; only countdown notices have it above 0.
         */
        final long finTick;
        final List<String> args;
        /**
         * How many same-type notices have been merged into this one; above 1 the ".varias" text
         * replaces the normal one.
         */
        int cantidad = 1;

        /** Las herramientas traen su propio contenido, ya traducido. */
        @Nullable
        String icono;
        @Nullable
        Component titulo;
        @Nullable
        Component texto;
        @Nullable
        Component detalle;

        Aviso(String tipo, long finTick, List<String> args) {
            this.tipo = tipo;
            this.finTick = finTick;
            this.args = new ArrayList<>(args);
        }

        /**
         * A set titulo marks a tool notice, which uses the shorter 3600 ms life.
         */
        long duracion() {
            return titulo != null ? DURACION_HERRAMIENTA_MS : DURACION_MS;
        }
    }

    /**
     * Waiting notices in arrival order; an interrupted server notice is pushed back onto the
     * front.
     */
    private static final ArrayDeque<Aviso> COLA = new ArrayDeque<>();
    @Nullable
    private static Aviso actual;
    /**
     * Wall-clock millis when actual started showing; edad = now - inicioMs drives fades, expiry
     * and the life bar.
     */
    private static long inicioMs;
    /**
     * Whether a card was drawn on the last frame; recibirHerramienta reads it to decide whether to
     * skip the fade-in.
     */
    private static boolean enPantalla;
    @Nullable
    private static Aviso cuenta;
    /**
     * Height of the milestone card, against 66 for a normal card; fichaCuenta's y offset depends
     * on which one is showing.
     */
    private static final int ALTO_HITO = 88;

    private NotificacionesVisor() {
    }

    /** Un aviso recién llegado del servidor. Los tipos juntables se
     * funden si ya hay uno reciente u otro en cola. */
    public static void recibir(NotificacionVisorPayload p) {
        // Disabled types are dropped before any state changes, countdowns included.
        if (!ConfiguracionCliente.avisoActivo(p.tipo())) {
            return;
        }
        Aviso nuevo = new Aviso(p.tipo(), p.finTick(), p.args());
        // A positive end tick means a countdown: it replaces any current one and chimes at once
        // instead of queuing.
        if (p.finTick() > 0) {
            cuenta = nuevo;
            tono();
            return;
        }
        if (juntable(p.tipo())) {
            // Merges into the card on screen only during its first 5000 ms, and its timer is not
            // restarted. Example: a second maquina_llena at 3000 ms makes cantidad 2, and the card
            // switches to the ".varias" text.
            if (actual != null && actual.tipo.equals(p.tipo())
                    && Util.getMillis() - inicioMs < 5000) {
                actual.cantidad++;
                return;
            }
            // Otherwise the first queued notice of the same type absorbs it.
            for (Aviso a : COLA) {
                if (a.tipo.equals(p.tipo())) {
                    a.cantidad++;
                    return;
                }
            }
        }
        COLA.add(nuevo);
    }

    /** Aviso de herramienta: pasa delante del aviso actual, que vuelve
     * al frente de la cola; el último uso es el que manda. */
    public static void recibirHerramienta(AvisoHerramientaPayload p) {
        // Tool notices get the fixed tipo "herramienta", no args and finTick 0, so they never
        // reach the countdown path.
        Aviso nuevo = new Aviso("herramienta", 0, List.of());
        nuevo.icono = p.icono();
        nuevo.titulo = p.titulo();
        nuevo.texto = p.texto();
        nuevo.detalle = p.detalle();
        // A server notice on screen goes back to the front of the queue and restarts from zero
        // when it is polled again. A tool notice on screen is simply replaced.
        if (actual != null && actual.titulo == null) {
            COLA.addFirst(actual);
        }
        actual = nuevo;
        // If a card was already visible, the start is backdated by ENTRADA_MS so the new card
        // appears at full alpha: edad starts at 300, so the fade-in ramp is already 1.
        inicioMs = Util.getMillis() - (enPantalla ? ENTRADA_MS : 0);
    }

    private static boolean juntable(String tipo) {
        return tipo.equals("maquina_llena") || tipo.equals("trabajo_terminado");
    }

    /**
     * Also clears enPantalla, so the next tool notice fades in from scratch.
     */
    public static void limpiar() {
        enPantalla = false;
        COLA.clear();
        actual = null;
        cuenta = null;
    }

    private static void tono() {
        // forUI takes pitch then volume: a chime at pitch 1.5 and volume 0.5.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5F, 0.5F));
    }

    /** Los datos llegan como clave de idioma o como texto plano,
     * según quién lo mande. */
    private static String traducir(String arg) {
        // Args that are known language keys are translated; anything else is shown as given.
        return I18n.exists(arg) ? I18n.get(arg) : arg;
    }

    public static void dibujar(GuiGraphics g, Font font, float t) {
        long ahora = Util.getMillis();
        // Expiry is measured in wall-clock millis, not game ticks, so it keeps running while the
        // game is paused.
        if (actual != null && ahora - inicioMs >= actual.duracion()) {
            actual = null;
        }
        // At most one notice is taken from the queue per frame, and its clock starts now.
        if (actual == null && !COLA.isEmpty()) {
            actual = COLA.poll();
            inicioMs = ahora;
            /* Las herramientas no suenan al salir de la cola. */
            if (actual.titulo == null) {
                tono();
            }
        }
        Minecraft mc = Minecraft.getInstance();
        // The countdown card lingers 80 ticks past zero (4 s at 20 ticks per second) before it is
        // dropped. It is only checked while a level is loaded.
        if (cuenta != null && mc.level != null
                && cuenta.finTick - mc.level.getGameTime() < -80) {
            cuenta = null;
        }
        enPantalla = actual != null;
        if (actual == null && cuenta == null) {
            return;
        }
        // Layout uses a canvas twice the GUI width: cards are 262 wide with their right edge 20
        // from that canvas's edge, which is also the anchor handed to HudDisposicion.enFino.
        int ancho = g.guiWidth() * 2;
        int x1 = ancho - 20;
        int x0 = x1 - 262;
        // Scale 3/guiScale clamped to [1, 1.5]: guiScale 2 gives 1.5, guiScale 3 gives 1, guiScale
        // 4 gives 0.75, which is raised to 1.
        float k = Mth.clamp(3.0F / (float) mc.getWindow().getGuiScale(), 1.0F, 1.5F);
        g.pose().pushPose();
        // Translate, scale, translate back, so the scaling pivots on x = guiWidth rather than the
        // origin.
        g.pose().translate(g.guiWidth(), 0, 0);
        g.pose().scale(k, k, 1);
        g.pose().translate(-g.guiWidth(), 0, 0);
        // The finally block pops the pose even if drawing throws, keeping the pose stack balanced.
        try {
            if (actual != null) {
                long edad = ahora - inicioMs;
                Aviso a = actual;
                // Alpha is the smaller of the fade-in and fade-out ramps. With 6500 ms: 150 ms
                // gives 0.5, 3000 ms gives 1, and 6300 ms gives 200/400 = 0.5.
                float alfa = Mth.clamp(
                        Math.min(edad / (float) ENTRADA_MS, (a.duracion() - edad) / (float) SALIDA_MS),
                        0.0F, 1.0F);
                // The vida argument is the fraction of life used, from 0 to 1, and empties the
                // bottom bar.
                HudDisposicion.enFino(g, "avisos", x1, 16,
                        () -> tarjeta(g, font, a, x0, 16, x1, alfa, (float) edad / a.duracion(), t));
            }
            // The countdown sits at y 16 alone, at 112 under a milestone card (16 + 88 + 8) and at
            // 92 under any other card (16 + 66 + 10).
            if (cuenta != null && mc.level != null) {
                Aviso c = cuenta;
                // Clamped at 0 so the clock reads 00:00 during the 80-tick linger.
                long restan = Math.max(0, c.finTick - mc.level.getGameTime());
                /* La ficha de cuenta va debajo del aviso actual, si lo hay. */
                HudDisposicion.enFino(g, "avisos", x1, 16,
                        () -> fichaCuenta(g, font, c, restan, x0,
                        actual == null ? 16
                                : actual.titulo == null
                                && actual.tipo.equals("hito") ? 112 : 92, x1, t));
            }
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Normal card, 66 tall: icon cradle on the left, text column starting 76 in, and a shrinking
     * life bar.
     */
    private static void tarjeta(GuiGraphics g, Font font, Aviso a, int x0, int y0,
            int x1, float alfa, float vida, float t) {
        boolean herramienta = a.titulo != null;
        // A server "hito" uses the taller milestone layout instead.
        if (!herramienta && a.tipo.equals("hito")) {
            tarjetaHito(g, font, a, x0, y0, x1, alfa, vida, t);
            return;
        }
        int color = herramienta ? 0xFFFF9A3A : colorDe(a.tipo);
        HudHolo.panel(g, x0, y0, x1, y0 + 66, 14, alfa, t);
        // Tool notices pick their sprite by the payload's icon name, server notices by tipo.
        icono(g, herramienta ? a.icono : a.tipo, x0 + 38, y0 + 33, color, alfa, t);

        int tx = x0 + 76;
        int ancho = x1 - tx - 18;
        if (herramienta) {
            TextoFino.ajustado(g, font, a.titulo.getString(), tx, y0 + 9, ancho,
                    conAlfa(color, alfa), 1.15F);
            TextoFino.ajustado(g, font, a.texto.getString(), tx, y0 + 23, ancho,
                    conAlfa(BLANCO, alfa), 1.45F);
            TextoFino.ajustado(g, font, a.detalle.getString(), tx, y0 + 41, ancho,
                    conAlfa(GRIS, alfa), 0.85F);
        } else {
            // Title key is visor.celestech.aviso.<tipo>.titulo.
            TextoFino.dibujar(g, font,
                    Component.translatable("visor.celestech.aviso." + a.tipo + ".titulo").getString(),
                    tx, y0 + 12, conAlfa(color, alfa), 1.2F);
            String texto;
            // Merged notices show only the count; the args of the first notice are not used then.
            if (a.cantidad > 1) {
                texto = Component.translatable("visor.celestech.aviso." + a.tipo + ".varias",
                        a.cantidad).getString();
            } else {
                // Each arg is translated on its own and then passed as a format argument to the
                // type's main key.
                Object[] args = a.args.stream().map(NotificacionesVisor::traducir).toArray();
                texto = Component.translatable("visor.celestech.aviso." + a.tipo, args).getString();
            }
            TextoFino.ajustado(g, font, texto, tx, y0 + 31, ancho, conAlfa(BLANCO, alfa), 1.05F);
        }

        /* Barra de vida del aviso: se vacía mientras vive. */
        int fin = x1 - 18;
        // The bar sits lower on tool cards to clear their three text lines.
        int yh = herramienta ? y0 + 56 : y0 + 52;
        // A faint full-width track at 10% alpha, then the coloured fill of width (fin - tx) * (1 -
        // vida). Example: 262 - 76 - 18 = 168 wide, so at vida 0.25 the fill is 126.
        g.fill(tx, yh + 1, fin, yh + 2, conAlfa(BLANCO, 0.10F * alfa));
        g.fill(tx, yh, tx + Math.round((fin - tx) * Mth.clamp(1.0F - vida, 0.0F, 1.0F)), yh + 3,
                conAlfa(color, 0.85F * alfa));
    }

    /** El hito mide la campaña, no un aviso suelto: título grande,
     * icono con su cuna, el acto al lado y el progreso contado en
     * nodos. Dura lo mismo que un aviso normal. */
    private static void tarjetaHito(GuiGraphics g, Font font, Aviso a, int x0, int y0,
            int x1, float alfa, float vida, float t) {
        // args[0] is the finished node's id. With no args the node is null, and the card still
        // draws with empty title and act plus the "all done" line.
        ArbolMisiones.Nodo hecho = a.args.isEmpty() ? null : ArbolMisiones.nodo(a.args.get(0));
        int color = NARANJA;
        HudHolo.panel(g, x0, y0, x1, y0 + ALTO_HITO, 14, alfa, t);

        int cx = x0 + 40;
        int cy = y0 + 44;
        iconoHito(g, hecho, cx, cy, color, alfa, t);
        /* Un anillo que se abre aparece una vez al entrar el aviso. */
        float abre = Mth.clamp(vida * a.duracion() / 1500.0F, 0.0F, 1.0F);
        if (abre < 1.0F) {
            DibujoGui.anillo(g, cx, cy, 28 + Math.round(18.0F * abre),
                    conAlfa(color, 0.55F * (1.0F - abre) * alfa), 1);
        }

        int tx = x0 + 80;
        int ancho = x1 - tx - 18;
        // The act label is the text before the first ": " of the translated act name, and it is
        // empty without a node.
        String acto = hecho == null ? "" : Component.translatable(
                "mision.celestech.acto." + hecho.acto()).getString().split(": ")[0];
        String cabecera = Component.translatable("visor.celestech.aviso.hito.titulo")
                .getString().toUpperCase(Locale.ROOT);
        TextoFino.dibujar(g, font, cabecera, tx, y0 + 10, conAlfa(color, alfa), 1.05F);
        if (!acto.isEmpty()) {
            TextoFino.derecha(g, font, acto, x1 - 18, y0 + 11, conAlfa(GRIS, alfa), 0.8F);
        }
        TextoFino.ajustado(g, font, hecho == null ? "" : ArbolMisiones.titulo(hecho),
                tx, y0 + 25, ancho, conAlfa(BLANCO, alfa), 1.55F);

        /* Barra de hitos por segmentos y el conteo. */
        int hechas = ArbolMisiones.cuantasHechas();
        // A floor of 1 avoids dividing by zero when the tree has no nodes.
        int total = Math.max(1, ArbolMisiones.nodos().size());
        // The segmented bar stops 56 short of the right margin to leave room for the "done /
        // total" count.
        int bx1 = x1 - 18 - 56;
        DibujoGui.barraSegmentos(g, tx, y0 + 46, bx1, 6, 24,
                hechas / (float) total, conAlfa(color, alfa), conAlfa(0xFFFFE9CC, alfa));
        TextoFino.derecha(g, font, hechas + " / " + total, x1 - 18, y0 + 44,
                conAlfa(GRIS, alfa), 0.95F);

        ArbolMisiones.Nodo sigue = hecho == null ? null : ArbolMisiones.despuesDe(hecho.id());
        String linea = sigue == null
                ? Component.translatable("mision.celestech.todo").getString()
                : Component.translatable("visor.celestech.aviso.hito.siguiente",
                        ArbolMisiones.titulo(sigue)).getString();
        TextoFino.ajustado(g, font, linea, tx, y0 + 62, ancho, conAlfa(0xFFFFE0B0, 0.85F * alfa), 1.0F);

        int fin = x1 - 18;
        g.fill(tx, y0 + 79, fin, y0 + 80, conAlfa(BLANCO, 0.10F * alfa));
        g.fill(tx, y0 + 78, tx + Math.round((fin - tx) * Mth.clamp(1.0F - vida, 0.0F, 1.0F)), y0 + 81,
                conAlfa(color, 0.85F * alfa));
    }

    private static void icono(GuiGraphics g, String id, int cx, int cy, int color,
            float alfa, float t) {
        /* Cuna fija al estilo del visor, con el aro en el color del
         * tipo para distinguir un aviso a la vista. */
        HudHolo.base(g, cx, cy + 22, 17, 3, t, alfa);
        DibujoGui.anillo(g, cx, cy, 26, conAlfa(color, 0.55F * alfa), 1);
        DibujoGui.anillo(g, cx, cy, 24, conAlfa(color, 0.20F * alfa), 2);

        // An id missing from ICONOS (indexOf gives -1) falls back to the first sprite.
        int n = Math.max(0, ICONOS.indexOf(id));
        DibujoGui.vaciar(g);
        RenderSystem.enableBlend();
        // The card alpha is applied as a colour tint on the texture, then reset to white so later
        // draws are not tinted.
        g.setColor(1.0F, 1.0F, 1.0F, alfa);
        // Draws a 44x44 region at u = n*44 from a sheet 44*ICONOS.size() wide and 44 tall.
        g.blit(HOJA, cx - 22, cy - 22, 44, 44, n * 44.0F, 0, 44, 44, 44 * ICONOS.size(), 44);
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void iconoHito(GuiGraphics g, ArbolMisiones.@Nullable Nodo nodo,
            int cx, int cy, int color, float alfa, float t) {
        /* Mismo aro y misma cuna que los demás avisos; el icono del
         * nodo se dibuja a doble tamaño. */
        HudHolo.base(g, cx, cy + 22, 17, 3, t, alfa);
        DibujoGui.anillo(g, cx, cy, 26, conAlfa(color, 0.55F * alfa), 1);
        DibujoGui.anillo(g, cx, cy, 24, conAlfa(color, 0.20F * alfa), 2);
        // Without a node only the cradle and rings are drawn.
        if (nodo == null) {
            return;
        }
        DibujoGui.vaciar(g);
        g.pose().pushPose();
        // Offset by 16 then scaled 2x, so the 16-pixel item becomes 32 and stays centred on cx,
        // cy.
        g.pose().translate(cx - 16, cy - 16, 0);
        g.pose().scale(2.0F, 2.0F, 1);
        g.renderItem(nodo.icono(), 0, 0);
        g.pose().popPose();
    }

    /**
     * Always drawn at full opacity, with no fade, for as long as cuenta is set.
     */
    private static void fichaCuenta(GuiGraphics g, Font font, Aviso c, long restanTicks,
            int x0, int y0, int x1, float t) {
        int color = colorDe("meteorito");
        HudHolo.panel(g, x0, y0, x1, y0 + 58, 14, 1.0F, t);
        icono(g, "meteorito", x0 + 38, y0 + 29, color, 1.0F, t);
        int tx = x0 + 76;
        TextoFino.dibujar(g, font, Component.translatable("visor.celestech.aviso.meteorito.cuenta").getString(),
                tx, y0 + 10, color, 1.1F);
        // 20 ticks per second: 1250 ticks give 62 s, shown as "01:02".
        long seg = restanTicks / 20;
        String reloj = String.format("%02d:%02d", seg / 60, seg % 60);
        // Under 600 ticks (30 s) the clock turns red.
        TextoFino.derecha(g, font, reloj, x1 - 18, y0 + 8, restanTicks < 600 ? 0xFFFF6A5A : BLANCO, 1.9F);
        Object[] args = c.args.stream().map(NotificacionesVisor::traducir).toArray();
        TextoFino.ajustado(g, font,
                Component.translatable("visor.celestech.aviso.meteorito", args).getString(),
                tx, y0 + 36, x1 - tx - 18, GRIS, 0.9F);
    }

    /**
     * Unlisted types, "herramienta" among them, fall to the cream default.
     */
    private static int colorDe(String tipo) {
        return switch (tipo) {
            case "cohete_vuelta" -> CIAN;
            case "meteorito", "hito" -> NARANJA;
            case "maquina_llena" -> AMBAR;
            case "trabajo_terminado" -> VERDE;
            default -> 0xFFFFE9CC;
        };
    }

    /**
     * Scales the colour's own alpha byte and keeps RGB: 0xFF at 0.5 gives round(127.5) = 128.
     */
    private static int conAlfa(int color, float alfa) {
        int a = Mth.clamp(Math.round((color >>> 24 & 0xFF) * alfa), 0, 255);
        return a << 24 | (color & 0x00FFFFFF);
    }
}
