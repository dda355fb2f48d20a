package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Monitor compartido de las máquinas multibloque: dibuja sobre el panel la
 * textura de la interfaz en vivo o, sin ella, una cabecera con el contenido.
 * Fuera de {@code DISTANCIA} no se dibuja nada.
 */
public final class MonitorEnVivo {

    /** Pose del monitor en el mundo, publicada cada frame. */
    public record Pose(Vec3 centro, Vec3 normal,
            Vec3 arriba, double ancho, double alto) {}

    /** Última pose publicada por máquina (escrita en {@code dibujar}). */
    public static final Map<BlockPos, Pose> POSES = new ConcurrentHashMap<>();

    /** Tamaño de un píxel del lienzo en unidades de bloque. */
    private static final float U = 1 / 96f;
    /** Más allá de esto el monitor no se dibuja. */
    private static final double DISTANCIA = 40d;
    /** Duración (s) de la secuencia de arranque. */
    private static final float ARRANQUE = 1.8f;
    /** Ancho mínimo del lienzo en píxeles; los monitores más pequeños se reducen. */
    private static final float LIENZO_MINIMO = 96f;
    /**
     * Colours are packed ARGB, with the alpha in the top byte. MonitorSimple reuses AMBAR and
     * BLANCO, so changing them changes both monitors.
     */
    public static final int NARANJA = 0xFFFF8A1F, AMBAR = 0xFFFFB35C,
            BLANCO = 0xFFFFF2E0, GRIS = 0xFF7D8590;

    /** Instante de encendido por máquina. */
    private static final Map<ControladorBE, Long> ENCENDIDO = new MapaDeMaquinas<>();
    /** Último instante en que cada máquina estuvo dentro de alcance. */
    private static final Map<ControladorBE, Long> VISTO = new MapaDeMaquinas<>();
    /** Banda de fundido hacia el borde del alcance. */
    private static final double FUNDIDO = 6d;
    /** Más allá de esto se olvida el arranque: alejarse y volver reinicia la secuencia. */
    private static final long OLVIDAR_ARRANQUE_MS = 30_000L;

    private MonitorEnVivo() {
    }

    /** Atajo sin holograma ni lente. */
    static <T extends ControladorBE> void dibujar(T be, Matrix4f pose, Vector3f min, Vector3f max,
            MultiBufferSource buffers, float partialTick,
            @Nullable ContenidoMonitor<T> contenido,
            Function<T, PantallaEnMonitor> interfaz) {
        // Passes holograma = false and lente = null, so the dark background depends only on
        // contenido.fondoOscuro().
        dibujar(be, pose, min, max, buffers, partialTick, contenido, interfaz, false, null);
    }

