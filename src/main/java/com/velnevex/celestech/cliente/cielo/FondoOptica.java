package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fondo de estrellas TELESCÓPICO, generado de forma procedural con una teselación HIERÁRQUICA de
 * celdas en bandas de declinación sin costuras. Sólo se dibuja cuando la magnitud límite pasa de la
 * de simple vista; al subir el zoom el campo se estrecha, entran niveles de celdas más finos y
 * aparecen estrellas cada vez más débiles.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class FondoOptica {

    /** Tamaño de celda del nivel 0 (vista normal), en grados. */
    private static final float CELDA = 8f;
    /** Semillas por celda. */
    private static final int POR_CELDA = 3;
    /** Número de niveles: el más fino tiene celdas de {@code CELDA / 2^(NIVELES-1)} = 0,0625°. */
    private static final int NIVELES = 8;

    private FondoOptica() {}

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        // Only draws during the sky stage handled by DibujoCielo and when CampoEstelar reports the
        // camera view is active.
        if (!DibujoCielo.toca(e) || !CampoEstelar.enCamara()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;

        float zoom = CampoEstelar.zoom();
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        float lm = CampoEstelar.magnitudLimite(level, pt, zoom, true);
        // Below magnitude 6.6 the normal naked-eye background covers the sky, so this layer would
        // only add duplicate stars.
        if (lm < 6.6f) return; // a simple vista manda el fondo normal

        float hora = level.getTimeOfDay(pt);
        Camera camara = e.getCamera();
        Vec3 centro = new Vec3(camara.getLookVector());
        float[] esfera = Cielo.esfera(hora, centro);
        double fov = CampoEstelar.campo() * 1.05;
        // The radius is a little wider than the field so stars do not pop in at the edges. It is
        // capped at 90° because the cone test in celdas uses its cosine.
        float radio = (float) Math.min(90, fov * 1.05);
        // nivel más fino que hace falta: uno más cada vez que el campo se reduce a la mitad por
        // debajo de 96°
        float finoF = (float) (Math.log(96f / radio) / Math.log(2));
        // For example, a 12° radius gives log2(8) = 3, so levels 0 to 3 are drawn. The radius can
        // never exceed 90°, so finoF is always above 0 and at least level 1 is drawn. The finest
        // level is capped at NIVELES - 1.
        int fino = Math.min(NIVELES - 1, (int) Math.ceil(finoF));
        Quaternionf giro = Cielo.giro(hora);
        float tam = CampoEstelar.escalaZoom(zoom);
        float ganancia = CampoEstelar.gananciaZoom(zoom);
        float[] polo = CatalogoEstelar.ejesGalacticos()[0];
        // la luz de la luna baja un poco la magnitud límite del fondo
        Vec3 sol = Cielo.direccion(hora, 0f, 0f);
        float luna = CampoEstelar.luminosidadLuna(level, sol);
        float noche = (float) Math.pow(CampoEstelar.noche(level, pt), 0.5);

        DibujoCielo.sprites(e, s -> {
            for (int nivel = 0; nivel <= fino; nivel++) {
                // Each unit of moon brightness lowers the background limit by 1.6 magnitudes.
                // Every level gets the same limit, so finer levels fade out first.
                celdas(s, giro, esfera[0], esfera[1], radio, centro, nivel, tam, ganancia, lm - 1.6f * luna, polo);
            }
        });
    }

    private static void celdas(
            DibujoCielo.Sprites s, Quaternionf giro, float ra0, float dec0, float radio, Vec3 centro,
            int nivel, float tam, float ganancia, float lm, float[] polo) {
        // Cell size halves with each level: level 3 gives 8 / 8 = 1°.
        float lado = CELDA / (1 << nivel);
        float coseno = Mth.cos(radio * 0.017453292f);
        // Band index j counts from the south pole. The declination range is clamped to ±90 so j
        // stays inside the sphere.
        int j0 = (int) Math.floor((Math.max(-90, dec0 - radio) + 90) / lado);
        int j1 = (int) Math.floor((Math.min(90, dec0 + radio) + 90) / lado);
        for (int j = j0; j <= j1; j++) {
            float decBanda = -90 + (j + 0.5f) * lado;
            // The number of cells follows cos(δ), so cells keep a similar width in degrees. Near
            // the pole this rounds down, and the minimum of 1 keeps at least one cell per band.
            int enBanda = Math.max(1, Math.round(360 * Mth.cos(decBanda * 0.017453292f) / lado));
            float ancho = 360f / enBanda;
            // semiancho del campo en ascensión recta, ensanchado por 1/cos(δ) del borde de la banda
            // más cercano al polo
            float abre = Math.abs(dec0) + radio >= 89
                    ? 180f
                    : radio / Math.max(0.05f, Mth.cos(Math.min(89f, Math.abs(decBanda) + lado) * 0.017453292f));
            // i0 and i1 may be negative or go past enBanda. floorMod below wraps them around
            // 0°/360°.
            int i0;
            int i1;
            if (abre >= 180f) { // el campo alcanza el polo: la banda entera
                i0 = 0;
                i1 = enBanda - 1;
            } else {
                i0 = (int) Math.floor((ra0 - abre) / ancho);
                i1 = (int) Math.floor((ra0 + abre) / ancho);
            }
            for (int i = i0; i <= i1; i++) {
                int ic = Math.floorMod(i, enBanda);
                // The seed uses the wrapped index, so a cell reached from either side of 0° always
                // produces the same stars.
                long h = semilla(nivel, j, ic);
                for (int k = 0; k < POR_CELDA; k++) {
                    // Each seed is mixed from the previous hash plus k. The whole sequence is
                    // deterministic for each cell.
                    h = mezclar(h + k);
                    // Separate bit fields of one hash: bits 0–47 give u, v and w, bits 48–55 give
                    // the colour, and bits 56–63 give the density test.
                    float u = (h & 0xFFFFL) / 65535f;
                    float v = ((h >>> 16) & 0xFFFFL) / 65535f;
                    float w = ((h >>> 32) & 0xFFFFL) / 65535f;
                    float ra = (ic + u) * ancho;
                    float dec = -90 + (j + v) * lado;
                    Vector3f local = Cielo.local(ra, dec);
                    // densidad según la latitud galáctica: cerca del plano de la Vía Láctea sobreviven
                    // casi todas las estrellas, lejos de él sólo un 30 %
                    float dark = (float) Math.toDegrees(Math.asin(Mth.clamp(
                            local.x * polo[0] + local.y * polo[1] + local.z * polo[2], -1, 1)));
                    float oscuro = 0.3f + 0.7f * (float) Math.exp(-Curvas.sq(dark / 22f));
                    // Compares one random byte against the survival fraction for this galactic
                    // latitude.
                    if (((h >>> 56) & 0xFFL) / 255f > oscuro) continue;
                    Vector3f d = giro.transform(local);
                    // Cone test against the view direction. Stars outside the radius are dropped,
                    // even inside cells that were visited.
                    if (d.x * centro.x + d.y * centro.y + d.z * centro.z < coseno) continue;
                    // magnitud: más débil cuanto más fino el nivel, con algo de dispersión
                    float m = 6.7f + 0.95f * nivel + 1.2f * (float) Math.sqrt(w);
                    // entrada suave desde un cuarto de magnitud por encima del límite
                    float vis = Mth.clamp((lm - m) / 1.0f + 0.25f, 0, 1);
                    // For example, at level 0 with w = 0 the magnitude is 6.7, and at level 7 with
                    // w = 1 it is 14.55. vis is 0 at lm + 0.25 and reaches 1 at lm - 0.75.
                    if (vis <= 0.004f) continue;
                    float b = CampoEstelar.brilloVisual(m) * vis;
                    // The byte divided by 256 stays below 1, so the index always falls within 0–7
                    // of COLORES.
                    int color = COLORES[(int) (((h >>> 48) & 0xFFL) / 256f * COLORES.length)];
                    // mancha PEQUEÑA y nítida; la ganancia del zoom ajusta su brillo
                    s.poner(
                            TexturasCielo.Textura.PUNTO, new net.minecraft.world.phys.Vec3(d.x, d.y, d.z),
                            tam * (1.45f + 1.5f * b), 1f, 0f, color, Math.min(1.6f, b * 1.15f * ganancia));
                }
            }
        }
    }

    /** Semilla estable por celda y nivel. */
    private static long semilla(int nivel, int j, int i) {
        // Multiplication binds tighter than ^. The factor nivel + 1 keeps level 0 from cancelling
        // out the level term.
        return mezclar(0x5DEECE66DL * (nivel + 1) ^ j * 0x9E3779B97F4A7C15L ^ i * 0xC2B2AE3D27D4EB4FL);
    }

    /**
     * Bit mixer for the hash: it spreads nearby seeds into unrelated 64-bit values.
     */
    private static long mezclar(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Tonos de estrella, de cálido a frío. */
    private static final int[] COLORES = {
        0xFFB07A, 0xFFC99A, 0xFFDDB8, 0xFFEBD2, 0xFFF4E6, 0xF2F4FF,
        0xDCE6FF, 0xC4D6FF
    };
}
