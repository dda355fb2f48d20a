package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Geometría de los huesos GeckoLib horneada y cacheada por hueso y por nivel de simplificación
 * ({@link FormaHorneada}), con culling de caras opcional según la opacidad de la textura.
 */
public final class GeometriaCacheada {
    private GeometriaCacheada() {}

    /** Caché de opacidad por textura. */
    private static final Map<ResourceLocation, Opacos> OPACOS = new ConcurrentHashMap<>();

    /** Máscara de caras visibles reutilizada entre pasadas. */
    private static boolean[] visiblesPasada = new boolean[4096];

    /** Normales de cara (3 floats por cara) reutilizadas entre pasadas. */
    private static float[] normalesPasada = new float[3 * 4096];

    /** Cachés por nivel: huesos horneados con distintas mínimas. */
    @SuppressWarnings("unchecked")
    private static final Map<GeoBone, FormaHorneada.Horneado>[] CACHES =
            new Map[] {
                new IdentityHashMap<>(), new IdentityHashMap<>(),
                new IdentityHashMap<>(), new IdentityHashMap<>()
            };

    /** Mínima de cada nivel de simplificación. */
    private static final float[] MINIMOS = {0f, 1.6f, 3.2f, 4.8f};

    /** Nº de niveles de simplificación. */
    public static final int NIVELES = MINIMOS.length;

    /** Tope de entradas por caché; al llegar se vacía entera. */
    private static final int MAXIMO = 20_000;

    /** Interruptor del camino cacheado. */
    public static boolean activa = true;

    /** Dibuja el hueso en el nivel 0 y sin textura (sin culling de caras). */
    public static void dibujar(
            PoseStack pose,
            GeoBone hueso,
            VertexConsumer vc,
            int luz,
            int overlay,
            int color) {
        dibujar(pose, hueso, vc, luz, overlay, color, 0, null);
    }

    /** {@code ligera} elige el nivel 1 en vez del 0. Sin textura. */
    public static void dibujar(
            PoseStack pose,
            GeoBone hueso,
            VertexConsumer vc,
            int luz,
            int overlay,
            int color,
            boolean ligera) {
        dibujar(pose, hueso, vc, luz, overlay, color, ligera ? 1 : 0, null);
    }

    /** {@code ligera} elige el nivel 1 en vez del 0. */
    public static void dibujar(
            PoseStack pose,
            GeoBone hueso,
            VertexConsumer vc,
            int luz,
            int overlay,
            int color,
            boolean ligera,
            @Nullable ResourceLocation textura) {
        dibujar(pose, hueso, vc, luz, overlay, color, ligera ? 1 : 0, textura);
    }

    /**
     * Dibuja el hueso en el nivel dado. Con textura, cullCaras activo y proyección en
     * perspectiva, se seleccionan solo las caras visibles.
     */
    public static void dibujar(
            PoseStack pose,
            GeoBone hueso,
            VertexConsumer vc,
            int luz,
            int overlay,
            int color,
            int nivel,
            @Nullable ResourceLocation textura) {
        if (hueso.isHidden() || hueso.getCubes().isEmpty()) return;
        // Out-of-range levels are clamped rather than rejected, so a negative level draws at level
        // 0 and anything above 3 draws at level 3 (the coarsest, minimum 4.8).
        nivel = Math.max(0, Math.min(NIVELES - 1, nivel));
        Map<GeoBone, FormaHorneada.Horneado> cache = CACHES[nivel];
        FormaHorneada.Horneado h = cache.get(hueso);
        if (h == null) {
            // vaciado completo al llegar al tope
            if (cache.size() >= MAXIMO) cache.clear();
            h = FormaHorneada.hornear(hueso, MINIMOS[nivel]);
            cache.put(hueso, h);
        }
        if (h.caras() == 0) return;
        PoseStack.Pose p = pose.last();
        Matrix4f m = p.pose();
        Matrix3f nm = p.normal();
        boolean[] visibles = null;
        float[] normales = null;
        if (textura != null
                && Interruptores.cullCaras
                && h.hayCajas()
                && RenderSystem.getProjectionMatrix().m33() == 0f) {
            FormaHorneada.resolver(h, textura, opacidadDe(textura));
            if (h.cerrada() != null) {
                int caras = h.caras();
                if (visiblesPasada.length < caras) {
                    // The shared buffers grow by at least doubling and never shrink;
                    // normalesPasada is resized together so it always holds 3 floats per entry of
                    // visiblesPasada.
                    visiblesPasada = new boolean[Math.max(caras, visiblesPasada.length * 2)];
                    normalesPasada = new float[3 * visiblesPasada.length];
                }
                // visiblesPasada and normalesPasada are static and reused on every call, so this
                // path is single-threaded: the render thread must not draw two bones concurrently.
                FormaHorneada.seleccionar(h, m, nm, visiblesPasada, normalesPasada);
                visibles = visiblesPasada;
                normales = normalesPasada;
            }
        }
        // Escritura rápida por CompatSodium; si no aplica, se usa la escritura de referencia.
        if (Interruptores.escrituraRapida
                && CompatSodium.escribir(
                        vc,
                        h.vertices(),
                        h.normales(),
                        h.tangentes(),
                        visibles,
                        normales,
                        m,
                        nm,
                        color,
                        overlay,
                        luz)) {
            if (Medicion.activa)
                Medicion.caras(CompatSodium.carasEscritas);
            return;
        }
        int escritas =
                FormaHorneada.escribir(
                        h,
                        m,
                        nm,
                        visibles,
                        normales,
                        (x, y, z, c, u, v, ov, lz, nx, ny, nz) ->
                                vc.addVertex(x, y, z, c, u, v, ov, lz, nx, ny, nz),
                        color,
                        overlay,
                        luz);
        if (Medicion.activa)
            Medicion.caras(escritas);
    }

