package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cielo.Remanente;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Fin de vida de las estrellas en el cielo del cliente: un PRECURSOR de inestabilidad antes del
 * evento, un FOGONAZO brillante que se apaga, y una NEBULOSA de remanente con su fuente central,
 * cada uno distinto según el tipo de astro. Además, el sonido y, para las muertes más brillantes,
 * un destello en pantalla, el tinte del horizonte y un temblor breve.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class ExplosionesCielo {

    /** Segundos que tarda un remanente en apagarse al final de su vida en el cielo. */
    private static final float APAGARSE = 180f;

    // ---- Catálogo de finales -------------------------------------------------------

    enum Precursor { NADA, LLAMARADAS, IMPLOSION, PULSOS, HELIO, GIRO, CAMPO }

    /** Remanente difuso; {@link #textura} null = sin nebulosa. */
    enum Nebulosa {
        NINGUNA(null), PLANETARIA(TexturasCielo.Textura.PLANETARIA),
        CANGREJO(TexturasCielo.Textura.CANGREJO), CASCARON(TexturasCielo.Textura.CASCARON),
        BIPOLAR(TexturasCielo.Textura.BIPOLAR), ECOS(TexturasCielo.Textura.ECOS);

        final TexturasCielo.Textura textura;
        Nebulosa(TexturasCielo.Textura t) { this.textura = t; }
    }

    /** Fuente que queda en el centro del remanente. */
    enum Centro { NADA, BRASA, ENANA_BLANCA, PULSAR, ESTRELLA_NEUTRONES, MAGNETAR, AGUJERO }

    /**
     * Receta visual de una muerte. {@code pico/tamPico} = brillo y tamaño del fogonazo.
     * {@code caida} la escala en segundos de su apagado. {@code tPre/pre} la duración del aviso y su tipo.
     */
    record Muerte(Precursor pre, float tPre, float pico, float tamPico, int colPico, int colTarde,
                  float caida, Nebulosa neb, float tamNeb, float brilloNeb, float tCrece,
                  int tinte, Centro centro, float chorros) {}

    private static final Map<TipoAstro, Muerte> MUERTES = new EnumMap<>(TipoAstro.class);

    /**
     * A later entry for the same type replaces the earlier one.
     */
    private static void m(TipoAstro t, Muerte m) { MUERTES.put(t, m); }

    static {
        m(TipoAstro.ENANA_MARRON, new Muerte(Precursor.IMPLOSION,   2.5f, 0.8f, 10.5f, 0xFFD2A8, 0xFF7A48, 10f, Nebulosa.CASCARON,  9f, 0.22f, 12f, 0xFFB898, Centro.BRASA,          0f));
        m(TipoAstro.ENANA_ROJA,      new Muerte(Precursor.LLAMARADAS, 3.0f, 0.8f, 15.0f, 0xFFE6D2, 0xFF9474, 14f, Nebulosa.PLANETARIA, 22f, 0.55f, 15f, 0xFFFFFF, Centro.ENANA_BLANCA,    0f));
        m(TipoAstro.ESTRELLA_FULGURANTE, new Muerte(Precursor.LLAMARADAS, 4.5f, 0.8f, 16.5f, 0xFFEAD6, 0xFF9474, 14f, Nebulosa.PLANETARIA, 25f, 0.6f, 15f, 0xFFF4F0, Centro.ENANA_BLANCA,  0f));
        m(TipoAstro.ENANA_NARANJA,   new Muerte(Precursor.PULSOS,    3.0f, 0.8f, 15.0f, 0xFFF2DE, 0xFFB284, 16f, Nebulosa.PLANETARIA, 28f, 0.65f, 17.5f, 0xFFFFFF, Centro.ENANA_BLANCA, 0f));
        m(TipoAstro.ENANA_AMARILLA,  new Muerte(Precursor.HELIO,     3.0f, 0.8f, 16.5f, 0xFFF6EA, 0xFFC294, 16f, Nebulosa.PLANETARIA, 31f, 0.7f,  17.5f, 0xFFFFFF, Centro.ENANA_BLANCA, 0f));
        m(TipoAstro.ENANA_BLANCA,    new Muerte(Precursor.IMPLOSION,  2.0f, 1.5f, 33.0f, 0xEEF4FF, 0xFFB486, 25f, Nebulosa.CASCARON, 29f, 0.6f, 15f, 0xFFE8E2, Centro.NADA, 0f));
        m(TipoAstro.ESTRELLA_AZUL,   new Muerte(Precursor.IMPLOSION,  2.5f, 1.4f, 30.0f, 0xDCE8FF, 0xFFA474, 30f, Nebulosa.CANGREJO,  40f, 0.75f, 17.5f, 0xFFFFFF, Centro.PULSAR, 0f));
        m(TipoAstro.GIGANTE_ROJA,    new Muerte(Precursor.PULSOS,     4.0f, 0.8f, 18.0f, 0xFFEAD6, 0xFF9464, 18f, Nebulosa.BIPOLAR,   26f, 0.6f,  20f, 0xFFD4C4, Centro.ENANA_BLANCA, 0f));
        m(TipoAstro.VARIABLE_CEFEIDA, new Muerte(Precursor.PULSOS,    5.0f, 0.8f, 21.0f, 0xFFEACA, 0xFF8454, 20f, Nebulosa.ECOS,      33f, 0.7f,  20f, 0xFFFFFF, Centro.ENANA_BLANCA, 0f));
        m(TipoAstro.SUPERGIGANTE_ROJA, new Muerte(Precursor.IMPLOSION, 3.5f, 1.6f, 36.0f, 0xE8F0FF, 0xFF9464, 40f, Nebulosa.CASCARON,  35f, 0.75f, 20f, 0xFFFFFF, Centro.ESTRELLA_NEUTRONES, 0f));
        m(TipoAstro.HIPERGIGANTE,    new Muerte(Precursor.IMPLOSION,  3.0f, 2.2f, 45.0f, 0xE0ECFF, 0xFFB484, 45f, Nebulosa.BIPOLAR,   40f, 0.8f,  22.5f, 0xFFDFCC, Centro.AGUJERO, 52f));
        m(TipoAstro.PULSAR,          new Muerte(Precursor.GIRO,       3.5f, 0.8f, 21.0f, 0xE0F4FF, 0xA4CCFF, 10f, Nebulosa.CANGREJO,  26f, 0.6f,  12.5f, 0xFFFFFF, Centro.PULSAR,    20f));
        m(TipoAstro.MAGNETAR,        new Muerte(Precursor.CAMPO,      3.5f, 1.2f, 27.0f, 0xF0E2FF, 0xCAA4FF, 6f,  Nebulosa.CASCARON,  15f, 0.4f,  12f,   0xE2CCFF, Centro.MAGNETAR,  0f));
        m(TipoAstro.AGUJERO_NEGRO_ESTELAR,       new Muerte(Precursor.CAMPO,      2.0f, 1.0f, 24.0f, 0xD8E4FF, 0xFFB484, 25f, Nebulosa.ECOS,      20f, 0.5f,  15f, 0xFFDAC4, Centro.AGUJERO,    24f));
        m(TipoAstro.AGUJERO_NEGRO_SUPERMASIVO,   new Muerte(Precursor.CAMPO,      2.5f, 1.2f, 30.0f, 0xFFF2DA, 0xFFB474, 30f, Nebulosa.ECOS,      29f, 0.6f,  17.5f, 0xFFDFB4, Centro.AGUJERO,    36f));
        m(TipoAstro.CUASAR,          new Muerte(Precursor.CAMPO,      2.5f, 1.5f, 33.0f, 0xD8E8FF, 0xA4C4FF, 30f, Nebulosa.ECOS,      22f, 0.45f, 17.5f, 0xC8DCFF, Centro.AGUJERO,    68f));
    }

    /** Duración (s) del aviso antes del evento de cada tipo; 0 si el tipo no tiene receta. */
    public static float precursor(TipoAstro t) {
        Muerte m = MUERTES.get(t);
        // A type with no entry shows no warning and is left out of the drawing, the sound and the
        // effects on the world.
        return m == null ? 0f : m.tPre();
    }

    // ---- Estado por remanente -------------------------------------------------------

    private static final Map<Integer, Forma> FORMAS = new HashMap<>();

    /** Geometría estable por remanente, derivada de su id. */
    private record Forma(float giro, float aspecto, float eje, long semilla) {
        static Forma de(int id) {
            // The fixed seed makes the geometry depend only on the id, so it comes out the same on
            // every client and every restart.
            Random r = new Random(id * 7919L + 13);
            return new Forma(r.nextFloat() * Mth.TWO_PI, 0.78f + 0.22f * r.nextFloat(),
                    r.nextFloat() * Mth.TWO_PI, id * 131L + 7);
        }
    }

    private static final Set<Integer> SONADOS = new HashSet<>();

    private ExplosionesCielo() {}

    // ---- Dibujo ----------------------------------------------------------------------

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        if (FirmamentoCliente.remanentes().isEmpty()) return;
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;

        // Night factor: star brightness times 2, so at full night it is about 1. Rain takes away
        // up to 70% of the light. Even in full day, 12% of the night brightness is kept.
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        float noche = level.getStarBrightness(pt) * 2f;
        float lluvia = 1f - level.getRainLevel(pt) * 0.7f;
        float brilloNoche = (0.12f + 0.88f * noche) * lluvia;
        float hora = level.getTimeOfDay(pt);
        double ahora = RelojAnimacion.exacto(level.getGameTime(), pt);

        DibujoCielo.sprites(e, s -> {
            for (Remanente x : FirmamentoCliente.remanentes()) {
                // Ticks since the event divided by 20 gives seconds. Each remnant is drawn from 0
                // to 1200 s (20 minutes), and anything outside that window is skipped.
                float t = (float) ((ahora - x.inicio()) / 20.0);
                if (t < 0 || t > 1200f) continue;
                Vec3 d = Cielo.direccion(hora, x.ascension(), x.declinacion());
                Muerte m = MUERTES.get(x.tipo());
                if (m == null) continue; // tipo sin receta: no se dibuja
                sonar(x, m, t);
                // The shape is computed once per id and kept for the rest of the session, so a
                // remnant keeps the same turn, aspect and axis every frame.
                Forma f = FORMAS.computeIfAbsent(x.id(), Forma::de);
                // This is 1 until the last APAGARSE seconds, then falls linearly to 0 at t = 1200.
                // For example, at t = 1110 it is (1200 - 1110) / 180 = 0.5. It dims the nebula,
                // centre and jets but not the precursor.
                float apagado = Mth.clamp((1200f - t) / APAGARSE, 0f, 1f);

                // tf is the time measured from the event itself. During the first tPre seconds
                // only the warning is drawn.
                float tf = t - m.tPre();
                if (tf < 0) { precursor(s, d, m, x.tipo(), t, lluvia); continue; }
                muerte(s, d, m, f, tf, brilloNoche * apagado, lluvia * apagado);
            }
        });
    }

    /**
     * Curva del fogonazo según los segundos desde el evento: sube en menos de medio segundo y la
     * doble exponencial baja rápido y deja una cola larga.
     */
    private static float curva(Muerte m, float tf) {
        float sube = Curvas.suave(tf / 0.45f);
        // The fast term (72%) fades with scale caida·0.35, and the slow term (28%) with scale
        // caida·5. For example, with caida = 10 and tf = 3.5, this is 0.72·e^-1 + 0.28·e^-0.07,
        // which is about 0.53.
        return sube * (0.72f * (float) Math.exp(-tf / (m.caida() * 0.35f))
                     + 0.28f * (float) Math.exp(-tf / (m.caida() * 5f)));
    }

    private static void muerte(DibujoCielo.Sprites s, Vec3 d, Muerte m, Forma f,
                               float tf, float noche, float lluvia) {
        float l = curva(m, tf);
        int col = mezclar(m.colPico(), m.colTarde(), Curvas.suave(tf / (m.caida() * 1.6f)));
        float luz = m.pico() * l * lluvia;

        // Fogonazo: destello, núcleo suave y halo (la lluvia lo atenúa).
        if (luz > 0.004f) {
            // The square root widens the sprite faster than the brightness falls. l is clamped to
            // 1 first so the size never grows past the peak.
            float raiz = Mth.sqrt(Math.min(1f, l));
            s.poner(TexturasCielo.Textura.DESTELLO, d, m.tamPico() * (0.45f + 0.55f * raiz), 1f, 0f, col, Math.min(1.6f, luz));
            s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, m.tamPico() * 0.22f, 1f, 0f,
                    mezclar(col, 0xFFFFFF, 0.5f), Math.min(1.5f, 1.8f * luz));
            s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, m.tamPico() * 1.1f * raiz, 1f, 0f, col, 0.30f * luz);
        }

        // Remanente difuso: se abre y crece, y su brillo baja poco a poco. Los ECOS siguen
        // creciendo y giran despacio.
        if (m.neb() != Nebulosa.NINGUNA) {
            // The nebula starts opening 1 s after the event and is fully open at 1 + tCrece. The
            // cubic ease-out opens it quickly at first and slowly at the end.
            float x = Mth.clamp((tf - 1.0f) / m.tCrece(), 0f, 1f);
            float abre = 1f - (1f - x) * (1f - x) * (1f - x);
            float crecer = m.neb() == Nebulosa.ECOS
                    ? Math.min(1.3f, 0.15f + Mth.sqrt(Math.max(0f, tf - 1.5f) / m.tCrece()))
                    : 0.2f + 0.8f * abre;
            // Over the full 1200 s the size grows by at most another 12%.
            float tam = m.tamNeb() * crecer * (1f + 0.12f * Math.min(1f, tf / 1200f));
            // Brightness falls over about 240 s toward 75% of its opened value.
            float brillo = m.brilloNeb() * abre * (0.75f + 0.25f * (float) Math.exp(-tf / 240f)) * noche;
            float giro = f.giro() + (m.neb() == Nebulosa.ECOS ? tf * 0.004f : 0f);
            float aspecto = m.neb() == Nebulosa.PLANETARIA || m.neb() == Nebulosa.CASCARON ? f.aspecto() : 1f;
            s.poner(m.neb().textura, f.semilla(), d, tam, aspecto, giro, m.tinte(), brillo);
        }

        // Chorros bipolares (fines violentos), opuestos sobre el eje de la forma.
        if (m.chorros() > 0) {
            float crece = Curvas.suave(tf / 2.5f);
            // The jet takes the night brightness, or, if that is lower, half the flash brightness.
            // This keeps the jets visible during the day while the flash lasts.
            float fuerza = (0.35f + 0.65f * (float) Math.exp(-tf / 30f)) * Math.max(noche, 0.5f * lluvia * l);
            for (int k = 0; k < 2; k++)
                s.chorro(d, f.eje() + k * (float) Math.PI, m.chorros() * crece, 2.6f,
                        mezclar(col, 0xC8DCFF, 0.5f), 0.55f * fuerza);
        }
        centro(s, d, m, tf, noche);
    }

    /** Fuente del centro del remanente; aparece entre los 4 y los 10 s tras el evento. */
    private static void centro(DibujoCielo.Sprites s, Vec3 d, Muerte m, float tf, float noche) {
        // Curvas.suave is taken here to ease from 0 to 1 over (tf-4)/6, so the centre is absent
        // before 4 s and fully shown at 10 s.
        float aparece = Curvas.suave((tf - 4f) / 6f);
        if (aparece <= 0f) return;
        float b = noche * aparece;
        switch (m.centro()) {
            case BRASA -> s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, 2f, 1f, 0f, 0xFF8A5A, 0.35f * b);
            case ENANA_BLANCA -> s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, 2.5f, 1f, 0f, 0xE8F0FF, 0.75f * b);
            case PULSAR -> s.poner(TexturasCielo.Textura.ESTRELLA, d, 3.5f, 1f, 0f, 0xE6F4FF,
                    b * (0.35f + 0.65f * (float) Math.pow(Math.max(0f, Mth.sin(tf * 9f)), 6)));
            case ESTRELLA_NEUTRONES -> s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, 2f, 1f, 0f, 0xD8E6FF, 0.4f * b);
            case MAGNETAR -> s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, 2.5f, 1f, 0f, 0xE6D0FF,
                    b * (0.45f + 0.25f * Mth.sin(tf * 5f) * Mth.sin(tf * 13f)));
            case AGUJERO -> s.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, 2.2f, 1f, 0f, 0xFFC28A, 0.2f * b);
            default -> {}
        }
    }

    /** Aviso previo: la estrella parpadea o late según el tipo de precursor antes del evento. */
    private static void precursor(DibujoCielo.Sprites s, Vec3 d, Muerte m, TipoAstro tipo, float t, float lluvia) {
        // u goes from 0 to 1 across the warning. Callers only come here with t < tPre, so u stays
        // below 1.
        float u = t / m.tPre();
        int c = CapaFirmamento.color(tipo);
        float luz = 0.65f * lluvia, tam = 5.5f;
        switch (m.pre()) {
            case LLAMARADAS -> {
                // Centelleo cada vez más frecuente.
                float chispa = 0f;
                // Four staggered bumps per cycle. As u rises the frequency goes from 2 to 7, so
                // the sparkles get closer together.
                for (int k = 0; k < 4; k++) chispa += pico(t * (2f + u * 5f) + k * 0.37f, 0.08f);
                luz *= 1f + 1.6f * chispa;
            }
            case IMPLOSION -> {
                // Colapso: sube cada vez más y al final se hunde.
                luz *= u > 0.93f ? 0.25f : 1f + 2.2f * u * u * u;
            }
            case PULSOS -> luz *= 1f + 0.7f * u * Mth.sin(t * Mth.TWO_PI * (0.8f + 1.5f * u));
            case HELIO -> {
                // The helium flash peaks when u = 0.5, halfway through the warning. After that a
                // slow rise of up to 20% follows.
                float p = pico((u - 0.5f) * 6f, 0.12f);
                luz *= 1f + 2.5f * p + 0.4f * Math.max(0f, u - 0.5f);
            }
            case GIRO -> {
                // Destellos cada vez más rápidos.
                float cv = Math.max(0f, Mth.sin(t * (8f + 30f * u * u)));
                luz *= 0.5f + 1.2f * (float) Math.pow(cv, 6);
            }
            case CAMPO -> luz *= 0.9f + 0.5f * u + 0.3f * Mth.sin(t * 17f) * Mth.sin(t * 5.3f); // erratismo al subir
            default -> {}
        }
        // luz is capped at 2 when sizing the sprite, so the size stays between 0.8 and 1.3 times
        // tam.
        s.poner(TexturasCielo.Textura.ESTRELLA, d, tam * (0.8f + 0.25f * Math.min(2f, luz)), 1f, 0f, c, luz);
    }

    // ---- Reflejo en el mundo: pantalla, horizonte, temblor ---------------------------

    /**
     * Eco del fogonazo actual, si hay alguno: {@code [blanco, horizonte, colorHorizonte, temblor]}.
     * Solo cuentan las muertes con pico de al menos 1.3 durante sus primeros 20 s; el temblor, solo
     * las de pico mayor que 2, entre los 2 y los 3,5 s.
     */
    private static float[] fogonazoActual(float pt) {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // {blanco, horizonte, color, temblor}
        float[] res = { 0f, 0f, 0f, 0f };
        if (level == null || level.dimension() != Level.OVERWORLD || mc.player == null) return res;
        double ahora = RelojAnimacion.exacto(level.getGameTime(), pt);
        float hora = level.getTimeOfDay(pt);
        Vec3 mira = mc.player.getViewVector(pt);

        // Lo más luminoso gobierna (no el primero).
        float blanco = 0f, horiz = 0f; int colH = 0;
        for (Remanente x : FirmamentoCliente.remanentes()) {
            Muerte m = MUERTES.get(x.tipo());
            if (m == null || m.pico() < 1.3f) continue;
            float tf = (float) ((ahora - x.inicio()) / 20.0) - m.tPre();
            if (tf < 0 || tf > 20) continue;
            Vec3 d = Cielo.direccion(hora, x.ascension(), x.declinacion());
            // Only the part of the peak above 1.2 counts. For example, a peak of 2.2 gives 1.0,
            // and the 1.3 cutoff gives at least 0.1.
            float exceso = m.pico() - 1.2f;
            float vista = (float) Math.max(0, mira.dot(d));
            // The white flash fades with a 0.6 s scale. It is strongest when looking toward the
            // star, and there is still 30% when facing away.
            float bf = exceso * (float) Math.exp(-tf / 0.6) * (0.3f + 0.7f * vista * vista);
            float h = exceso * (0.7f * (float) Math.exp(-tf / 2f) + 0.3f * (float) Math.exp(-tf / 9f));
            // The shake starts at 0.5 and falls linearly to 0 between 2 and 3.5 s, for example
            // 0.25 at 2.75 s.
            float temblor = (m.pico() > 2.0f && tf > 2 && tf < 3.5f) ? 0.5f * (1f - (tf - 2f) / 1.5f) : 0f;
            // colH follows whichever remnant last raised either maximum, so it may not be the
            // color of the one that set blanco.
            if (bf > blanco || h > horiz) { blanco = Math.max(blanco, bf); horiz = Math.max(horiz, h); colH = m.colPico(); }
            res[3] = Math.max(res[3], temblor);
        }
        res[0] = blanco; res[1] = horiz; res[2] = colH;
        return res;
    }

    @SubscribeEvent
    static void pantalla(RenderGuiEvent.Post e) {
        if (FirmamentoCliente.remanentes().isEmpty()) return;
        float[] f = fogonazoActual(e.getPartialTick().getGameTimeDeltaPartialTick(true));
        float a = Math.min(0.30f, f[0] * 0.30f);
        if (a < 0.01f) return;
        GuiGraphics g = e.getGuiGraphics();
        // The alpha is capped at 0.30, reached when blanco ≥ 1. It is shifted into the top byte of
        // an ARGB value, and the color is mixed 60% toward white.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), ((int) (a * 255) << 24) | mezclar((int) f[2], 0xFFFFFF, 0.6f));
    }

    @SubscribeEvent
    static void horizonte(ViewportEvent.ComputeFogColor e) {
        if (FirmamentoCliente.remanentes().isEmpty()) return;
        float[] f = fogonazoActual((float) e.getPartialTick());
        // The horizon tint moves the fog color at most 30% toward the peak color.
        float k = Math.min(0.30f, f[1] * 0.30f);
        if (k < 0.01f) return;
        int c = (int) f[2];
        e.setRed(Mth.lerp(k, e.getRed(), ((c >> 16) & 255) / 255f));
        e.setGreen(Mth.lerp(k, e.getGreen(), ((c >> 8) & 255) / 255f));
        e.setBlue(Mth.lerp(k, e.getBlue(), (c & 255) / 255f));
    }

    @SubscribeEvent
    static void temblor(ViewportEvent.ComputeCameraAngles e) {
        if (FirmamentoCliente.remanentes().isEmpty()) return;
        float[] f = fogonazoActual((float) e.getPartialTick());
        if (f[3] <= 0f) return; // temblor
        // Using game time instead of the time from the event makes the shake oscillate smoothly
        // across frames.
        float t = Minecraft.getInstance().level == null ? 0f
                : RelojAnimacion.ticks(Minecraft.getInstance().level.getGameTime(), (float) e.getPartialTick());
        e.setPitch(e.getPitch() + f[3] * Mth.sin(t * 2.9f));
        e.setRoll(e.getRoll() + f[3] * 0.6f * Mth.sin(t * 3.7f + 1f));
    }

    // ---- Audio (una vez por remanente, en el primer segundo tras el evento) -----------

    private static void sonar(Remanente x, Muerte m, float t) {
        float tf = t - m.tPre();
        // SONADOS.add returns false if the id was already there, so the sound plays once per id.
        // The window is only the first second after the event, so a remnant first seen later stays
        // silent.
        if (tf < 0 || tf > 1.0f || !SONADOS.add(x.id())) return;
        var sonidos = Minecraft.getInstance().getSoundManager();
        // Trueno lejano, con retraso respecto a la luz y más fuerte cuanto mayor el pico.
        float v = Math.min(1f, 0.3f + m.pico() * 0.3f);
        // The 40-tick delay (about 2 s) makes the sound arrive after the light. Volume v goes from
        // 0.3 plus 0.3 per unit of peak, capped at 1. For example, a peak of 0.8 gives v = 0.54,
        // and a peak of 2.2 gives 0.96.
        sonidos.playDelayed(SimpleSoundInstance.forUI(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, v * 0.8f), 40);
        // Explosión añadida para las muertes más violentas.
        if (m.pico() >= 1.4f)
            sonidos.playDelayed(SimpleSoundInstance.forUI(SoundEvents.GENERIC_EXPLODE.value(), 0.4f, v * 0.6f), 50);
    }

    // ---- Utilidades compartidas ---------------------------------------------------------

    /** Onda periódica con pico en cada entero: {@code n} crestas en el tramo {@code x ∈ [0,n]}. */
    private static float pico(float x, float w) {
        // f is the fractional part, so values just below an integer count as close to it. w is the
        // half-width of the bump. At an integer it returns 1, and at a distance of w it returns
        // e^-1.
        float f = x - (float) Math.floor(x);
        float d = Math.min(f, 1f - f) / w;
        return (float) Math.exp(-d * d);
    }

    /**
     * Each channel is interpolated on its own and truncated. Any alpha byte in a or b is dropped,
     * so the result is always 0xRRGGBB.
     */
    private static int mezclar(int a, int b, float k) {
        int r = (int) Mth.lerp(k, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(k, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(k, a & 255, b & 255);
        return (r << 16) | (g << 8) | bl;
    }
}