    /**
     * Runs every frame for each visible machine. The order is: out of range, then locked, then
     * under construction, then booting, then live texture, then drawn header. Each branch finishes
     * the canvas and returns, so only one screen is ever drawn.
     */
    static <T extends ControladorBE> void dibujar(T be, Matrix4f pose, Vector3f min, Vector3f max,
            MultiBufferSource buffers, float partialTick, @Nullable ContenidoMonitor<T> contenido,
            Function<T, PantallaEnMonitor> interfaz,
            boolean holograma, @Nullable Vector3f lente) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        long ahora = Util.getMillis();
        // Distance is measured to the centre of the controller block, not to the panel. A large
        // multiblock can therefore fade or vanish while part of its panel is still close.
        double distancia = Math.sqrt(cam.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())));
        // En rodaje se dibuja también fuera de alcance.
        boolean rodaje = EstadoRodaje.calidadMaxima();
        // Fuera de alcance: no se dibuja. Tras 30 s alejado se olvida el arranque.
        if (distancia > DISTANCIA && !rodaje) {
            // A null VISTO means the machine was never in range. In that case the boot is
            // forgotten at once.
            Long visto = VISTO.get(be);
            // Leaving range for less than 30 s keeps the boot timestamp, so coming back does not
            // replay the sequence.
            if (visto == null || ahora - visto > OLVIDAR_ARRANQUE_MS) ENCENDIDO.remove(be);
            return;
        }
        // Refreshed only while in range. Its age is how long the machine has been out of range.
        VISTO.put(be, ahora);

        // Publica la pose del monitor en el mundo.
        Vector3f c0 = pose.transformPosition(
                new Vector3f((min.x + max.x) / 2f, (min.y + max.y) / 2f, min.z));
        // The panel faces local -Z, and the text is drawn at min.z. After the pose transform these
        // become the world normal and the up vector.
        Vector3f n0 = pose.transformDirection(new Vector3f(0, 0, -1));
        Vector3f a0 = pose.transformDirection(new Vector3f(0, 1, 0));
        // Tamaño real del monitor en bloques.
        Vector3f ancho0 = pose.transformDirection(new Vector3f(max.x - min.x, 0, 0));
        Vector3f alto0 = pose.transformDirection(new Vector3f(0, max.y - min.y, 0));
        // The pose is relative to the camera, so cam is added back to get world coordinates. The
        // key is made immutable because a mutable BlockPos key would corrupt the map.
        POSES.put(be.getBlockPos().immutable(), new Pose(cam.add(c0.x, c0.y, c0.z),
                new Vec3(n0.x, n0.y, n0.z).normalize(),
                new Vec3(a0.x, a0.y, a0.z).normalize(),
                ancho0.length(), alto0.length()));
        // Segundos desde el encendido y tiempo de animación, compartidos por las ramas de abajo.
        float arranque = (ahora - ENCENDIDO.computeIfAbsent(be, k -> ahora)) / 1000f;
        float t = RelojAnimacion.segundos(
                mc.level.getGameTime(), partialTick);

        // ─── La superficie del montaje ────────────────────────────────────────────
        Matrix4f m = new Matrix4f(pose)
                .translate(max.x, max.y, min.z - 0.002f)
                .scale(-U, -U, -U);
        // For example, a panel 0.5 blocks wide gives aw = 48 px. That is below 96, so reduccion =
        // 0.5 and the canvas is laid out at 96 px, then drawn at half size.
        float aw = (max.x - min.x) / U;
        float ah = (max.y - min.y) / U;
        float reduccion = aw < LIENZO_MINIMO ? aw / LIENZO_MINIMO : 1f;
        if (reduccion < 1f) m.scale(reduccion, reduccion, reduccion);
        LienzoMonitor l = new LienzoMonitor(m, buffers, mc.font,
                aw / reduccion, ah / reduccion);
        // Fundido: 0 al borde del alcance, 1 a partir de FUNDIDO bloques hacia dentro.
        l.fuerza = rodaje ? 1f : (float) Mth.clamp(
                (DISTANCIA - distancia) / FUNDIDO, 0.0, 1.0);
        if (contenido != null && contenido.fondoOscuro() && !holograma) {
            l.velo(0, 0, l.ancho, l.alto, 0xFA05070A); // fondo casi opaco
        }
        // Holograma: fondo oscuro que aparece con el arranque y haces hacia la lente.
        if (holograma) {
            l.velo(0, 0, l.ancho, l.alto,
                    ((int) (0xE0 * Math.min(1f, arranque / 0.4f))) << 24 | 0x05070A);
            if (lente != null) haces(buffers, pose, min, max, lente, t,
                    Math.min(1f, arranque / 0.4f));
            l.holograma = -1f;
        }
        // Sin permiso para ver el monitor: pantalla de bloqueo.
        if (mc.player != null && !SeguridadRed.tienePermiso(
                mc.player, be, PermisoSeguridad.VER_MONITOR)) {
            // The lock screen takes priority over construction, boot and texture, and returns
            // before the texture is requested. The boot time keeps running in the background.
            bloqueado(l, be, t);
            acabado(l, t);
            if (holograma) acabadoHolograma(l, t);
            l.terminar();
            return;
        }
        // Ancho aproximado del monitor en píxeles de pantalla, para elegir la resolución de la textura.
        Vector3f centro = pose.transformPosition(new Vector3f(
                (min.x + max.x) / 2f, (min.y + max.y) / 2f, (min.z + max.z) / 2f));
        // This estimates the on-screen width as width × m11 × half the window height ÷ distance.
        // The pose is relative to the camera, so centro.length() is the distance. The 0.1 floor
        // avoids dividing by zero when the camera is inside the block.
        float pixeles = (max.x - min.x)
                * RenderSystem.getProjectionMatrix().m11()
                * mc.getWindow().getHeight() * 0.5f / Math.max(0.1f, centro.length());
        // May return null. In that case the header and content are drawn directly further down.
        ResourceLocation real = InterfazEnVivo.textura(be, interfaz, pixeles);
        String nombre = be.getBlockState().getBlock().getName().getString().toUpperCase(
                Locale.ROOT);

        // Multibloque en construcción: sólo se muestra el progreso, sin arranque ni contenido.
        float construccion = be.segundosDeConstruccion(partialTick);
        if (construccion >= 0f) {
            // Resets the timestamp every frame during construction, so the boot starts from 0 once
            // construction ends.
            ENCENDIDO.put(be, ahora); // el arranque empieza al terminar la construcción
            construyendo(l, nombre, construccion, t);
            acabado(l, t);
            l.terminar();
            return;
        }
        // Arranque simulado.
        if (arranque < ARRANQUE) {
            arrancar(l, nombre, arranque);
            l.terminar();
            return;
        }

        // Enlace activo: el jugador tiene abierto el menú de esta máquina.
        boolean enlace = mc.player != null
                && mc.player.containerMenu instanceof MenuDeMaquina menu
                && menu.posicionMaquina().equals(be.getBlockPos());
        if (real != null) {
            l.imagen(real, 0, 0, l.ancho, l.alto);
            if (enlace) {
                // Rótulo del enlace sobre la textura.
                float w = l.anchoTexto(tr("enlace_activo"), 0.55f) + 6f;
                l.rect(l.ancho - w - 2, l.alto - 9, l.ancho - 2, l.alto - 2, 0x51FF8A1F);
                l.textoDerecha(tr("enlace_activo"), l.ancho - 5, l.alto - 7.5f, 0.55f, BLANCO);
            }
            acabado(l, t);
            if (holograma) acabadoHolograma(l, t);
            l.terminar();
            return;
        }

        // Sin textura: cabecera y contenido dibujados directamente.
        cabecera(l, nombre, enlace, t);
        // Content starts at y = 13, below the header, which ends at 10.6.
        if (contenido != null) contenido.dibujar(l, be, 13, t);
        else l.textoCentro(Mth.sin(t * 6f) > 0 ? tr("enlazando") + "..." : tr("enlazando"), l.ancho / 2f, l.alto / 2f, 0.8f, AMBAR);

        acabado(l, t);
        if (holograma) acabadoHolograma(l, t);
        l.terminar();
    }

    /** Marco de esquinas del holograma, algo más amplio que el lienzo. */
    private static void acabadoHolograma(LienzoMonitor l, float t) {
        l.esquinas(-1, -1, l.ancho + 1, l.alto + 1, 8, 0xA0FF8A1F);
    }

    /** Cuatro haces de luz desde la lente hasta los bordes del monitor. */
    private static void haces(MultiBufferSource buffers, Matrix4f pose, Vector3f min, Vector3f max,
            Vector3f lente, float t, float fuerza) {
        // The corners are listed in order around the panel, so e[i] and e[(i + 1) % 4] are always
        // the two ends of one edge.
        Vector3f[] e = {
                pose.transformPosition(new Vector3f(min.x, min.y, min.z)),
                pose.transformPosition(new Vector3f(max.x, min.y, min.z)),
                pose.transformPosition(new Vector3f(max.x, max.y, min.z)),
                pose.transformPosition(new Vector3f(min.x, max.y, min.z))};
        VertexConsumer vc = TiposRender.luz(buffers);
        float r = 1f, g = 0.55f, b = 0.15f; // naranja
        // The pulse stays between 0.7 and 1.0, multiplied by fuerza, so the beams never fully
        // switch off once they have appeared.
        float latido = fuerza * (0.85f + 0.15f * Mth.sin(t * 9f));
        for (int i = 0; i < 4; i++) {
            Vector3f a = e[i], c = e[(i + 1) % 4];
            // manto del haz (la cuña lente→arista)
            vc.addVertex(lente.x, lente.y, lente.z).setColor(r, g, b, 0.10f * latido);
            vc.addVertex(a.x, a.y, a.z).setColor(r, g, b, 0.025f * latido);
            vc.addVertex(c.x, c.y, c.z).setColor(r, g, b, 0.025f * latido);
            // The lens vertex is repeated to close the quad. The four vertices form a wedge whose
            // tip is at the lens.
            vc.addVertex(lente.x, lente.y, lente.z).setColor(r, g, b, 0.10f * latido);
            // filete brillante de la lente a la esquina
            Vector3f dir = new Vector3f(a).sub(lente).normalize();
            Vector3f lSu = Luz.lado(dir, lente).mul(0.006f);
            Vector3f lSa = Luz.lado(dir, a).mul(0.006f);
            Luz.cinta(vc, lente, a, lSu, lSa,
                    r, 0.75f, 0.45f, 0.5f * latido, 0.15f * latido);
        }
    }

    private static void arrancar(LienzoMonitor l, String nombre, float s) {
        // Secuencia por tramos: haz → despliegue vertical → interfaz.
        float cx = l.ancho / 2f, cy = l.alto / 2f;
        // The stages run from 0 to 0.25 s (a horizontal beam opens), 0.25 to 0.45 s (vertical
        // unfold), and 0.45 s to ARRANQUE (the interface).
        if (s < 0.25f) {
            float w = l.ancho * Curvas.suave(s / 0.25f);
            l.rect(cx - w / 2, cy - 0.5f, cx + w / 2, cy + 0.5f, BLANCO);           // haz
            l.rect(cx - w / 2, cy - 2f, cx + w / 2, cy + 2f, 0x40FF8A1F);
        } else if (s < 0.45f) {
            float h = l.alto * Curvas.suave((s - 0.25f) / 0.2f);
            // The orange fill fades from 0x60 alpha to 0 as the unfold completes.
            l.rect(0, cy - h / 2, l.ancho, cy + h / 2, naranjaTenue(0x60, 1f - (s - 0.25f) / 0.2f));
            l.rect(0, cy - 0.5f, l.ancho, cy + 0.5f, BLANCO);
        } else {
            // For example, s = 1.125 gives (1.125 - 0.45) / 1.35 = 0.5.
            float p = (s - 0.45f) / (ARRANQUE - 0.45f); // 0→1 de la secuencia de arranque
            // At 14 steps per second, every third step shows NARANJA instead of AMBAR.
            boolean parpadeo = ((int) (s * 14)) % 3 != 0;
            l.esquinas(3, 3, l.ancho - 3, l.alto - 3, 6, 0xA0FF8A1F);
            // Nombre de la máquina, reducido si no cabe en el ancho.
            float escalaNombre = Math.min(0.9f,
                    0.9f * (l.ancho - 10f) / Math.max(1f, l.anchoTexto(nombre, 0.9f)));
            l.textoCentro(nombre, cx, cy - 14, escalaNombre, parpadeo ? AMBAR : NARANJA);
            // Fase + barra de progreso.
            String[] fases = {tr("iniciando"), tr("comprobando"), tr("nucleo"), tr("listo")};
            // The clamp keeps p close to 1 from indexing past "listo".
            String fase = fases[Math.min(fases.length - 1, (int) (p * fases.length))];
            l.textoCentro(fase, cx, cy - 2, 0.6f, GRIS);
            float w = l.ancho * 0.6f;
            l.rect(cx - w / 2, cy + 9, cx + w / 2, cy + 10, 0x30FF8A1F);
            l.rect(cx - w / 2, cy + 9, cx - w / 2 + w * p, cy + 10, NARANJA);
        }
    }

    /** Subsistemas mostrados durante la construcción (clave = monitor.celestech.vivo.sistema.*). */
    private static final String[] SISTEMAS = {"estructura", "contencion", "energia", "control", "en_linea"};

    private static String tr(String clave, Object... args) {
        return Component.translatable("monitor.celestech.vivo." + clave, args)
                .getString();
    }
    /** Instante (s) de construcción en que cada subsistema queda listo. */
    private static final float[] LISTO = {1.3f, 2.6f, 3.7f, 4.4f, 4.9f};
    public static final int ROJO_PELIGRO = 0xFFFF2A2A, NARANJA_ALERTA = 0xFFFF5500;

    /**
     * Monitor en modo construcción: progreso y subsistema que se está montando.
     * No muestra la interfaz de la máquina.
     */
    private static void construyendo(LienzoMonitor l, String nombre, float s, float t) {
        // The bar fills over 7.7 s. LISTO ends at 4.9 s, so every subsystem shows OK before the
        // bar is full.
        float p = Math.min(1f, s / 7.7f);
        float cx = l.ancho / 2f;
        l.esquinas(3, 3, l.ancho - 3, l.alto - 3, 6, 0xA0FF8A1F);
        boolean parpadeo = (int) (t * 3f) % 2 == 0;
        l.textoCentro(tr("construyendo"), cx, 7, 0.95f, parpadeo ? AMBAR : NARANJA);
        l.textoCentro(nombre, cx, 17, 0.55f, GRIS);
        // Porcentaje y barra de progreso.
        String porcentaje = Math.round(p * 100f) + "%";
        l.textoCentro(porcentaje, cx, 26, 1.1f, BLANCO);
        float w = l.ancho * 0.70f, y = 39;
        l.rect(cx - w / 2, y, cx + w / 2, y + 2, 0x30FF8A1F);
        l.rect(cx - w / 2, y, cx - w / 2 + w * p, y + 2, NARANJA);
        l.rect(cx - w / 2 + w * p - 1.5f, y - 0.5f, cx - w / 2 + w * p + 0.5f, y + 2.5f, BLANCO); // cabeza de la barra
        // ── Lista de subsistemas ─────────────────────────────────────────────────
        // Cada fila muestra su estado según el avance; se saltan las filas que no caben.
        float x0 = cx - w / 2, fila = 7.5f;
        for (int i = 0; i < SISTEMAS.length; i++) {
            float fy = y + 7 + i * fila;
            // Rows are laid out top to bottom, so once one row overflows, all the later rows would
            // too.
            if (fy + 5 > l.alto - 4) break;
            boolean listo = s >= LISTO[i];
            // The current row is the first one not ready whose previous row is ready. LISTO must
            // be in ascending order for exactly one row to be current.
            boolean actual = !listo && (i == 0 || s >= LISTO[i - 1]);
            l.texto(tr("sistema." + SISTEMAS[i]), x0, fy, 0.6f, listo ? BLANCO : actual ? AMBAR : GRIS);
            // «OK» si está listo, puntos parpadeantes si se está montando, «--» si está pendiente.
            String estado = listo ? "OK"
                    : actual ? (Mth.sin(t * 9f) > 0 ? "..." : "..  ") : "--";
            l.textoDerecha(estado, x0 + w, fy, 0.6f, listo ? 0xFF8FE3A8
                    : actual ? AMBAR : GRIS);
            l.rect(x0, fy + 5.5f, x0 + w, fy + 5.8f, 0x18FF8A1F); // línea separadora
        }
    }

    private static int naranjaTenue(int alfa, float f) {
        // f is clamped to 0–1, so the alpha never goes above the alfa given. Only the RGB of
        // NARANJA is kept.
        return ((int) (alfa * Mth.clamp(f, 0f, 1f))) << 24 | (NARANJA & 0xFFFFFF);
    }

    private static void cabecera(LienzoMonitor l, String nombre, boolean enlace, float t) {
        l.rect(0, 0, l.ancho, 10, 0x28FF8A1F);
        l.rect(0, 10, l.ancho, 10.6f, 0x90FF8A1F);
        float latido = 0.5f + 0.5f * Mth.sin(t * (enlace ? 9 : 3));
        // The alpha of the indicator light ranges from 120 to 255. It pulses faster and turns
        // white while the link is active.
        l.rect(3, 3.5f, 6, 6.5f, ((int) (120 + 135 * latido)) << 24 | (enlace ? 0xFFFFFF : 0xFF8A1F));
        l.texto(l.ajustar(nombre, l.ancho * 0.6f, 0.75f), 8.5f, 2.2f, 0.75f, AMBAR);
        String estado = enlace ? tr("enlace_activo") : tr("sistema.en_linea");
        l.textoDerecha(estado, l.ancho - 3, 2.6f, 0.55f, enlace ? BLANCO : GRIS);
    }
    private static void acabado(LienzoMonitor l, float t) {
        // Marco de esquinas y líneas de barrido.
        l.esquinas(1, 1, l.ancho - 1, l.alto - 1, 5, 0x70FF8A1F);
        // The scan lines start at y = 12, leaving the header clear, and repeat every 3 px.
        for (float y = 12; y < l.alto; y += 3) l.rect(0, y, l.ancho, y + 0.4f, 0x06FFFFFF);
    }

    /**
     * Monitor bloqueado: sin permiso de seguridad para verlo. Muestra un candado,
     * la red propietaria y el chip que hace falta.
     */
    private static void bloqueado(LienzoMonitor l, ControladorBE be, float t) {
        float cx = l.ancho / 2f, cy = l.alto / 2f;
        // Velo casi opaco sobre el fondo.
        l.velo(0, 0, l.ancho, l.alto, 0xFA090A0E);
        l.esquinas(2, 2, l.ancho - 2, l.alto - 2, 7, 0xCCFF2A2A);
        // Cinta de precaución arriba y abajo.
        float franjaH = 5;
        l.rect(3, 3, l.ancho - 3, 3 + franjaH, 0x40FF2A2A);
        l.rect(3, l.alto - 3 - franjaH, l.ancho - 3, l.alto - 3, 0x40FF2A2A);
        // Draws a 3 px stripe every 8 px along both bands.
        for (float x = 3; x < l.ancho - 6; x += 8) {
            l.rect(x, 3, x + 3, 3 + franjaH, 0x80FF5500);
            l.rect(x, l.alto - 3 - franjaH, x + 3, l.alto - 3, 0x80FF5500);
        }
        // Candado: arco + cuerpo con ojo (alterna entre rojo y naranja).
        boolean pulso = ((int) (t * 2)) % 2 == 0;
        int rojo = pulso ? ROJO_PELIGRO : NARANJA_ALERTA;
        l.rect(cx - 8, cy - 17, cx + 8, cy - 15, rojo);
        l.rect(cx - 8, cy - 15, cx - 6, cy - 10, rojo);
        l.rect(cx + 6, cy - 15, cx + 8, cy - 10, rojo);
        l.rect(cx - 10, cy - 10, cx + 10, cy, 0xAAFF2A2A);
        l.rect(cx - 2, cy - 6, cx + 2, cy - 2, 0xFFFFFFFF);
        l.textoCentro(tr("acceso_denegado"), cx, cy + 3, 0.85f, rojo);
        l.textoCentro(tr("bloqueado_red"), cx, cy + 12, 0.5f, 0xFFCCCCCC);
        String prop = be.nombrePropietario();
        // An empty owner name shows the generic protected-network label.
        String red = prop.isEmpty() ? tr("red_protegida") : tr("red", prop.toUpperCase(Locale.ROOT));
        l.textoCentro(red, cx, cy + 19, 0.5f, 0xFF888888);
        l.textoCentro(tr("requiere_chip", PermisoSeguridad.VER_MONITOR.sigla()),
                cx, cy + 27, 0.5f, 0xFFFFB55E);
    }
}
