package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Mallas de polígonos para los huesos de las máquinas, leídas de los {@code mallas/<path>.json} del mod. Mientras se dibuja una
 * máquina, las mallas de sus huesos se apuntan en una cola ({@link #apuntar}) y se escriben todas juntas en {@link #vaciar},
 * agrupadas por textura.
 */
public final class MallasMaquina {
    /** Las mallas de un hueso con una misma textura, ya partidas en trozos, con sus cajas y normales. */
    record Pieza(ResourceLocation textura, float[] datos, int[] inicio, float[] cajas, float[] normales) {
        Pieza(ResourceLocation textura, float[] datos, int[] inicio, float[] cajas) {
            // The normals are derived from the vertex data once, when the piece is built.
            this(textura, datos, inicio, cajas, DescarteMalla.normales(datos));
        }
    }

    /** Floats por vértice: 3 posición + 2 UV + 3 normal + 1 AO. */
    public static final int POR_VERTICE = 9;

    /**
     * Unas piezas apuntadas con una copia de la pose del momento, su luz, overlay y color, el corte vertical ({@code yMin}..{@code yMax}),
     * el tramo {@code ini..fin} (o -1 para todo), el modo (0 opaco, otro aditivo) y la fuerza.
     */
    record Apunte(Pieza[] piezas, Matrix4f pose, Matrix3f normal, int luz, int overlay, int color, float yMax, int ini, int fin, int modo, float fuerza, float yMin) {
        Apunte(Pieza[] piezas, Matrix4f pose, Matrix3f normal, int luz, int overlay, int color, float yMax, int ini, int fin, int modo, float fuerza) {
            // With no yMin given, the lower cut is fully open.
            this(piezas, pose, normal, luz, overlay, color, yMax, ini, fin, modo, fuerza, -Float.MAX_VALUE);
        }
        Apunte(Pieza[] piezas, Matrix4f pose, Matrix3f normal, int luz, int overlay, int color, float yMax) {
            // -1, -1 means the whole piece, and mode 0 means opaque.
            this(piezas, pose, normal, luz, overlay, color, yMax, -1, -1, 0, 0);
        }
    }

    /** {@code pivote} y {@code giro} del hueso en reposo; {@code padre} es su padre directo, o nulo si no tiene. */
    record Reposo(String padre, float[] pivote, float[] giro) {}

    private static Map<ResourceLocation, Map<String, Pieza[]>> MALLAS = Map.of();
    private static Map<ResourceLocation, Map<String, Reposo>> REPOSOS = Map.of();
    private static Map<ResourceLocation, Map<String, Pieza[]>> LEJOS = Map.of();
    /** Los halos por hueso de cada modelo, en grupos de cuatro floats. */
    private static Map<ResourceLocation, Map<String, float[]>> HALOS = Map.of();
    /** Si está, se usan las versiones de lejos de los modelos que las tengan. */
    public static boolean lejos;

    /** Mallas apuntadas, pendientes de escribirse todas juntas en {@link #vaciar}. */
    static final List<Apunte> APUNTES = new ArrayList<>();
    private static final Set<ResourceLocation> REGISTRADAS = new HashSet<>(); // texturas ya registradas en el gestor

    private static final Set<ResourceLocation> DIBUJADAS = java.util.concurrent.ConcurrentHashMap.newKeySet(); // geos con malla pintada alguna vez, con su nombre en el log la primera vez

    private MallasMaquina() {}

    public static boolean tiene(ResourceLocation geo) { return geo != null && MALLAS.containsKey(geo); }

    /** Los halos de un hueso (nulo si no trae). */
    public static float[] halos(ResourceLocation geo, String hueso) {
        var m = geo == null ? null : HALOS.get(geo);
        return m == null ? null : m.get(hueso);
    }

    /** Apunta a la cola las mallas que {@code hueso} tenga; no hace nada si no tiene ninguna o está oculto. */
    public static void apuntar(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int luz, int overlay, int color) {
        apuntar(poseStack, geo, hueso, luz, overlay, color, Float.MAX_VALUE);
    }

    /** Igual, con corte: los cuadriláteros por encima de {@code yMax} se saltan. */
    public static void apuntar(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int luz, int overlay, int color, float yMax) {
        // The far version is used only when the flag is on and the model has one. Otherwise the
        // normal meshes are used. A null geo leaves m null, and nothing is queued.
        var m = geo == null ? null : lejos && LEJOS.containsKey(geo) ? LEJOS.get(geo) : MALLAS.get(geo);
        var p = m == null ? null : m.get(hueso.getName());
        if (p == null || hueso.isHidden()) return;
        // add returns true only the first time, so each geo is logged once until recargar clears
        // the set.
        if (DIBUJADAS.add(geo)) com.velnevex.celestech.CelesTech.LOGGER.info("Mallas suaves: primer dibujo de {}", geo);
        var pose = poseStack.last();
        // The pose and normal are copied because PoseStack reuses its entries after pop. A later
        // change to the stack must not move an apunte that is already queued.
        APUNTES.add(new Apunte(p, new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), luz, overlay, color, yMax));
        // Candidato a la GPU; solo puede tomarlo si no lleva overlay ni corte.
        if (com.velnevex.celestech.cliente.comun.MallasGpu.activa())
            com.velnevex.celestech.cliente.comun.MallasGpu.candidato(APUNTES.size() - 1, geo, p, hueso.getName(), pose.pose(), luz, color, overlay == net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY && yMax == Float.MAX_VALUE);
    }

    /** Emisivos con textura, a luz máxima y en aditivo. */
    private static final List<Apunte> EMISIVOS = new ArrayList<>();
    /** Emisivos de color liso por material, sobre la textura blanca. */
    private static final List<Apunte> EMISIVOS_LISOS = new ArrayList<>();
    /** Contador que sube con cada vaciado y cada descarte. */
    static int generacion;
    /** Acumuladores para {@link #resumen}. */
    private static long nsMedidos, llamadasMedidas, quadsMedidos;
    /** Descarta los cuadriláteros de espaldas (salvo los de vidrio). */
    public static boolean cullMallas;

    public static void apuntarEmisivo(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int color, @org.jetbrains.annotations.Nullable java.util.Map<String, Integer> colores) {
        var m = geo == null ? null : lejos && LEJOS.containsKey(geo) ? LEJOS.get(geo) : MALLAS.get(geo);
        var p = m == null ? null : m.get(hueso.getName());
        if (p == null || hueso.isHidden()) return;
        // Si la GPU toma el emisivo, no pasa por la CPU.
        if (com.velnevex.celestech.cliente.comun.MallasGpu.activa()
                && com.velnevex.celestech.cliente.comun.MallasGpu.tomarEmisivo(p, color, colores, poseStack.last()))
            return;
        // The GPU declined the emissive. It is told that a CPU pass will be drawn on top, and then
        // the CPU path runs.
        if (com.velnevex.celestech.cliente.comun.MallasGpu.activa()) com.velnevex.celestech.cliente.comun.MallasGpu.conPasadaEncima(p);
        var pose = poseStack.last();
        emisivoCpu(p, pose.pose(), pose.normal(), color, colores);
    }

    /** El emisivo por la vía de la CPU, con copias de la pose y la normal. */
    static void emisivoCpu(Pieza[] p, org.joml.Matrix4f pose, org.joml.Matrix3f normal, int color, @org.jetbrains.annotations.Nullable java.util.Map<String, Integer> colores) {
        // 0xF000F0 packs the highest block light and sky light, so emissives ignore the world's
        // light.
        int luz = 0xF000F0, sinOverlay = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;
        if (colores == null) { EMISIVOS.add(new Apunte(p, new org.joml.Matrix4f(pose), new org.joml.Matrix3f(normal), luz, sinOverlay, color, Float.MAX_VALUE)); return; }
        // Un apunte liso por material, cada uno con su color.
        for (var c : colores.entrySet()) {
            // Only the pieces whose material matches the map key go into this apunte. A key that
            // no piece uses adds nothing.
            var q = java.util.Arrays.stream(p).filter(x -> material(x.textura()).equals(c.getKey())).toArray(Pieza[]::new);
            if (q.length > 0) EMISIVOS_LISOS.add(new Apunte(q, new org.joml.Matrix4f(pose), new org.joml.Matrix3f(normal), luz, sinOverlay, c.getValue(), Float.MAX_VALUE));
        }
    }

    /** El material de una textura del modelo, la clave de los colores de {@link #emisivoCpu}. */
    static String materialDe(ResourceLocation t) { return material(t); }

    /** Apunta las mallas del hueso como fantasma (modo aditivo) con la fuerza dada. */
    public static void apuntarFantasma(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int luz, int overlay, int color, float fuerza) {
        var m = geo == null ? null : lejos && LEJOS.containsKey(geo) ? LEJOS.get(geo) : MALLAS.get(geo);
        var p = m == null ? null : m.get(hueso.getName());
        if (p == null || hueso.isHidden()) return;
        var pose = poseStack.last();
        APUNTES.add(new Apunte(p, new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), luz, overlay, color, Float.MAX_VALUE, -1, -1, 1, fuerza));
    }

    /** Apunta las mallas del hueso en opaco, recortadas entre {@code yMin} y {@code yMax}. */
    public static void apuntarCorte(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int luz, int overlay, int color, float yMin, float yMax) {
        // This cut path always uses the normal meshes, even when lejos is set.
        var m = geo == null ? null : MALLAS.get(geo);
        var p = m == null ? null : m.get(hueso.getName());
        if (p == null || hueso.isHidden()) return;
        if (DIBUJADAS.add(geo)) com.velnevex.celestech.CelesTech.LOGGER.info("Mallas suaves: primer dibujo de {}", geo);
        var pose = poseStack.last();
        APUNTES.add(new Apunte(p, new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), luz, overlay, color, yMax, -1, -1, 0, 0, yMin));
    }

    /** Fantasma recortado entre {@code yMin} y {@code yMax}. */
    public static void apuntarFantasma(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int luz, int overlay, int color, float fuerza, float yMin, float yMax) {
        var m = geo == null ? null : MALLAS.get(geo);
        var p = m == null ? null : m.get(hueso.getName());
        if (p == null || hueso.isHidden()) return;
        var pose = poseStack.last();
        APUNTES.add(new Apunte(p, new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), luz, overlay, color, yMax, -1, -1, 1, fuerza, yMin));
    }

    /** Pasa las mallas del hueso al montaje animado de {@link MallasAnimadas#apuntarMontaje}. */
    public static void apuntarMontaje(PoseStack poseStack, ResourceLocation geo, GeoBone hueso, int luz, int overlay, int color, float t, boolean esLuz, PiezasMontaje montaje, com.velnevex.celestech.multibloque.ControladorBE controlador, net.minecraft.world.phys.Vec3 camara, java.util.List<Construccion.CajaHolograma> cajas, java.util.BitSet apuntadas) {
        var m = geo == null ? null : MALLAS.get(geo);
        if (m == null || !m.containsKey(hueso.getName()) || hueso.isHidden()) return;
        if (DIBUJADAS.add(geo)) com.velnevex.celestech.CelesTech.LOGGER.info("Mallas suaves: primer dibujo de {}", geo);
        MallasAnimadas.apuntarMontaje(poseStack, geo, m, hueso, luz, overlay, color, t, esLuz, montaje, controlador, camara, cajas, apuntadas);
    }

    /** Las texturas de máquina ({@code /maq_}) van con el tipo pixelado; las demás con el normal. */
    private static boolean mezclado(ResourceLocation textura) { return textura.getPath().contains("/maq_"); }

    /** Descarta las mallas apuntadas sin pintarlas. */
    public static void descartar() { APUNTES.clear(); EMISIVOS.clear(); EMISIVOS_LISOS.clear(); generacion++; com.velnevex.celestech.cliente.comun.MallasGpu.acabar(); }

    /** El nombre del material de una textura del modelo ({@code maq_arena.png} → {@code maq_arena}). */
    private static String material(ResourceLocation t) {
        var p = t.getPath();
        // This takes the file name between the last slash and the extension. For example,
        // textures/mallas/maq_arena.png gives maq_arena. It assumes the path ends in the four
        // characters of ".png".
        return p.substring(p.lastIndexOf('/') + 1, p.length() - ".png".length());
    }

    /** Resumen de las medidas acumuladas desde la última llamada, que las pone a cero. */
    public static String resumen() {
        // The averages are integer or long division over the calls. For example, 3 calls,
        // 6,000,000 ns and 300 quads give 2000 µs and 100 quads on average.
        var r = llamadasMedidas == 0 ? "sin dibujos"
                : String.format(java.util.Locale.ROOT, "%d llamadas, %.0f µs de media, %d cuadriláteros de media",
                        llamadasMedidas, nsMedidos / 1e3 / llamadasMedidas, quadsMedidos / llamadasMedidas);
        // Reading the summary resets the counters, so each summary covers only the span since the
        // previous one.
        quadsMedidos = 0; llamadasMedidas = 0; nsMedidos = 0;
        return r;
    }

    /** Registra la textura en el gestor del juego (una vez). */
    static void registrar(ResourceLocation t) {
        // add is false for a texture already seen, so each texture is registered only once per
        // session. recargar does not clear this set.
        if (REGISTRADAS.add(t))
            Minecraft.getInstance().getTextureManager().register(t, new TexturaMalla(t));
    }

    static net.minecraft.client.renderer.RenderType tipo(ResourceLocation t) {
        // Glass goes with the translucent type. Of the rest, only maq_ textures are pixelated.
        if (t.getPath().endsWith("/vidrio.png")) return TiposRender.mallaTranslucida(t);
        return mezclado(t) ? TiposRender.mallaPixel(t) : TiposRender.malla(t);
    }

    /** Escribe una pieza según su apunte: entera por {@link #escribir}, o por {@link MallasAnimadas#escribir} si lleva tramo o no es opaca. */
    private static int escribirPieza(VertexConsumer vc, Pieza p, Apunte a) {
        boolean trozo = a.ini() >= 0;
        // Only opaque apuntes with no span go through the local writer. Glass pieces are never
        // back-face culled.
        if (a.modo() == 0 && !trozo)
            return escribir(vc, p, a, cullMallas && !p.textura().getPath().endsWith("/vidrio.png"));
        // El corte viaja en los estáticos de MallasAnimadas y se restablece al acabar.
        MallasAnimadas.corteMin = a.yMin(); MallasAnimadas.corteMax = a.yMax();
        try {
            // Without a span, the whole piece is written from quad 0 to the quad count. For
            // example, 72 floats / 9 / 4 = 2 quads.
            return MallasAnimadas.escribir(vc, p.datos(), trozo ? a.ini() : 0, trozo ? a.fin() : p.datos().length / POR_VERTICE / 4, a.pose(), a.normal(), a.color(), a.overlay(), a.luz(), a.modo(), a.fuerza());
        } finally {
            MallasAnimadas.corteMin = -Float.MAX_VALUE; MallasAnimadas.corteMax = Float.MAX_VALUE;
        }
    }

    /** Escribe todas las mallas apuntadas, agrupadas por textura, y vacía la cola. */
    public static int vaciar(MultiBufferSource buffers) {
        if (APUNTES.isEmpty()) return 0;
        long inicio = System.nanoTime();
        // enGpu may be null. In that case the CPU writes every apunte. Otherwise, true at index i
        // means the GPU already drew that opaque apunte.
        var enGpu = com.velnevex.celestech.cliente.comun.MallasGpu.resolver(APUNTES.size()); // las que dibuja la GPU
        var texturas = new java.util.LinkedHashSet<ResourceLocation>(); // una remesa por textura
        for (int i = 0; i < APUNTES.size(); i++)
            if (APUNTES.get(i).modo() == 0 && (enGpu == null || !enGpu[i])) for (var p : APUNTES.get(i).piezas()) if (!p.textura().getPath().endsWith("/vidrio.png")) texturas.add(p.textura());
        // Glass textures are added after all the others so that the translucent pieces are written
        // last. Glass is added even for apuntes the GPU took.
        for (var a : APUNTES) if (a.modo() == 0) for (var p : a.piezas()) if (p.textura().getPath().endsWith("/vidrio.png")) texturas.add(p.textura()); // las translúcidas al final
        int quads = 0;
        for (var t : texturas) {
            registrar(t);
            var vc = buffers.getBuffer(tipo(t));
            boolean cristal = t.getPath().endsWith("/vidrio.png");
            for (int i = 0; i < APUNTES.size(); i++) {
                var a = APUNTES.get(i);
                // Glass is written by the CPU even when the GPU took the apunte, matching how the
                // texture set was built above.
                if (a.modo() == 0 && (cristal || enGpu == null || !enGpu[i]))
                    for (var p : a.piezas()) if (p.textura().equals(t)) quads += escribirPieza(vc, p, a);
            }
        }
        // Los apuntes no opacos, en una remesa aditiva aparte.
        var aditivas = new java.util.LinkedHashSet<ResourceLocation>();
        // Every non-zero mode is treated as additive, whatever its value.
        for (var a : APUNTES) if (a.modo() != 0) for (var p : a.piezas()) aditivas.add(p.textura());
        for (var t : aditivas) {
            registrar(t);
            var vc = buffers.getBuffer(TiposRender.aditivo(t));
            for (var a : APUNTES) {
                if (a.modo() == 0) continue;
                for (var p : a.piezas()) if (p.textura().equals(t)) quads += escribirPieza(vc, p, a);
            }
        }
        // Los emisivos con textura, en aditivo.
        if (!EMISIVOS.isEmpty()) {
            var emisivas = new java.util.LinkedHashSet<ResourceLocation>();
            for (var a : EMISIVOS) for (var p : a.piezas()) emisivas.add(p.textura());
            for (var t : emisivas) {
                registrar(t);
                var vc = buffers.getBuffer(TiposRender.aditivo(t));
                for (var a : EMISIVOS) for (var p : a.piezas()) if (p.textura().equals(t)) quads += escribirPieza(vc, p, a);
            }
            // Each emissive list is cleared only after it has been written. vaciar returns early
            // if APUNTES is empty, and in that case emissives wait for the next vaciar or
            // descartar.
            EMISIVOS.clear();
        }
        // Los emisivos lisos, sobre la textura blanca con el color de cada material.
        if (!EMISIVOS_LISOS.isEmpty()) {
            var vc = buffers.getBuffer(TiposRender.aditivo(TiposRender.BLANCO));
            for (var a : EMISIVOS_LISOS) for (var p : a.piezas()) quads += escribirPieza(vc, p, a);
            EMISIVOS_LISOS.clear();
        }
        APUNTES.clear();
        // The counter moves on each time the queue is emptied. Code that reads generacion can use
        // it to tell that queued apuntes are gone.
        generacion++;
        // The time measured covers the whole CPU write, including the GPU resolve. It is summed
        // for resumen.
        nsMedidos += System.nanoTime() - inicio;
        llamadasMedidas++;
        quadsMedidos += quads;
        return quads;
    }

    /** ¿El cuadrilátero que empieza en {@code i} mira de espaldas con esta pose? El cálculo es {@link DescarteMalla#deEspaldasConPose}. */
    public static boolean deEspaldas(float[] d, int i, Matrix4f m, Matrix3f nm) {
        return DescarteMalla.deEspaldasConPose(d, i,
                m.m00(), m.m01(), m.m02(), m.m10(), m.m11(), m.m12(), m.m20(), m.m21(), m.m22(), m.m30(), m.m31(), m.m32(),
                nm.m00(), nm.m01(), nm.m02(), nm.m10(), nm.m11(), nm.m12(), nm.m20(), nm.m21(), nm.m22());
    }

    private static int escribir(VertexConsumer vc, Pieza pieza, Apunte a, boolean cull) {
        var d = pieza.datos();
        // La vía rápida de Sodium solo sin corte inferior; devuelve -1 si no la toma.
        int rapido = a.yMin() <= -1.7014117E38F
                ? com.velnevex.celestech.cliente.comun.sodium.CompatSodium.escribirMalla(vc, d,
                        cull && com.velnevex.celestech.cliente.medicion.Interruptores.cullGuardado ? pieza.normales() : null,
                        a.pose(), a.normal(), a.color(), a.overlay(), a.luz(), a.yMax(), cull) : -1;
        if (rapido >= 0) return rapido;
        var m = a.pose(); var n = a.normal();
        int c = a.color();
        // This unpacks ARGB. For 0xFF804020 that gives al = 255, r0 = 128, g0 = 64 and b0 = 32.
        // The unsigned shift keeps the alpha in the range 0..255.
        int al = c >>> 24, r0 = (c >> 16) & 0xFF, g0 = (c >> 8) & 0xFF, b0 = c & 0xFF;
        float yMax = a.yMax(), yMin = a.yMin();
        int escritos = 0;
        for (int i = 0; i < d.length; i += POR_VERTICE) {
            // The nine floats of each vertex are grouped four to a quad, so quad boundaries fall
            // where the vertex index is a multiple of four. Only the first vertex is tested
            // against the cut and the back-face check, using its y as the quad's height. The count
            // of written quads goes up once per quad, not once per vertex.
            if (i / POR_VERTICE % 4 == 0) { // primer vértice del cuadrilátero: fuera del corte o de espaldas, se saltan los cuatro
                // A rejected quad jumps three vertices here, and the loop adds the fourth. With
                // POR_VERTICE = 9, that is 27 + 9 = 36 floats, exactly one quad. The other three
                // vertices are never read.
                if (d[i + 1] > yMax || d[i + 1] < yMin || (cull && deEspaldas(d, i, m, n))) { i += 3 * POR_VERTICE; continue; }
                escritos++;
            }
            // La posición, transformada a mano con la pose.
            float x = d[i], y = d[i + 1], z = d[i + 2];
            // The pose is applied as column-major, the layout used by JOML, with m30..m32 as the
            // translation.
            float px = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            float py = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            float pz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
            // la normal del vértice, transformada y normalizada
            float na = d[i + 5], nb = d[i + 6], nc = d[i + 7];
            float nx = n.m00() * na + n.m10() * nb + n.m20() * nc, ny = n.m01() * na + n.m11() * nb + n.m21() * nc, nz = n.m02() * na + n.m12() * nb + n.m22() * nc;
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero-length normal is left unnormalised rather than divided by zero.
            if (l > 1e-6f) { nx /= l; ny /= l; nz /= l; }
            // El color del apunte con el AO del vértice aplicado a RGB; la alfa queda tal cual.
            int color = (al << 24) | ((int)(r0 * d[i + 8]) << 16) | ((int)(g0 * d[i + 8]) << 8) | (int)(b0 * d[i + 8]);
            vc.addVertex(px, py, pz, color, d[i + 3], d[i + 4], a.overlay(), a.luz(), nx, ny, nz);
        }
        return escritos;
    }

    /** Dibuja todas las mallas del modelo en su pose de reposo y devuelve los cuadriláteros escritos. */
    public static int dibujarReposo(ResourceLocation geo, PoseStack poseStack, MultiBufferSource buffers, int luz) {
        var m = MALLAS.get(geo);
        var rep = REPOSOS.get(geo);
        if (m == null || rep == null) return 0;
        // Apuntes left over from earlier frames are thrown away so they do not end up in this
        // rest-pose draw. This also ends the GPU pass.
        descartar(); // lo apuntado antes no se cuela en este dibujo
        for (var e : m.entrySet()) {
            // destello_brillo no se dibuja en reposo.
            if (e.getKey().equals("destello_brillo")) continue;
            // La cadena de padres hasta la raíz, para aplicar los reposos desde arriba.
            var cadena = new java.util.ArrayList<String>();
            boolean brillo = false;
            // Each ancestor is inserted at the front, so the chain runs from the root down to this
            // bone, and the parent transforms are applied first. A bone missing from the reposo
            // map ends the chain at itself. If any bone in the chain ends in _brillo, the whole
            // mesh goes to full light.
            for (String b = e.getKey(); b != null; b = rep.containsKey(b) ? rep.get(b).padre() : null) { cadena.add(0, b); if (b.endsWith("_brillo")) brillo = true; } // con un hueso _brillo en la cadena va a luz máxima
            poseStack.pushPose();
            for (var b : cadena) {
                var r = rep.get(b);
                if (r == null) continue;
                // This rotates about the pivot: move to the pivot, rotate, then move back.
                poseStack.translate(r.pivote()[0], r.pivote()[1], r.pivote()[2]);
                // The rotations are applied in the order Z, then Y, then X. Zero angles are
                // skipped.
                if (r.giro()[2] != 0f) poseStack.mulPose(Axis.ZP.rotationDegrees(r.giro()[2]));
                if (r.giro()[1] != 0f) poseStack.mulPose(Axis.YP.rotationDegrees(r.giro()[1]));
                if (r.giro()[0] != 0f) poseStack.mulPose(Axis.XP.rotationDegrees(r.giro()[0]));
                poseStack.translate(-r.pivote()[0], -r.pivote()[1], -r.pivote()[2]);
            }
            var pose = poseStack.last();
            // A colour of -1 is opaque white, so the texture is left untinted.
            APUNTES.add(new Apunte(e.getValue(), new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), brillo ? 0xF000F0 : luz, OverlayTexture.NO_OVERLAY, -1, Float.MAX_VALUE));
            poseStack.popPose();
        }
        // Everything is written in one vaciar, and the queue is left empty.
        return vaciar(buffers);
    }

    /** Carga todos los {@code mallas/<path>.json} del espacio {@code celestech}, en paralelo. */
    public static void recargar(ResourceManager recursos) {
        long ini = System.nanoTime();
        var nuevas = new java.util.HashMap<ResourceLocation, Map<String, Pieza[]>>();
        var reposos = new java.util.HashMap<ResourceLocation, Map<String, Reposo>>();
        var lejosNuevas = new java.util.HashMap<ResourceLocation, Map<String, Pieza[]>>();
        var halos = new java.util.HashMap<ResourceLocation, Map<String, float[]>>();
        var archivos = new ArrayList<>(recursos.listResources("mallas",
                r -> r.getNamespace().equals("celestech") && r.getPath().endsWith(".json")).entrySet());
        // El geo de cada malla ({@code geo/block/<mismo path>.geo.json}) se deduce de su ruta; las de {@code _lejos} van al mismo geo.
        record Leida(ResourceLocation geo, boolean deLejos, Lectura lectura) {}
        // Files are read in parallel. A file that fails is logged and dropped, so one bad file
        // does not stop the others from loading.
        var leidas = archivos.parallelStream().map(e -> {
            var ruta = e.getKey(); var id = ruta.getPath().substring("mallas/".length(), ruta.getPath().length() - ".json".length());
            try (var r = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                boolean deLejos = id.endsWith("_lejos");
                // For example, mallas/x_lejos.json maps to geo/block/x.geo.json, the same geo as
                // mallas/x.json.
                var geo = ResourceLocation.fromNamespaceAndPath(ruta.getNamespace(), "geo/block/" + (deLejos ? id.substring(0, id.length() - "_lejos".length()) : id) + ".geo.json");
                return new Leida(geo, deLejos, leerEnFlujo(ruta.getNamespace(), r));
            } catch (Exception ex) { com.velnevex.celestech.CelesTech.LOGGER.error("No se pudieron leer las mallas de {}", ruta, ex); return null; }
        }).filter(java.util.Objects::nonNull).toList();
        for (var l : leidas) {
            // For a far version, only the bones are kept. The rest poses and halos always come
            // from the normal file.
            if (l.deLejos()) { lejosNuevas.put(l.geo(), l.lectura().huesos()); continue; }
            nuevas.put(l.geo(), l.lectura().huesos());
            reposos.put(l.geo(), l.lectura().reposo());
            if (l.lectura().halos() != null) halos.put(l.geo(), l.lectura().halos());
        }
        // The new maps are built in full before being swapped in. Readers see either the old set
        // or the new one, never a half-filled map.
        MALLAS = nuevas;
        REPOSOS = reposos;
        LEJOS = lejosNuevas;
        HALOS = halos;
        // Caches and queued apuntes point at the old pieces, so they are dropped together with
        // them.
        MallasAnimadas.olvidar();
        com.velnevex.celestech.cliente.comun.MallasGpu.olvidar();
        DIBUJADAS.clear();
        APUNTES.clear();
        com.velnevex.celestech.CelesTech.LOGGER.info("Mallas suaves: {} modelos ({}), {} con versión de lejos", nuevas.size(), nuevas.keySet(), lejosNuevas.size());
        com.velnevex.celestech.CelesTech.LOGGER.info("Mallas suaves: leídas en {} ms", (System.nanoTime() - ini) / 1000000);
    }

    /** Lo leído de un archivo de mallas: las piezas por hueso, los reposos y los halos (nulos si no trae). */
    record Lectura(Map<String, Pieza[]> huesos, Map<String, Reposo> reposo, Map<String, float[]> halos) {}

    /**
     * Lee un archivo de mallas con un lector JSON en flujo, sin construir un árbol. Solo acepta {@code "version": 2} y exige
     * {@code huesos}; las claves desconocidas se saltan.
     */
    static Lectura leerEnFlujo(String ns, Reader lector) throws IOException {
        var jr = new com.google.gson.stream.JsonReader(lector);
        int version = -1;
        Map<String, Pieza[]> huesos = null;
        // If the file has no reposo key, this empty map is kept, and dibujarReposo still finds an
        // entry for the model.
        Map<String, Reposo> reposo = new HashMap<>();
        Map<String, float[]> halos = null;
        jr.beginObject();
        while (jr.hasNext()) switch (jr.nextName()) {
            case "version" -> version = jr.nextInt();
            case "huesos" -> huesos = leerHuesosEnFlujo(ns, jr);
            case "reposo" -> reposo = leerReposoEnFlujo(jr);
            case "halos" -> halos = leerHalosEnFlujo(jr);
            default -> jr.skipValue();
        }
        jr.endObject();
        // The version is checked only after the whole object has been read, so the order of the
        // keys in the file does not matter. A missing version stays -1 and is rejected.
        if (version != 2) throw new IllegalArgumentException("versión de mallas no soportada: " + version);
        if (huesos == null) throw new IllegalArgumentException("el archivo de mallas no tiene huesos");
        return new Lectura(huesos, reposo, halos);
    }

    /** Los huesos del archivo: por cada material, una pieza con su textura {@code textures/mallas/<material>.png}. */
    private static Map<String, Pieza[]> leerHuesosEnFlujo(String ns, com.google.gson.stream.JsonReader jr) throws IOException {
        var huesos = new HashMap<String, Pieza[]>();
        jr.beginObject();
        while (jr.hasNext()) {
            var hueso = jr.nextName();
            var piezas = new ArrayList<Pieza>();
            jr.beginObject();
            while (jr.hasNext()) {
                var material = jr.nextName();
                var d = leerFloats(jr);
                // Each quad takes 36 floats, that is 4 vertices × 9. For example, 72 floats pass,
                // and 70 are rejected for the whole file.
                if (d.length % (POR_VERTICE * 4) != 0) throw new IllegalArgumentException("hueso " + hueso + ": " + d.length + " números no son cuadriláteros enteros");
                var p = MallasAnimadas.partir(d);
                piezas.add(new Pieza(ResourceLocation.fromNamespaceAndPath(ns, "textures/mallas/" + material + ".png"), p.datos(), p.inicio(), p.cajas()));
            }
            jr.endObject();
            // If the same bone name appears twice, the later one replaces the earlier.
            huesos.put(hueso, piezas.toArray(Pieza[]::new));
        }
        jr.endObject();
        return huesos;
    }

    /** El {@code padre}, {@code pivote} y {@code giro} en reposo de cada hueso. */
    private static Map<String, Reposo> leerReposoEnFlujo(com.google.gson.stream.JsonReader jr) throws IOException {
        var out = new HashMap<String, Reposo>();
        jr.beginObject();
        while (jr.hasNext()) {
            var hueso = jr.nextName();
            String padre = null;
            float[] pivote = null, giro = null;
            jr.beginObject();
            while (jr.hasNext()) switch (jr.nextName()) {
                // An explicit null padre is read as a root bone, the same as a missing key.
                case "padre" -> { if (jr.peek() == com.google.gson.stream.JsonToken.NULL) jr.nextNull(); else padre = jr.nextString(); }
                case "pivote" -> pivote = leerFloats(jr);
                case "giro" -> giro = leerFloats(jr);
                default -> jr.skipValue();
            }
            jr.endObject();
            // Both arrays must exist and have at least three numbers. Extra numbers are allowed
            // but ignored.
            if (pivote == null || giro == null || pivote.length < 3 || giro.length < 3)
                throw new IllegalArgumentException("reposo de " + hueso + " sin pivote o giro de tres números");
            // Solo se guardan los tres primeros números de cada uno.
            out.put(hueso, new Reposo(padre, new float[]{pivote[0], pivote[1], pivote[2]}, new float[]{giro[0], giro[1], giro[2]}));
        }
        jr.endObject();
        return out;
    }

    /** Los halos por hueso, recortados a un múltiplo de cuatro floats. */
    private static Map<String, float[]> leerHalosEnFlujo(com.google.gson.stream.JsonReader jr) throws IOException {
        var out = new HashMap<String, float[]>();
        jr.beginObject();
        while (jr.hasNext()) {
            var hueso = jr.nextName();
            var f = leerFloats(jr);
            // For example, 10 floats become 8. Two full groups of four are kept.
            out.put(hueso, f.length % 4 == 0 ? f : Arrays.copyOf(f, f.length / 4 * 4)); // lo que sobra del último grupo se descarta
        }
        jr.endObject();
        return out;
    }

    /** Los números de una lista del archivo como {@code float[]} del tamaño justo. */
    private static float[] leerFloats(com.google.gson.stream.JsonReader jr) throws IOException {
        var buf = new float[256];
        int n = 0;
        jr.beginArray();
        while (jr.hasNext()) {
            // The buffer doubles when it is full: 256, 512, 1024 and so on.
            if (n == buf.length) buf = Arrays.copyOf(buf, n * 2);
            // El token del número tal cual está en el texto, convertido directamente a float.
            buf[n++] = Float.parseFloat(jr.nextString());
        }
        jr.endArray();
        // The buffer is returned as is only when it is exactly full. Otherwise it is trimmed to n.
        // An empty list gives a zero-length array.
        return n == buf.length ? buf : Arrays.copyOf(buf, n);
    }
}
