package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * Sprites del cielo generados una sola vez y registrados como texturas de MC.
 *
 * <p>Cada sprite tiene dos versiones: la normal (RGBA de 8 bits) y la pack (16 bits por canal,
 * con la curva de exponente del pack aplicada).
 */
public final class TexturasCielo {
    /** Sprite del cielo. clase != null = nebulosa procedural (se pide por semilla). */
    public enum Textura {
        ESTRELLA(128),
        /** Estrella suave, sin aspas. */
        ESTRELLA_SUAVE(128),
        AGUJA(128),
        SEIS_PUNTAS(128),
        ROJA(128),
        FARO(128),
        /** Disco redondo. */
        PLANETA(128),
        LENTE(128),
        /** Punto mínimo. */
        PUNTO(128),
        ESTRELLA_GRANDE(256),
        OCHO_PUNTAS(256),
        VIA_LACTEA(2048, 512, false),
        DESTELLO(256),
        CHORRO(128),
        RASTRO(32, 128, false),
        NIEBLA(128),
        PLANETARIA(256, Nebulosas.Clase.PLANETARIA),
        CANGREJO(256, Nebulosas.Clase.FILAMENTOS),
        CASCARON(256, Nebulosas.Clase.CASCARON),
        BIPOLAR(256, Nebulosas.Clase.BIPOLAR),
        ECOS(256, Nebulosas.Clase.ECOS),
        GALAXIA(256, Nebulosas.Clase.ESPIRAL),
        EMISION(256, Nebulosas.Clase.EMISION),
        REFLEXION(256, Nebulosas.Clase.REFLEXION),
        CUMULO(256, Nebulosas.Clase.CUMULO),
        GLOBULAR(256, Nebulosas.Clase.GLOBULAR),
        ELIPTICA(256, Nebulosas.Clase.ELIPTICA),
        /** Disco con corona cálida y halo amplio. */
        RESPLANDOR(256),
        /** Banda en luminancia: degradado vertical. */
        BANDA(16, 1024, false),
        /** Rampa en luminancia: degradado horizontal. */
        RAMPA(256, 16, false),
        /** Blanco sólido: quads de color plano. */
        PLANO(16),
        /** Detalle de polvo: se pide por semilla a {@link Detalle}. */
        DETALLE(2);

        final int ancho, alto;
        final boolean opaca;  // se guarda solo el alfa, sobre blanco
        final Nebulosas.Clase clase; // null = estructural

        Textura(int size) { this(size, size, false, null); }

        Textura(int size, Nebulosas.Clase clase) { this(size, size, false, clase); }

        Textura(int ancho, int alto, boolean opaca) { this(ancho, alto, opaca, null); }

        Textura(int ancho, int alto, boolean opaca, Nebulosas.Clase clase) {
            this.ancho = ancho;
            this.alto = alto;
            this.opaca = opaca;
            this.clase = clase;
        }
    }

    /** Tipo de sprite + semilla que lo eligió (0 = global). */
    public record Clave(Textura t, long semilla) {
        /** Constructor corto con la semilla global (0). */
        public Clave(Textura t) { this(t, 0L); }
    }

    /** Texturas estructurales ya subidas a la GPU (ids[0] normal, ids[1] pack). */
    private static final Map<Textura, ResourceLocation[]> IDS = new EnumMap<>(Textura.class);