    /**
     * Como {@link #dibujar} con nivel y textura, recortando además las caras fuera de
     * {@code [yMin, yMax]}.
     */
    public static void dibujarRecortado(
            PoseStack pose,
            GeoBone hueso,
            VertexConsumer vc,
            int luz,
            int overlay,
            int color,
            int nivel,
            @Nullable ResourceLocation textura,
            float yMin,
            float yMax) {
        if (hueso.isHidden() || hueso.getCubes().isEmpty()) return;
        nivel = Math.max(0, Math.min(NIVELES - 1, nivel));
        Map<GeoBone, FormaHorneada.Horneado> cache = CACHES[nivel];
        FormaHorneada.Horneado h = cache.get(hueso);
        if (h == null) {
            if (cache.size() >= MAXIMO) cache.clear();
            h = FormaHorneada.hornear(hueso, MINIMOS[nivel]);
            cache.put(hueso, h);
        }
        int caras = h.caras();
        if (caras == 0) return;
        PoseStack.Pose pose2 = pose.last();
        Matrix4f m = pose2.pose();
        Matrix3f nm = pose2.normal();
        // Unlike dibujar, the buffer is grown before culling because the fill below needs room for
        // every face even when no selection is made.
        if (visiblesPasada.length < caras) {
            visiblesPasada = new boolean[Math.max(caras, visiblesPasada.length * 2)];
            normalesPasada = new float[3 * visiblesPasada.length];
        }
        boolean[] visibles = null;
        float[] normales = null;
        if (textura != null
                && Interruptores.cullCaras
                && h.hayCajas()
                && RenderSystem.getProjectionMatrix().m33() == 0f) {
            FormaHorneada.resolver(h, textura, opacidadDe(textura));
            if (h.cerrada() != null) {
                FormaHorneada.seleccionar(h, m, nm, visiblesPasada, normalesPasada);
                visibles = visiblesPasada;
                normales = normalesPasada;
            }
        }
        if (visibles == null) {
            // sin selección: partir de todas las caras visibles
            Arrays.fill(visiblesPasada, 0, caras, true);
            visibles = visiblesPasada;
        }
        // recortarY clears faces outside [yMin, yMax] in the mask and returns how many remain;
        // zero means nothing to draw.
        if (FormaHorneada.recortarY(h, visibles, yMin, yMax) == 0) return; // nada dentro del recorte
        if (Interruptores.escrituraRapida
                && CompatSodium.escribir(
                        vc,
                        h.vertices(),
                        h.normales(),
                        h.tangentes(),
                        visibles,
                        normales,
                        m,
                        nm,
                        color,
                        overlay,
                        luz)) {
            if (Medicion.activa)
                Medicion.caras(CompatSodium.carasEscritas);
            return;
        }
        VertexConsumer destino = vc;
        int escritas =
                FormaHorneada.escribir(
                        h,
                        m,
                        nm,
                        visibles,
                        normales,
                        (x, y, z, c, u, v, ov, lz, nx, ny, nz) ->
                                destino.addVertex(x, y, z, c, u, v, ov, lz, nx, ny, nz),
                        color,
                        overlay,
                        luz);
        if (Medicion.activa)
            Medicion.caras(escritas);
    }

