package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Cielo diurno: la aureola del sol, un velo tenue de día, el crepúsculo hacia el sol y el
 * cinturón de Venus en el lado opuesto. Bajo shaders solo se dibuja un crepúsculo acotado.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class CapaSol {

    static final float RADIO_SOL = 15f;
    static final float RADIO_LUNA = 8f;
    /**
     * R0 is not used in this class.
     */
    static final float R0 = 0.12f;

    private CapaSol() {}

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        ClientLevel level = Minecraft.getInstance().level;
            if (level == null || level.dimension() != Level.OVERWORLD) return;
            if (Minecraft.getInstance().gameRenderer.getMainCamera().getFluidInCamera()
                    == FogType.WATER) return;

            float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
            Vec3 d = Cielo.direccion(level.getTimeOfDay(pt), 0f, 0f);
            // Below y = -0.32 the sun is far enough under the horizon that none of the effects
            // reach it.
            if (d.y < -0.32) return; // la tierra manda

            float y = (float) d.y;
            float claro = 1f - level.getRainLevel(pt);
            if (claro <= 0.02f) return;
            boolean pack = CompatShaders.packActivo();

            // Pesos: qué tan bajo está el sol y qué tan visible sobre el horizonte.
            float baja = Mth.clamp(1f - y / 0.33f, 0f, 1f);
            // Fades in from y = -0.05 and reaches full at y = 0.07.
            float visible = Mth.clamp((y + 0.05f) / 0.12f, 0f, 1f);
            // The 1.5 exponent keeps the tint whiter until the sun gets low.
            int tinte = mezclar(0xFFF4DC, 0xFF9650, (float) Math.pow(baja, 1.5));
            float k = claro * visible;
            DibujoCielo.sprites(e, s -> {
            // La aureola. Bajo shaders no se dibuja.
            if (!pack) s.poner(TexturasCielo.Textura.RESPLANDOR, d, 125f, 1f, 0f, tinte, 0.28f * k);
            if (!pack) s.poner(TexturasCielo.Textura.RESPLANDOR, d, 237.5f, 1f, 0f, tinte, 0.14f * k);
            // The sun's azimuth in the XZ plane. It must use the same convention as haciaDonde (x
            // = cos, z = sin) so the mantles line up with the sun.
            float acimutSol = (float) Mth.atan2(d.z, d.x);

            if (pack) {
                // Bajo shaders solo entra el crepúsculo acotado.
                crepusculoPack(s, y, acimutSol, claro);
                return;
            }

            // Un velo azulado, muy tenue, de día.
            float dia = Curvas.suave(0f, 0.30f, y) * claro;
            if (dia > 0.01f) {
                anillo(s, 24, -2f, 22f, 0xCFE2FF, 0.12f * dia);
            }

            // Crepúsculo: un manto anaranjado sobre el horizonte, hacia el sol.
            float crep = Curvas.suave(-0.32f, -0.10f, y) * Curvas.suave(0.45f, 0.95f, baja) * claro;
            if (crep > 0.01f) {
                horizonte(s, acimutSol, (float) Math.PI / 3.6f, -3f, 14f, 0xFF8A45, 0.35f * crep);
            }
            // Cinturón de Venus: en el lado anti-solar.
            float cinturon = Curvas.suave(0.03f, -0.03f, y)
                    * (1f - Curvas.suave(-0.15f, -0.27f, y)) * claro;
            if (cinturon > 0.01f) {
                horizonte(s, acimutSol + (float) Math.PI, (float) Math.PI / 3f, -2f, 18f,
                        0xE8949F, 0.20f * cinturon);
            }
        });
    }

    /**
     * Crepúsculo bajo shaders: dos anillos tenues alrededor del horizonte y un manto hacia
     * el sol, solo mientras el sol está cerca del horizonte.
     */
    private static void crepusculoPack(DibujoCielo.Sprites s, float y, float acimutSol, float claro) {
        // Sube al acercarse el sol al horizonte y se apaga cuando ya ha salido.
        float tImagen = Curvas.suave(-0.27f, -0.02f, y) * (1f - Curvas.suave(0.05f, 0.16f, y)) * claro;
        if (tImagen > 0.01f) {
            anillo(s, 24, -8f, 88f, 0x2A3C80, 0.34f * tImagen); // velo azul
            anillo(s, 36, -6f, 24f, 0x8A4E86, 0.30f * tImagen); // franja violeta baja
            // Manto anaranjado hacia el sol.
            horizonte(s, acimutSol, (float) Math.PI / 3f, -6f, 26f, 0xFF7A3C, 0.55f * tImagen);
        }
    }

    /** Manto gaussiano sobre el horizonte: pico en el azimut, cae hacia los flancos. */
    private static void horizonte(DibujoCielo.Sprites s, float centro, float ancho,
                                  float abajoGrados, float arribaGrados, int color, float intensidad) {
        int n = 144;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (Mth.TWO_PI * i / n);
            float a1 = (float) (Mth.TWO_PI * (i + 1) / n);
            // wrapDegrees brings the difference into [-180, 180), so the gaussian is continuous
            // across the 0/2π seam.
            float diff = Mth.wrapDegrees(((a0 + a1) / 2f - centro) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            // Se resta un poco para que los flancos lleguen a cero.
            float peso = Math.max(0f, (float) Math.exp(-(diff / ancho) * (diff / ancho)) - 0.06f) / 0.94f;
            if (peso <= 0.002f) continue;
            quad(s, a0, a1, abajoGrados, arribaGrados, color, intensidad * peso);
        }
    }

    /** Un anillo entero alrededor del horizonte. */
    private static void anillo(DibujoCielo.Sprites s, int n, float abajoGrados,
                               float arribaGrados, int color, float intensidad) {
        for (int i = 0; i < n; i++) {
            quad(s, (float) (Mth.TWO_PI * i / n), (float) (Mth.TWO_PI * (i + 1) / n),
                    abajoGrados, arribaGrados, color, intensidad);
        }
    }

    /** Un trozo de cascarón esférico entre dos curvas de altitud. */
    private static void quad(DibujoCielo.Sprites s, float a0, float a1, float abajoGrados,
                             float arribaGrados, int color, float intensidad) {
        float abajo = abajoGrados * Mth.DEG_TO_RAD;
        float arriba = arribaGrados * Mth.DEG_TO_RAD;
        // The corner order (top, bottom, bottom, top) matches the UV array: v = 0 at the top of
        // the band, v = 1 at the bottom.
        Vector3f[] esquinas = {
                haciaDonde(a0, arriba), haciaDonde(a0, abajo),
                haciaDonde(a1, abajo), haciaDonde(a1, arriba)
        };
        // UV de cuadro completo.
        s.cuadro(TexturasCielo.Textura.BANDA, esquinas, new float[]{0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f},
                color, intensidad);
    }

    private static Vector3f haciaDonde(float acimut, float altura) {
        return new Vector3f(Mth.cos(acimut) * Mth.cos(altura), Mth.sin(altura), Mth.sin(acimut) * Mth.cos(altura));
    }

    /** Mezcla lineal de colores RGB (sin alfa). */
    static int mezclar(int a, int b, float k) {
        k = Mth.clamp(k, 0f, 1f);
        // Casting to int truncates, so a channel can come out one unit below the exact value.
        int r = (int) Mth.lerp(k, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(k, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) Mth.lerp(k, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }
}
