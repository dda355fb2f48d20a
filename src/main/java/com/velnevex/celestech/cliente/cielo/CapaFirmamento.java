/*
 * Draws the star field over the overworld sky on each render stage that DibujoCielo.toca accepts.
 * A static visibility value fades in while goggles are worn or the machine camera is active, and
 * fades out without them. That value is combined with night, rain, shader-pack state and camera
 * zoom into a single sky brightness. Each star from FirmamentoCliente is then drawn at its
 * direction for the current time of day, styled by its archetype's Perfil. The static mode field
 * can swap the whole sky for a test layout.
 */
package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cliente.camara.VistaMaquina;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class CapaFirmamento {

    /** Visibilidad con fundido (0..1): sube con gafas o cámara activas y baja sin ellas. */
    private static float vista;
    /**
     * Time of the previous frame in milliseconds; 0 means no frame has run yet, so the first fade
     * step uses dt 0.
     */
    private static long ultimo;

    private CapaFirmamento() {}

    /** Modo de prueba: 0 = firmamento normal, 1 = muestrario de arquetipos, 2 = rampas de brillo. */
    private static int muestrario;
    /**
     * Any value other than 1 or 2 draws the normal firmament.
     */
    public static void muestrario(int modo) { muestrario = modo; }

    /** Cinco franjas de brillo decreciente, de 54° a 34° de elevación. */
    private static void pintarRampas(DibujoCielo.Sprites s) {
        float[] niveles = {1.0F, 0.40F, 0.15F, 0.06F, 0.02F};
        for (int k = 0; k < niveles.length; k++) {
            // k runs 0..4, giving elevations of 54°, 49°, 44°, 39° and 34°, all on the +z
            // meridian.
            float elev = (54 - k * 5) * (float) (Math.PI / 180.0);
            s.poner(TexturasCielo.Textura.RAMPA, new Vec3(0.0, Mth.sin(elev), Mth.cos(elev)),
                    30.0F, 0.09F, 0.0F, 0xFFFFFF, niveles[k]);
        }
    }

    /** Un astro de cada arquetipo, en filas de ocho. */
    private static void pintarMuestrario(DibujoCielo.Sprites s, float t, float cielo, float zoom) {
        TipoAstro[] tipos = TipoAstro.values();
        for (int k = 0; k < tipos.length; k++) {
            // Columns sit 8° apart and are centred on +z: k%8 = 0 gives -28° and 7 gives +28°.
            float acimut = (k % 8 - 3.5F) * 8.0F * (float) (Math.PI / 180.0);
            // Each new row of eight drops 10°: 50°, then 40°, and so on.
            float elev = (50 - (k / 8) * 10) * (float) (Math.PI / 180.0);
            Vec3 d = new Vec3(-Mth.sin(acimut) * Mth.cos(elev), Mth.sin(elev),
                    Mth.cos(acimut) * Mth.cos(elev));
            // Synthetic ids start at 1000 so each sample gets its own twinkle phase.
            pintar(s, new EstrellaCielo(1000 + k, tipos[k], 0f, 0f), d, t, cielo, zoom);
        }
    }

    /** Identidad visual por arquetipo: color, brillo, textura, tamaño, halo, titileo y cromatismo. */
    private record Perfil(int color, float brillo, TexturasCielo.Textura textura,
                          float tam, float halo, float titileo, float cromatismo) {}

    /** Perfil visual de cada arquetipo. */
    private static Perfil perfil(TipoAstro t) {
        // The switch expression has no default, so a new TipoAstro without a case here stops
        // compilation.
        return switch (t) {
            case ENANA_MARRON -> new Perfil(0xFF7A55, 0.08F, TexturasCielo.Textura.ROJA, 0.50F, 0.40F, 0.0F, 0.0F);
            case VARIABLE_CEFEIDA -> new Perfil(0xFFEFC8, 0.66F, TexturasCielo.Textura.ESTRELLA, 1.05F, 0.60F, 0.8F, 0.2F);
            case ESTRELLA_FULGURANTE -> new Perfil(0xFFBC92, 0.32F, TexturasCielo.Textura.AGUJA, 0.95F, 0.60F, 1.0F, 0.2F);
            case ENANA_NARANJA -> new Perfil(0xFFD4A6, 0.42F, TexturasCielo.Textura.ESTRELLA_SUAVE, 1.00F, 0.55F, 0.9F, 0.15F);
            case ENANA_AMARILLA -> new Perfil(0xFFF1DC, 0.50F, TexturasCielo.Textura.ESTRELLA, 1.00F, 0.40F, 1.0F, 0.2F);
            case ENANA_ROJA -> new Perfil(0xFFB48A, 0.30F, TexturasCielo.Textura.AGUJA, 0.95F, 0.60F, 0.8F, 0.15F);
            case ESTRELLA_AZUL -> new Perfil(0xAFCBFF, 0.82F, TexturasCielo.Textura.SEIS_PUNTAS, 1.15F, 0.50F, 1.1F, 0.5F);
            case GIGANTE_ROJA -> new Perfil(0xFFB27E, 0.70F, TexturasCielo.Textura.ROJA, 1.15F, 0.80F, 0.5F, 0.1F);
            case SUPERGIGANTE_ROJA -> new Perfil(0xFFA06C, 0.88F, TexturasCielo.Textura.ROJA, 1.55F, 1.00F, 0.35F, 0.1F);
            case HIPERGIGANTE -> new Perfil(0xC9DBFF, 1.00F, TexturasCielo.Textura.SEIS_PUNTAS, 1.60F, 1.00F, 0.6F, 0.4F);
            case PULSAR -> new Perfil(0xD9EEFF, 0.28F, TexturasCielo.Textura.FARO, 1.05F, 0.35F, 0.4F, 0.3F);
            case MAGNETAR -> new Perfil(0xE6D2FF, 0.32F, TexturasCielo.Textura.AGUJA, 1.05F, 0.70F, 1.2F, 0.4F);
            case ENANA_BLANCA -> new Perfil(0xE6EEFF, 0.30F, TexturasCielo.Textura.AGUJA, 0.85F, 0.30F, 1.5F, 0.6F);
            case AGUJERO_NEGRO_ESTELAR -> new Perfil(0xBFD0FF, 0.07F, TexturasCielo.Textura.LENTE, 1.00F, 0.2F, 0.0F, 0.0F);
            // El supermasivo se pinta además con su galaxia, aparte, en pintar.
            case AGUJERO_NEGRO_SUPERMASIVO -> new Perfil(0xFFF0DA, 0.55F, TexturasCielo.Textura.LENTE, 1.00F, 0.30F, 0.0F, 0.0F);
            case CUASAR -> new Perfil(0xBFD8FF, 0.60F, TexturasCielo.Textura.SEIS_PUNTAS, 0.95F, 0.60F, 0.7F, 0.3F);
        };
    }

    /** Color base de un arquetipo. */
    static int color(TipoAstro t) { return perfil(t).color(); }

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;

        // Fundido de visibilidad: sube con gafas puestas o cámara activa, baja en 0.6 s sin ellas.
        long ahora = Util.getMillis();
        // dt is capped at 0.1 s so a stall cannot jump the fade. At 60 fps, dt ≈ 0.0167 and each
        // step is ≈ 0.028, so a full fade takes about 0.6 s.
        float dt = ultimo == 0 ? 0 : Math.min(0.1F, (ahora - ultimo) / 1000.0F);
        ultimo = ahora;
        boolean camara = VistaMaquina.activa();
        vista = Mth.clamp(vista + (((Gafas.puestas(mc.player) || camara) ? dt : -dt) / 0.6F), 0F, 1F);
        if (vista <= 0F) return;

        // Brillo del cielo según noche y lluvia; con cámara hay un mínimo y crece con el zoom.
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        float noche = level.getStarBrightness(pt) * 2.0F;
        float lluvia = 1.0F - level.getRainLevel(pt);
        float diaOjo = CompatShaders.packActivo() ? 0.0F : 0.04F;
        // Without a shader pack, daylight still leaves 4% of full brightness; with one, stars
        // appear only as night rises. Rain scales the result down.
        float cieloOjo = (diaOjo + (1.0F - diaOjo) * noche) * lluvia * vista;
        float zoom = VistaMaquina.zoom();
        // With the camera active, brightness never drops below 0.30 × vista and is boosted by
        // zoom. For example, zoom 4 multiplies it by 1.4 + 0.25 × 2 = 1.9.
        float cielo = camara
                ? Math.max(cieloOjo, 0.30F * vista) * (1.4F + 0.25F * Mth.log2(Math.round(zoom)))
                : cieloOjo;
        // Below this level nothing visible would be drawn, so the frame is skipped.
        if (cielo <= 0.01F) return;

        float hora = level.getTimeOfDay(pt);
        // Animation time in seconds drives both twinkling and the per-archetype brightness cycles.
        float t = RelojAnimacion.segundos(level.getGameTime(), pt);
        DibujoCielo.sprites(e, s -> {
            s.compensarHorizonte(true);
            if (muestrario == 1) {
                pintarMuestrario(s, t, cielo, zoom);
                return;
            }
            if (muestrario == 2) {
                pintarRampas(s);
                return;
            }
            for (EstrellaCielo estrella : FirmamentoCliente.estrellas()) {
                Vec3 d = Cielo.direccion(hora, estrella);
                pintar(s, estrella, d, t, cielo, zoom);
            }
        });
    }

    private static void pintar(DibujoCielo.Sprites s, EstrellaCielo estrella, Vec3 d,
                               float t, float cielo, float zoom) {
        TipoAstro tipo = estrella.tipo();
        Perfil a = perfil(tipo);
        int id = estrella.id();

        // Titileo por arquetipo, más vivo cerca del horizonte; el cromatismo desplaza el color.
        float bajo = 1.0F - Mth.clamp((float) Math.abs(d.y) * 2.5F, 0.0F, 1.0F);
        // The two amplitudes sum to 1, so seno stays within -1..1. Mixing the id into the phases
        // keeps stars out of step with each other.
        float seno = 0.6F * Mth.sin(t * 2.1F + id * 2.1F) + 0.4F * Mth.sin(t * 3.7F + id * 5.7F);
        // At the horizon with titileo 1, brightness swings between 0.83 and 1.17.
        float titila = 1.0F + (0.04F + 0.13F * bajo) * a.titileo() * seno;
        float croma = a.cromatismo() * (0.04F + 0.14F * bajo) * seno; // +azulado ↔ -anaranjado

        // A positive croma pulls the colour toward blue and a negative one toward orange, by its
        // magnitude.
        int color = croma >= 0
                ? mezclar(a.color(), 0xB8D0FF, croma) : mezclar(a.color(), 0xFF9C78, -croma);
        float b = a.brillo() * variacion(tipo, t, id);
        float i = cielo * b * titila;

        if (tipo == TipoAstro.AGUJERO_NEGRO_SUPERMASIVO) {
            // Galaxia propia con giro e inclinación derivados del id, más núcleo y lente.
            float giro = id * 1.37F;
            // The fractional part of id × 0.618 places the tilt between 0.35 and 0.75.
            float incl = 0.35F + 0.4F * (((id * 0.618F) % 1F));
            float esplendor = 0.55F * cielo;
            s.poner(TexturasCielo.Textura.GALAXIA, id * 7919L + 5L, d, 16.0F, incl, giro,
                    0xFFFFFF, esplendor);
            // The core and lens shrink as zoom grows; the galaxy keeps a fixed size of 16.
            s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, 3.0F / zoom, 1.0F, 0.0F, color, 0.7F * cielo);
            s.poner(TexturasCielo.Textura.LENTE, d, 3.4F / zoom, 1.0F, 0.0F, 0xFFE2B4, 0.5F * cielo);
            return;
        }

        // A yellow dwarf (b 0.5, tam 1) at zoom 1 gets (1.8 + 3.25) × 1 = 5.05.
        float tam = (1.8F + 6.5F * b) * a.tam() / zoom;
        // The pulsar's roll angle advances at 5 to 11 rad/s depending on id % 7.
        float giroSprite = tipo == TipoAstro.PULSAR ? t * (5 + id % 7) + id : 0f;  // el faro barre

        // Halo amplio y tenue del color del arquetipo.
        if (a.halo() > 0) {
            // The halo is drawn before the main sprite, at 2.3 times its size.
            s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, tam * 2.3F, 1f, 0f,
                    color, i * 0.26F * a.halo());
        }
        s.poner(a.textura(), d, tam, 1f, giroSprite, color, i);

        // Destello extra en el pico de una Fulgurante; chorro en un Cuásar.
        if (tipo == TipoAstro.ESTRELLA_FULGURANTE && b > a.brillo() * 1.25F) {
            s.poner(TexturasCielo.Textura.ESTRELLA, d, tam * 1.5F, 1f, 0f,
                    0xFFE0C4, cielo * (b - a.brillo()) * 0.90F);
        }
        if (tipo == TipoAstro.CUASAR) {
            s.chorro(d, id * 0.9F, 18.0F, 2.2F, 0xAFC8FF, 0.25F * cielo);
        }
    }

    private static int mezclar(int a, int b, float k) {
        // k is clamped, so an oversized croma cannot overshoot either colour. Only 24-bit RGB is
        // returned.
        k = Mth.clamp(k, 0f, 1f);
        int r = (int) (((a >> 16) & 255) * (1 - k) + ((b >> 16) & 255) * k);
        int g = (int) (((a >> 8) & 255) * (1 - k) + ((b >> 8) & 255) * k);
        int bl = (int) ((a & 255) * (1 - k) + (b & 255) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Modulación de brillo por arquetipo: fulguración, pulso de cefeida, pulsar, centelleos. */
    private static float variacion(TipoAstro tipo, float t, int id) {
        return switch (tipo) {
            case ESTRELLA_FULGURANTE -> {
                // f is the position within a 9 s cycle, with the start offset by id.
                float f = (t / 9.0F + id * 0.37F) % 1.0F;
                // Subida rápida al inicio del ciclo y caída exponencial.
                float pico = f < 0.25F
                        ? 1.6F * (float) Math.exp(-f / 0.05F) * Mth.clamp(f / 0.01F, 0F, 1F) : 0F;
                yield 1.0F + pico;
            }
            case VARIABLE_CEFEIDA -> {
                // Over a 6 s cycle, brightness climbs from 0.75 to 1.25 in the first 30%, then
                // falls back over the remaining 70%.
                float f = (t / 6.0F + id * 0.13F) % 1.0F;        // rápido de subida, lento de bajada
                yield 0.75F + 0.5F * (f < 0.3F ? f / 0.3F : 1.0F - (f - 0.3F) / 0.7F);
            }
            // The product of two slow sines wanders between 0.74 and 1.02.
            case SUPERGIGANTE_ROJA -> 0.88F
                    + 0.14F * Mth.sin(t * 0.37F + id) * Mth.sin(t * 0.23F + id * 3);
            // The magnetar flickers between 0.55 and 1.15.
            case MAGNETAR -> 0.85F
                    + 0.3F * Mth.sin(t * 3.1F + id) * Mth.sin(t * 11.7F);
            // Raising the positive half of the sine to the eighth power leaves short pulses up to
            // 1.3. For the rest of the cycle the value stays at 0.7.
            case PULSAR -> 0.7F + 0.6F * (float) Math.pow(
                    Math.max(0F, Mth.sin(t * 9.0F + id)), 8);
            default -> 1.0F;
        };
    }
}