    /** Máscaras de caras por horneado y por arreglo de cubos (por identidad). */
    private static final Map<
            FormaHorneada.Horneado, Map<int[], boolean[]>> CARAS_DE_CUBOS =
            new IdentityHashMap<>();

    /**
     * Dibuja los cubos elegidos del hueso (nivel 0) con las matrices dadas; {@code cubos} nulo
     * dibuja todos.
     *
     * @param cubos los cubos a pintar, por su índice en el hueso
     */
    public static void dibujarCubos(
            Matrix4f m,
            Matrix3f nm,
            GeoBone hueso,
            VertexConsumer vc,
            int luz,
            int overlay,
            int color,
            int @Nullable [] cubos) {
        if (hueso.isHidden() || hueso.getCubes().isEmpty()) return;
        Map<GeoBone, FormaHorneada.Horneado> cache = CACHES[0];
        FormaHorneada.Horneado h = cache.get(hueso);
        if (h == null) {
            if (cache.size() >= MAXIMO) {
                cache.clear();
                // Masks are keyed by the Horneado objects, so they are dropped together with the
                // cache that owns those objects.
                CARAS_DE_CUBOS.clear();
            }
            h = FormaHorneada.hornear(hueso, MINIMOS[0]);
            cache.put(hueso, h);
        }
        if (h.caras() == 0) return;
        // cubos elegidos → máscara de caras
        boolean[] visibles = null;
        if (cubos != null) {
            var porCubos =
                    CARAS_DE_CUBOS.computeIfAbsent(h, k -> new IdentityHashMap<>());
            FormaHorneada.Horneado forma = h;
            visibles =
                    porCubos.computeIfAbsent(
                            cubos, k -> carasDe(forma, k));
        }
        if (Interruptores.escrituraRapida
                && CompatSodium.escribir(
                        vc,
                        h.vertices(),
                        h.normales(),
                        h.tangentes(),
                        visibles,
                        null,
                        m,
                        nm,
                        color,
                        overlay,
                        luz)) {
            if (Medicion.activa)
                Medicion.caras(CompatSodium.carasEscritas);
            return;
        }
        int escritas =
                FormaHorneada.escribir(
                        h,
                        m,
                        nm,
                        visibles,
                        null,
                        (x, y, z, c, u, v, ov, lz, nx, ny, nz) ->
                                vc.addVertex(x, y, z, c, u, v, ov, lz, nx, ny, nz),
                        color,
                        overlay,
                        luz);
        if (Medicion.activa)
            Medicion.caras(escritas);
    }

    /** Máscara de caras de los cubos dados (por el índice de cubo de cada cara). */
    private static boolean[] carasDe(FormaHorneada.Horneado h, int[] cubos) {
        // Each face is marked if its cube index appears in cubos; the cost is faces times cubes,
        // paid once per array thanks to the cache.
        boolean[] v = new boolean[h.caras()];
        int[] cuboDe = h.cubo();
        for (int q = 0; q < v.length; q++) {
            for (int c : cubos) {
                if (c == cuboDe[q]) {
                    v[q] = true;
                    break;
                }
            }
        }
        return v;
    }

    /** Al recargar recursos, vaciar todas las cachés y releer la opacidad de las texturas de bloque. */
    public static void recargar(ResourceManager recursos) {
        for (Map<?, ?> c : CACHES) c.clear();
        CARAS_DE_CUBOS.clear();
        OPACOS.clear();
        for (var t :
                recursos
                        .listResources(
                                "textures/block",
                                r -> r.getNamespace().equals("celestech")
                                        && r.getPath().endsWith(".png"))
                        .keySet()) {
            // Only celestech block textures are preloaded; any other texture is read lazily on
            // first use by opacidadDe or clasificar.
            OPACOS.put(t, leer(recursos, t));
        }
    }