    /** Caché LRU de las nebulosas procedurales. Cada entrada guarda los dos ids (normal + pack); al
     *  desalojar una entrada se liberan ambas texturas. */
    private static final int MAX_PROCEDURALES = 72;
    private static final Map<Clave, ResourceLocation[]> PROCEDURALES =
            new LinkedHashMap<>(96, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Clave, ResourceLocation[]> eldest) {
                    // Runs after each put; access order makes the eldest entry the one used least
                    // recently. Both of its textures are released before it is dropped, so the GPU
                    // memory does not outlive the cache entry.
                    if (size() <= MAX_PROCEDURALES) return false;
                    for (ResourceLocation id : eldest.getValue())
                        Minecraft.getInstance().getTextureManager().release(id);
                    return true;
                }
            };
    /** Cálculos pendientes de las nebulosas: se generan en un hilo aparte y el frame solo mira si
     *  terminaron. */
    private static final Map<Clave, CompletableFuture<float[]>> PENDIENTES = new ConcurrentHashMap<>();
    /** Un par de hilos, con prioridad baja. */
    private static final ExecutorService CALCULO = Executors.newFixedThreadPool(2, r -> {
        Thread h = new Thread(r, "celestech-texturas-cielo");
        h.setDaemon(true); // no debe frenar el cierre del juego
        h.setPriority(Thread.MIN_PRIORITY);
        return h;
    });
    /** Cálculo pendiente de la Vía Láctea. */
    private static CompletableFuture<float[]> viaFuturo;
    private static ResourceLocation[] viaIds;
    /** Codo del umbral blando de la versión pack. */
    private static final float UMBRAL_COLA = 0.035f;

    private TexturasCielo() {}

    /** Vía Láctea en dos versiones: [0] normal y [1] pack. */
    private static ResourceLocation viaLactea(boolean pack) {
        if (viaIds == null) {
            if (viaFuturo == null)
                viaFuturo = CompletableFuture.supplyAsync(
                        () -> GeneradorViaLactea.calcular(Textura.VIA_LACTEA.ancho, Textura.VIA_LACTEA.alto), CALCULO);
            // Nothing blocks the render thread; the sky simply skips the Vía Láctea until the
            // calculation is done.
            if (!viaFuturo.isDone()) return null; // aún calculando: el cielo la saltea este frame
            if (viaFuturo.isCompletedExceptionally()) {
                CelesTech.LOGGER.warn("No se pudo calcular la Vía Láctea");
                viaFuturo = null; // se reintenta en el siguiente frame
                return null;
            }
            // isDone is already true and the failure case was handled, so join returns at once
            // without blocking.
            float[] datos = viaFuturo.join();
            viaIds = new ResourceLocation[]{
                    subir("via_lactea", Textura.VIA_LACTEA, datos, false),
                    subir("via_lactea", Textura.VIA_LACTEA, datos, true)};
        }
        return viaIds[pack ? 1 : 0];
    }

    /** Cambia los parámetros del pack: da de baja todas las texturas ya subidas (se regeneran solas
     *  con los nuevos valores) y limpia los cálculos pendientes. */
    public static void afinarPack(float exponente, float brillo) {
        // The new values are set before anything is released, so textures rebuilt on the next
        // request already use them.
        DibujoCielo.fijarPack(exponente, brillo);
        TextureManager texturas = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation[] ids : IDS.values())
            for (ResourceLocation id : ids) texturas.release(id);
        for (ResourceLocation[] ids : PROCEDURALES.values())
            for (ResourceLocation id : ids) texturas.release(id);
        IDS.clear();
        PROCEDURALES.clear();
        // Jobs still running are not cancelled; their results simply stop being read, and the next
        // request starts them again with the new parameters.
        PENDIENTES.clear();
        if (viaIds != null)
            for (ResourceLocation id : viaIds) texturas.release(id);
        viaIds = null;
        viaFuturo = null;
        Detalle.liberarTodo(); // los sprites de polvo también se regeneran
    }

    public static ResourceLocation id(Textura t, boolean pack) { return id(new Clave(t), pack); }

    public static ResourceLocation id(Clave c, boolean pack) {
        Textura t = c.t();

        // El detalle se pide por semilla.
        if (t == Textura.DETALLE) return Detalle.id(c.semilla());

        if (t == Textura.VIA_LACTEA) return viaLactea(pack);

        // Las estructurales se calculan en el acto y quedan en caché (ids[0] normal, ids[1] pack).
        if (t.clase == null) {
            ResourceLocation[] ids = IDS.get(t);
            if (ids == null) {
                float[] datos = calcular(t);
                ids = new ResourceLocation[]{
                        subir(t.name().toLowerCase(Locale.ROOT), t, datos, false),
                        subir(t.name().toLowerCase(Locale.ROOT), t, datos, true)};
                IDS.put(t, ids);
            }
            return ids[pack ? 1 : 0];
        }

        // Las nebulosas procedurales también se cachean, pero su cálculo va a un hilo aparte: hasta
        // que terminan se devuelve null.
        ResourceLocation[] ids = PROCEDURALES.get(c);
        if (ids == null) {
            // computeIfAbsent leaves at most one job per key, even when many frames ask for the
            // same nebula before it finishes.
            CompletableFuture<float[]> f = PENDIENTES.computeIfAbsent(c, k -> CompletableFuture.supplyAsync(
                    () -> Nebulosas.calcular(k.t().clase, k.semilla(), k.t().ancho), CALCULO));
            // The caller has to handle null for a few frames after the first request for a seed.
            if (!f.isDone()) return null; // aún calculando: este frame el objeto queda oculto
            if (f.isCompletedExceptionally()) {
                CelesTech.LOGGER.warn("No se pudo calcular la textura del cielo {} {}", t, c.semilla());
                PENDIENTES.remove(c); // se reintenta en el siguiente frame
                return null;
            }
            float[] datos = f.join();
            // Removed only once its textures are built; if it were removed earlier, the next frame
            // would start a new job for the same key.
            PENDIENTES.remove(c);
            // The seed in hex keeps the ids of different seeds distinct; a negative seed is
            // written as its two's-complement hex digits.
            String nombre = t.name().toLowerCase(Locale.ROOT) + "_" + Long.toHexString(c.semilla());
            ids = new ResourceLocation[]{subir(nombre, t, datos, false), subir(nombre, t, datos, true)};
            PROCEDURALES.put(c, ids);
        }
        return ids[pack ? 1 : 0];
    }

    /** RGBA en float de un sprite estructural; u y v recorren -1..1. */
    private static float[] calcular(Textura t) {
        int w = t.ancho, h = t.alto;
        float[] rgba = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Samples pixel centers, so with 128 pixels u goes from -0.992 to 0.992 and never
                // reaches the edges -1 or 1.
                float u = (x + 0.5f) / w * 2f - 1f;
                float v = (y + 0.5f) / h * 2f - 1f;
                float[] c = pixel(t, u, v);
                int o = (y * w + x) * 4;
                rgba[o]     = c[0];
                rgba[o + 1] = c[1];
                rgba[o + 2] = c[2];
                // Shapes that return only RGB get alpha 1.
                rgba[o + 3] = c.length > 3 ? c[3] : 1f;
            }
        }
        return rgba;
    }

    private static ResourceLocation subir(String base, Textura t, float[] rgba, boolean pack) {
        // La versión pack de las no opacas va en 16 bits por canal.
        if (pack && !t.opaca) return subir16(base + "_pack", t, rgba);
        int w = t.ancho, h = t.alto;
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = (y * w + x) * 4;
                float cr = Mth.clamp(rgba[o], 0f, 1f), cg = Mth.clamp(rgba[o + 1], 0f, 1f),
                        cb = Mth.clamp(rgba[o + 2], 0f, 1f);
                if (t.opaca) {
                    // Solo el alfa, sobre blanco puro.
                    img.setPixelRGBA(x, y, (canal(rgba[o + 3]) << 24) | 0xFFFFFF);
                } else {
                    img.setPixelRGBA(x, y, pack ? pixelPack(cr, cg, cb, x, y)
                            : pixelNormal(cr, cg, cb, x, y));
                }
            }
        }
        String nombre = base + (pack ? "_pack" : "");
        // Only with the celestech.banco property set is the normal version also written as a PNG
        // under screenshots.
        if (!pack && System.getProperty("celestech.banco") != null) try {
            Path ruta = Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots/textura_" + nombre + ".png");
            Files.createDirectories(ruta.getParent());
            img.writeToFile(ruta);
        } catch (IOException e) {
            CelesTech.LOGGER.warn("No se pudo guardar la textura del cielo {}", nombre, e);
        }
        DynamicTexture tex = new DynamicTexture(img);
        // Clamping to the edge keeps bilinear filtering from picking up pixels from the opposite
        // side of the sprite.
        tex.setFilter(true, false);   // bilineal al estirar
        tex.bind();
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        ResourceLocation id = CelesTech.id("cielo/" + nombre);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        return id;
    }

    /** Versión pack en 16 bits por canal: ventana por tipo, curva de exponente del pack, umbral
     *  blando y un alfa que crece con el brillo hasta un techo por tipo. */
    private static ResourceLocation subir16(String nombre, Textura t, float[] rgba) {
        int w = t.ancho, h = t.alto;
        float e = DibujoCielo.exponentePack();
        short[] datos = new short[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            int o = i * 4;
            float u = (i % w + 0.5f) / w * 2f - 1f;
            // Same pixel-center mapping as calcular, so the window lines up with the sprite's
            // data.
            float v = (i / w + 0.5f) / h * 2f - 1f;
            float ventana = ventanaPack(t, u, v);
            // La Vía Láctea se recorta en seco; el resto pasa por el umbral blando.
            boolean cola = t != Textura.VIA_LACTEA;
            float er = (float) Math.pow(cola ? umbralBlando(rgba[o] * ventana)
                    : Mth.clamp(rgba[o] * ventana, 0f, 1f), e);
            float eg = (float) Math.pow(cola ? umbralBlando(rgba[o + 1] * ventana)
                    : Mth.clamp(rgba[o + 1] * ventana, 0f, 1f), e);
            float eb = (float) Math.pow(cola ? umbralBlando(rgba[o + 2] * ventana)
                    : Mth.clamp(rgba[o + 2] * ventana, 0f, 1f), e);
            // Below a peak of about 0.0002 of full scale the pixel is forced to zero, and by about
            // 0.0024 it passes unchanged, so near-black noise left by the curve never lands in the
            // 16-bit data.
            float f = Curvas.suave(0.00019607843f, 0.0023529413f, Math.max(er, Math.max(eg, eb)));
            datos[o]     = (short) Math.round(er * f * 65535f);
            datos[o + 1] = (short) Math.round(eg * f * 65535f);
            datos[o + 2] = (short) Math.round(eb * f * 65535f);
            float claro = Math.max(er, Math.max(eg, eb));
            float techoAlfa = switch (t) {
                case VIA_LACTEA -> 0.25f;
                case RESPLANDOR -> 0.35f;
                case BANDA -> 0.45f;
                default -> 0.08f;
            };
            // Alpha follows the brightest channel after the curve and reaches its per-type ceiling
            // only when that channel reaches the ceiling; e.g. with the default 0.08, any pixel
            // brighter than 0.08 gets full alpha.
            datos[o + 3] = (short) Math.round(Curvas.suave(0f, techoAlfa, claro) * 65535f);
        }
        TexturaPack tex = new TexturaPack(w, h, datos);
        ResourceLocation id = CelesTech.id("cielo/" + nombre);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        return id;
    }

    /** Umbral blando: apaga suave lo más tenue y deja 1 en 1. */
    private static float umbralBlando(float v) {
        float c = Mth.clamp(v, 0f, 1f);
        // Divides by c + 0.035 and rescales by 1.035 so 0 stays 0 and 1 stays 1; e.g. 0.035
        // becomes 0.036, about half of its input, while 0.5 becomes about 0.48.
        return c * c / (c + UMBRAL_COLA) * (1f + UMBRAL_COLA);
    }

    /** Ventana de la versión pack: apaga los bordes del sprite según su tipo. */
    private static float ventanaPack(Textura t, float u, float v) {
        return switch (t) {
            case VIA_LACTEA -> 1f - Curvas.suave(0.65f, 1f, Math.abs(v)); // solo arriba y abajo
            case BANDA, RAMPA, PLANO -> 1f;
            default -> {
                float r = Mth.sqrt(u * u + v * v);
                // Las nebulosas se apagan más cerca del borde que los sprites estructurales.
                float desde = t.clase != null ? 0.85f : 0.6f;
                yield 1f - Curvas.suave(desde, 1f, r);
            }
        };
    }

    /** Textura RGBA16 cargada directo con glTexImage2D. */
    private static final class TexturaPack extends AbstractTexture {
        private final int ancho, alto;
        private final short[] datos;
        TexturaPack(int ancho, int alto, short[] datos) { this.ancho = ancho; this.alto = alto; this.datos = datos; }

        @Override
        public void load(ResourceManager recursos) {
            // The buffer is allocated off the heap because glTexImage2D reads native memory;
            // finally frees it even if the upload fails.
            ShortBuffer buffer = MemoryUtil.memAllocShort(datos.length);
            try {
                buffer.put(datos).flip();
                GlStateManager._bindTexture(getId());
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // 16 bits per channel keep the dark gradients that 8 bits would break into steps
                // after the pack curve.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA16, ancho, alto, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT, buffer);
            } finally {
                MemoryUtil.memFree(buffer);
            }
        }
    }

    /** Versión normal: RGB de 8 bits con un dithering de medio nivel por hash. */
    static int pixelNormal(float cr, float cg, float cb, int x, int y) {
        // The offset spans -0.5/255 to +0.5/255, exactly half a level, which breaks up banding in
        // smooth gradients without visibly shifting the color.
        float d = (hash(x, y, 77) - 0.5f) / 255f;
        // The channels are packed as ABGR, the order setPixelRGBA expects here, with red in the
        // low byte.
        return 0xFF000000 | (canal(cb + d) << 16) | (canal(cg + d) << 8) | canal(cr + d);
    }

    /** Versión pack en 8 bits: curva de exponente del pack y ventana suave sobre el brillo. */
    static int pixelPack(float cr, float cg, float cb, int x, int y) {
        float e = DibujoCielo.exponentePack();
        cr = (float) Math.pow(cr, e);
        cg = (float) Math.pow(cg, e);
        cb = (float) Math.pow(cb, e);
        float brillo = Math.max(cr, Math.max(cg, cb));
        // Brightness below 0.25/255 drops the pixel and above 3/255 it passes whole, keeping the
        // curve's near-black residue out of the 8-bit pack sprite.
        float fuera = Curvas.suave(0.0009803922f, 0.011764706f, brillo);
        // A fully transparent black pixel is returned instead of opaque black, so the darkest
        // areas add nothing to the sky.
        if (fuera <= 0f) return 0;
        int r = canalPack(cr * fuera, x, y, 0);
        int g = canalPack(cg * fuera, x, y, 1);
        int b = canalPack(cb * fuera, x, y, 2);
        // Dithering can still round every channel to zero; that case also becomes transparent
        // black instead of opaque black.
        if ((r | g | b) == 0) return 0;
        // Same ABGR order as pixelNormal, with full alpha.
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    private static int canalPack(float v, int x, int y, int c) {
        float v8 = Mth.clamp(v, 0f, 1f) * 255f;
        // From 16/255 upward the 8-bit steps are fine enough that plain rounding shows no banding.
        if (v8 >= 16f) return Math.round(v8);
        // Por debajo de 16/255 se dithera con el hash en vez de redondear.
        return (int) Math.min(255, v8 + hash(x, y, 101));
    }

    /** Canal de 0–1 a 0–255. */
    private static int canal(float v) {
        return Math.round(Mth.clamp(v, 0f, 1f) * 255f);
    }

    private static float[] pixel(Textura t, float u, float v) {
        float r = Mth.sqrt(u * u + v * v);
        // Fades everything out between radius 0.82 and 1, so the round shapes never touch the
        // square edge of the sprite.
        float borde = 1f - Curvas.suave(0.82f, 1f, r);
        return switch (t) {
            case ESTRELLA -> blanco(estrella(u, v, r, 0.42f, 0.010f) * borde);
            case ESTRELLA_SUAVE -> blanco(estrella(u, v, r, 0f, 0f) * borde);
            case AGUJA -> blanco(Estrellas.aguja(u, v, r) * borde);
            case SEIS_PUNTAS -> blanco(Estrellas.seisPuntas(u, v, r) * borde);
            case ROJA -> blanco(Estrellas.roja(u, v, r) * borde);
            case FARO -> blanco(Estrellas.faro(u, v, r) * borde);
            case PLANETA -> blanco(Estrellas.disco(u, v, r) * borde);
            case LENTE -> blanco(Estrellas.lente(u, v, r) * borde);
            case PUNTO -> blanco(Estrellas.puntoFino(u, v, r) * borde);
            case ESTRELLA_GRANDE -> blanco(Estrellas.estrellaGrande(u, v, r) * borde);
            case OCHO_PUNTAS -> blanco(Estrellas.ochoPuntas(u, v, r) * borde);
            // Estas se calculan en otro lado, no por acá.
            case VIA_LACTEA, PLANETARIA, CANGREJO, CASCARON, BIPOLAR, ECOS, GALAXIA, EMISION,
                 REFLEXION, CUMULO, GLOBULAR, ELIPTICA, DETALLE -> blanco(0f);
            case DESTELLO -> blanco(destello(u, v, r) * borde);
            case CHORRO -> blanco(chorro(u, v));
            case RASTRO -> blanco(rastro(u, v));
            // A Gaussian with variance 0.08: at r=0.4 it falls to about 0.37.
            case NIEBLA -> blanco(exp(-(r * r) / 0.16f) * borde);
            case RESPLANDOR -> escalar(resplandor(r), borde);
            case BANDA -> blanco(banda((v + 1f) / 2f));
            case RAMPA -> blanco((u + 1f) / 2f);
            case PLANO -> blanco(1f);
        };
    }

    /** Sube como potencia hasta el 80% de la altura y se apaga suave en el último tramo. */
    private static float banda(float t) {
        // Reaches 1 at t=0.8 and then fades to 0 at t=1; e.g. t=0.4 gives 0.5^2.2 ≈ 0.22.
        float abajo = (float) Math.pow(Math.min(1f, t / 0.8f), 2.2f);
        return abajo * (1f - Curvas.suave(0.8f, 1f, t));
    }

    /** Quita el 14% más tenue y reescala el resto a 0–1. */
    private static float recorte(float i) {
        float cero = 0.14f;
        // For example 0.57 becomes 0.5 and anything at or below 0.14 becomes 0; 1 stays 1.
        return Math.max(0f, i - cero) / (1f - cero);
    }

    /** Disco con corona de tres exponenciales que caen desde su borde, tinte cálido en el centro y
     *  frío hacia afuera. */
    private static float[] resplandor(float r) {
        float rd = 0.12f; // radio del disco
        float atras = Math.max(0f, r - rd);
        float i = 0.80f   * exp(-atras / 0.03f)     // hilo ceñido
                + 0.34f * exp(-atras / 0.13f)       // corona
                + 0.13f * exp(-atras / 0.40f);      // velo amplio
        // Adentro del disco se atenúa hacia el centro.
        i *= 0.35f + 0.65f * Curvas.suave(0f, rd, r);
        float[] color = mezcla(new float[]{1.00f, 0.93f, 0.78f}, new float[]{0.86f, 0.92f, 1.00f},
                Curvas.suave(0.12f, 0.60f, r));
        return escalar(color, recorte(Math.min(1f, i)));
    }

    /** Estrella con núcleo, halo y aspas opcionales en cruz. largoAspa: caída de las aspas (0 = sin
     *  aspas). anchoAspa: grosor de las aspas. */
    private static float estrella(float u, float v, float r, float largoAspa, float anchoAspa) {
        // 0.002025 is 0.045 squared, so the core falls to 1/e at r=0.045.
        float i = exp(-(r * r) / 0.002025f)            // núcleo
                + 0.28f * exp(-r / 0.09f)              // halo
                + 0.06f * exp(-r / 0.30f);             // velo amplio
        if (largoAspa > 0f) {
            float au = Math.abs(u), av = Math.abs(v);
            // The aspas narrow across the axis and fade along it; with largoAspa 0.42, at |u|=0.42
            // they are at exp(-2.2) ≈ 0.11.
            i += 0.55f * exp(-(v * v) / (anchoAspa * anchoAspa)) * exp(-au / largoAspa * 2.2f);
            i += 0.55f * exp(-(u * u) / (anchoAspa * anchoAspa)) * exp(-av / largoAspa * 2.2f);
        }
        return Math.min(1f, i);
    }

    /** Destello: centro pequeño, aspas finas en cruz y diagonales cortas. */
    private static float destello(float u, float v, float r) {
        float i = exp(-(r * r) / 0.0036f) + 0.35f * exp(-r / 0.12f) + 0.12f * exp(-r / 0.40f);
        float au = Math.abs(u), av = Math.abs(v), aw = 0.012f;
        i += 0.70f * exp(-(v * v) / (aw * aw)) * exp(-au * 2.4f);   // aspa horizontal
        i += 0.70f * exp(-(u * u) / (aw * aw)) * exp(-av * 2.4f);   // aspa vertical
        // Rotates the axes by 45° (0.7071 ≈ 1/√2) to draw the diagonals.
        float u2 = (u - v) * 0.7071f, v2 = (u + v) * 0.7071f;
        i += 0.22f * exp(-(u2 * u2) / (aw * aw * 0.6f)) * exp(-Math.abs(v2) * 5.5f);   // diagonales cortas
        i += 0.22f * exp(-(v2 * v2) / (aw * aw * 0.6f)) * exp(-Math.abs(u2) * 5.5f);
        return Math.min(1f, i);
    }

    /** Estela vertical: caída gaussiana de costado, apagado en los extremos y una textura leve de
     *  ruido a lo largo. */
    private static float rastro(float u, float v) {
        float ancho = exp(-(u * u) / (0.42f * 0.42f));
        float largo = 1f - Curvas.suave(0.45f, 1f, Math.abs(v));
        float tela = 0.82f + 0.18f * fbm(v * 4f, u * 2f, 41, 3);
        return Math.min(1f, ancho * largo * tela);
    }

    /** Chorro que se ensancha y apaga hacia arriba, con nudos de ruido. */
    private static float chorro(float u, float v) {
        float a = (v + 1f) / 2f;
        float ancho = 0.05f + 0.22f * a;                       // se va ensanchando y difuminando
        float nudos = 0.7f + 0.3f * fbm(a * 9.0f, u * 3.0f, 31, 3);
        float i = exp(-(u * u) / (ancho * ancho)) * (1f - Curvas.suave(0.55f, 1f, a)) * nudos;
        return Math.min(1f, i * (0.4f + 0.6f * exp(-a * 2.5f)));
    }

    // --- ruido ---

    private static float hash(int x, int y, int s) {
        // The arithmetic may wrap past the int range; that is expected and the result is still
        // deterministic.
        int h = x * 374761393 + y * 668265263 + s * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Drops the sign bit and divides by 2^31, leaving a value in [0,1).
        return ((h ^ (h >>> 16)) & 0x7fffffff) / 2147483648f;
    }

    private static float ruido(float x, float y, int s) {
        int ix = Mth.floor(x), iy = Mth.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smoothstep on the fraction, so the interpolation has no visible corners at the lattice
        // cells.
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        float a = hash(ix, iy, s), b = hash(ix + 1, iy, s);
        float c = hash(ix, iy + 1, s), d = hash(ix + 1, iy + 1, s);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }

    private static float fbm(float x, float y, int s, int octavas) {
        float suma = 0f, amp = 0.5f, total = 0f;
        for (int o = 0; o < octavas; o++) {
            // Each octave uses a different seed so the layers are not correlated.
            suma += amp * ruido(x, y, s + o * 101);
            total += amp;
            amp *= 0.5f;
            // A factor slightly above 2 keeps the octave lattices from lining up.
            x *= 2.03f;
            y *= 2.03f;
        }
        // Divides by the sum of the amplitudes, so the result stays in [0,1) whatever the number
        // of octaves.
        return suma / total;
    }

    private static float exp(float x) { return (float) Math.exp(x); }

    private static float[] blanco(float i) { return new float[]{i, i, i}; }

    private static float[] escalar(float[] c, float k) {
        return new float[]{c[0] * k, c[1] * k, c[2] * k};
    }

    private static float[] mezcla(float[] a, float[] b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        return new float[]{Mth.lerp(t, a[0], b[0]), Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2])};
    }
}
