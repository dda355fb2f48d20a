package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.CelesTech;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * La piel del técnico convertida a la rampa naranja del holograma por ANÁLISIS DE
 * LUMINANCIA: lo claro va a las luces de la rampa y los valles NO van a negro, arrancan en un
 * naranja apagado. De cada piel salen la textura NORMAL y la LUMINOSA, con una rampa más
 * brillante.
 */
final class PielHolograma {

    private static final ResourceLocation NORMAL = CelesTech.id("silla/piel_holograma");
    private static final ResourceLocation LUMINOSA = CelesTech.id("silla/piel_holograma_luz");

    /**
     * Stops and colors go in pairs and must be the same length, at least 2, with stops ascending.
     */
    private static final float[] PARADA = { 0.0f, 0.40f, 0.80f, 1.0f };
    private static final int[] COLOR = {
            0x3A1D08,   // valle: naranja apagado, no negro
            0xB5620F,   // medios oscuros
            0xFF9A3A,   // medios claros
            0xFFC24D,   // luces
    };
    private static final float[] PARADA_LUZ = { 0.0f, 0.45f, 0.85f, 1.0f };
    private static final int[] COLOR_LUZ = {
            0xB5620F, 0xFF9A3A, 0xFFC24D, 0xFFE2B8,   // los valles ya piden luz en esta capa
    };

    private DynamicTexture normal;
    private DynamicTexture luminosa;
    private ResourceLocation origen;

    /** Depuración: cuántas pieles se rampearon y cuántas se soltaron. */
    static int creadas, liberadas;

    /** La piel a usar: la holograma si se pudo rampear, la original si no (fallo amable). */
    ResourceLocation obtener(ResourceLocation piel) {
        asegurar(piel);
        return normal != null ? NORMAL : piel;
    }

    /** La capa LUMINOSA: rampa más brillante; la original si no se pudo rampear. */
    ResourceLocation obtenerLuminosa(ResourceLocation piel) {
        asegurar(piel);
        return luminosa != null ? LUMINOSA : piel;
    }

    /** (Re)genera las dos texturas la primera vez y cuando llega otra piel. */
    private void asegurar(ResourceLocation piel) {
        // Rebuilds only when the skin changes. A failed attempt leaves normal null, so it is
        // retried on every call.
        if (normal != null && piel.equals(origen)) return;
        liberar();
        try {
            crear(piel);
        } catch (RuntimeException | LinkageError e) {
            CelesTech.LOGGER.warn("Silla: no se pudo convertir la piel a la rampa naranja: {}", e.toString());
            liberar();
        }
    }

    private void crear(ResourceLocation piel) {
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture t = mc.getTextureManager().getTexture(piel);
        t.bind();
        // The width and height are read from the bound GL texture, since AbstractTexture does not
        // expose them.
        int w = GlStateManager._getTexLevelParameter(3553, 0, 4096); // GL_TEXTURE_WIDTH
        int h = GlStateManager._getTexLevelParameter(3553, 0, 4097); // GL_TEXTURE_HEIGHT
        // The 1024 limit bounds the three RGBA images allocated below, about 4 MB each at most.
        if (w <= 0 || h <= 0 || w > 1024 || h > 1024) {
            throw new IllegalStateException("tamaño de piel raro " + w + "×" + h);
        }
        NativeImage fuente = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        NativeImage salidaNormal = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        NativeImage salidaLuz = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        try {
            fuente.downloadTexture(0, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = fuente.getPixelRGBA(x, y);
                    int a = p >>> 24;
                    // Rec. 601 weights. NativeImage stores pixels as ABGR, so red is the low byte.
                    float lum = ((0.299f * (p & 0xFF))
                            + (0.587f * ((p >> 8) & 0xFF))
                            + (0.114f * ((p >> 16) & 0xFF))) / 255f;
                    // Más estirada hacia las luces.
                    lum = Mth.clamp((float) Math.pow(lum, 0.65) * 1.2f, 0f, 1f);
                    // Color de salida en orden ABGR de NativeImage.setPixelRGBA.
                    salidaNormal.setPixelRGBA(x, y, abgr(a, rampa(lum, PARADA, COLOR)));
                    salidaLuz.setPixelRGBA(x, y, abgr(a, rampa(lum, PARADA_LUZ, COLOR_LUZ)));
                }
            }
        } catch (RuntimeException e) {
            salidaNormal.close();
            salidaLuz.close();
            throw e;
        } finally {
            fuente.close(); // se libera aunque el bucle lance
        }
        normal = new DynamicTexture(salidaNormal);
        luminosa = new DynamicTexture(salidaLuz);
        mc.getTextureManager().register(NORMAL, normal);
        mc.getTextureManager().register(LUMINOSA, luminosa);
        origen = piel;
        creadas++;
    }

    /** RGB en el orden ABGR que espera NativeImage.setPixelRGBA. */
    private static int abgr(int alfa, int rgb) {
        return (alfa << 24) | ((rgb & 0xFF) << 16) | (((rgb >> 8) & 0xFF) << 8) | ((rgb >> 16) & 0xFF);
    }

    /** Color de la rampa por luminancia, con interpolación por segmento. */
    private static int rampa(float lum, float[] parada, int[] color) {
        int i = 0;
        while (i < parada.length - 2 && lum > parada[i + 1]) i++;
        float f = (lum - parada[i]) / (parada[i + 1] - parada[i]);
        // The clamp covers luminances outside the 0..1 stops.
        f = Mth.clamp(f, 0f, 1f);
        float r = Mth.lerp(f, (color[i] >> 16) & 0xFF, (color[i + 1] >> 16) & 0xFF);
        float g = Mth.lerp(f, (color[i] >> 8) & 0xFF, (color[i + 1] >> 8) & 0xFF);
        float b = Mth.lerp(f, color[i] & 0xFF, color[i + 1] & 0xFF);
        return (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
    }

    void liberar() {
        if (normal == null && luminosa == null) return;
        Minecraft mc = Minecraft.getInstance();
        // release closes the texture, so the DynamicTexture fields must not be reused afterwards.
        if (normal != null) mc.getTextureManager().release(NORMAL);   // su dueño es el gestor
        if (luminosa != null) mc.getTextureManager().release(LUMINOSA);
        normal = null;
        luminosa = null;
        origen = null;
        liberadas++;
    }
}