    private record Opacos(int ancho, int alto, BitSet bits, BitSet vacios) {}

    /** Predicado: si la región UV de la textura es completamente opaca. */
    public static FormaHorneada.Opacidad opacidadDe(ResourceLocation textura) {
        Opacos o =
                OPACOS.computeIfAbsent(
                        textura, t -> leer(Minecraft.getInstance().getResourceManager(), t));
        return (u0, v0, u1, v1) -> {
            // The 1e-3 nudges keep UVs that land exactly on a pixel edge from including the
            // neighbour; e.g. u0=0.25, u1=0.5 on a 16-wide texture covers pixels 4..7.
            int x0 = Math.max(0, (int) Math.floor(u0 * o.ancho() + 1e-3));
            int x1 = Math.min(o.ancho() - 1, (int) Math.ceil(u1 * o.ancho() - 1e-3) - 1);
            int y0 = Math.max(0, (int) Math.floor(v0 * o.alto() + 1e-3));
            int y1 = Math.min(o.alto() - 1, (int) Math.ceil(v1 * o.alto() - 1e-3) - 1);
            if (x1 < x0 || y1 < y0) return false; // región vacía: no cuenta como opaca
            // busca por fila el primer píxel no opaco dentro del rango
            for (int y = y0; y <= y1; y++) {
                int base = y * o.ancho();
                // nextClearBit finds the first non-opaque pixel from x0 in this row; if it lies at
                // or before x1 the region is not fully opaque.
                if (o.bits().nextClearBit(base + x0) <= base + x1) return false;
            }
            return true;
        };
    }

    /**
     * Clasifica una región UV de la textura: 0 si todos los píxeles son opacos; 1 si los no
     * opacos son todos transparentes del todo; 2 si hay alguno semitransparente o la región
     * queda vacía.
     */
    public static int clasificar(
            ResourceLocation textura, float u0, float v0, float u1, float v1) {
        Opacos o =
                OPACOS.computeIfAbsent(
                        textura, t -> leer(Minecraft.getInstance().getResourceManager(), t));
        int x0 = Math.max(0, (int) Math.floor(u0 * o.ancho() + 1e-3));
        int x1 = Math.min(o.ancho() - 1, (int) Math.ceil(u1 * o.ancho() - 1e-3) - 1);
        int y0 = Math.max(0, (int) Math.floor(v0 * o.alto() + 1e-3));
        int y1 = Math.min(o.alto() - 1, (int) Math.ceil(v1 * o.alto() - 1e-3) - 1);
        if (x1 < x0 || y1 < y0) return 2;
        boolean todoOpaco = true;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                int i = y * o.ancho() + x;
                if (!o.bits().get(i)) {
                    todoOpaco = false;
                    // semitransparente
                    if (!o.vacios().get(i)) return 2;
                }
            }
        return todoOpaco ? 0 : 1;
    }

    private static Opacos leer(
            ResourceManager recursos,
            ResourceLocation textura) {
        Optional<Resource> recurso =
                recursos.getResource(textura);
        // A missing or unreadable texture becomes a 1×1 map with no bits set, so every region
        // counts as non-opaque and culling never removes a face.
        if (recurso.isEmpty()) return new Opacos(1, 1, new BitSet(), new BitSet());
        try (InputStream in = recurso.get().open();
                NativeImage imagen =
                        NativeImage.read(in)) {
            int ancho = imagen.getWidth();
            int alto = imagen.getHeight();
            BitSet bits = new BitSet(ancho * alto);
            BitSet vacios = new BitSet(ancho * alto);
            // todos los píxeles de una vez, en vez de un getPixelRGBA por píxel
            int[] px = imagen.getPixelsRGBA();
            for (int i = 0; i < px.length; i++) {
                // Only the top byte is taken as alpha: 0xFF sets bits (opaque), 0 sets vacios
                // (fully transparent), anything else leaves both clear (semi-transparent).
                int alfa = px[i] >>> 24;
                if (alfa == 0xFF) bits.set(i);
                else if (alfa == 0) vacios.set(i);
            }
            return new Opacos(ancho, alto, bits, vacios);
        } catch (IOException ex) {
            return new Opacos(1, 1, new BitSet(), new BitSet());
        }
    }
}
