package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.List;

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

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Planetas visibles a ojo. Los interiores (Venus) oscilan alrededor del Sol hasta su elongación
 * máxima; los exteriores (Júpiter, Marte, Saturno) avanzan por el cielo. Se atenúan cerca del
 * horizonte.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class Planetas {

    /**
     * Órbita y aspecto de un planeta. El tiempo se mide en días de 24000 ticks.
     */
    private record Planeta(float periodoDias, float desfase, float declinacion, float brillo,
                           int color, boolean interior, float orbita, Detalle.Cuerpo detalle) {}

    private static final Planeta[] TODOS = {
            new Planeta(19f, 1.1f, 2.5f, 1.00f, 0xFFFBEE, true, 0.723f, Detalle.Cuerpo.VENUS),
            new Planeta(47f, 2.0f, -4.0f, 0.72f, 0xFFE8C8, false, 5.2f, Detalle.Cuerpo.JUPITER),
            new Planeta(29f, 4.4f, 3.0f, 0.50f, 0xFF9E6A, false, 1.524f, Detalle.Cuerpo.MARTE),
            new Planeta(83f, 0.4f, 1.5f, 0.42f, 0xFFE2A6, false, 9.55f, Detalle.Cuerpo.SATURNO)
    };

    private Planetas() {}

    /** Nombre de cada planeta (el índice de {@link #direccion} sigue este orden, con la
     *  Luna al final). */
    public static String[] nombres() {
        return new String[] {"venus", "jupiter", "marte", "saturno", "luna"};
    }

    /** Índice extra para pedir la dirección de la Luna vía {@link #direccion}. */
    private static final int LUNA = TODOS.length;

    /** Tamaño del disco de la Luna. */
    private static final float RADIO_LUNA = 5.5f;

    /** Dirección de cada planeta; con {@code idx == LUNA} da la de la Luna. */
    public static Vec3 direccion(int idx, long dayTime, float horaDelDia) {
        if (idx == LUNA) {
            // La Luna queda opuesta al Sol.
            return Cielo.direccion(horaDelDia, 0f, 0f).scale(-1.0);
        }
        // dayTime is converted to days of 24000 ticks, e.g. 48000 ticks gives 2.0 days.
        return posicion(TODOS[idx], dayTime / 24000.0, horaDelDia);
    }

    /** Variante de detalle del planeta {@code idx} según su fase. */
    public static int variante(int idx, long dayTime, float horaDelDia) {
        Planeta p = TODOS[idx];
        double dias = dayTime / 24000.0;
        return p.detalle().variante(faseDe(p, dias, posicion(p, dias, horaDelDia), horaDelDia));
    }

    private static Vec3 posicion(Planeta p, double dias, float horaDelDia) {
        // vuelta counts orbits plus a phase offset; for Jupiter at day 47, vuelta = 1 + 2.0 = 3.0.
        double vuelta = dias / p.periodoDias() + p.desfase();
        // Interiores: oscilan ±elongación máx. Exteriores: avanzan por la eclíptica.
        float ascension = p.interior()
                ? 46.0f * (float) Math.sin(vuelta * Mth.TWO_PI)
                : (float) (vuelta * 360.0 % 360.0);
        // Declination wobbles as sin(vuelta * 2.3), which is not a whole multiple of an orbit, so
        // the path does not repeat exactly each period.
        return Cielo.direccion(horaDelDia, ascension,
                p.declinacion() * (float) Math.sin(vuelta * 2.3));
    }

    /** Fase en radianes: 0 = lleno. */
    private static float faseDe(Planeta p, double dias, Vec3 dir, float horaDelDia) {
        if (p.interior()) {
            // Venus: se usa el ángulo orbital, no el seno que da su posición mostrada.
            double theta = Mth.TWO_PI * (dias / p.periodoDias() + p.desfase());
            double k = p.orbita();
            // Phase of an inner planet with orbit radius k (Earth = 1); at theta = 0, cosFase =
            // (k-1)/|k-1| = -1, so the phase is pi and the disc is dark (inferior conjunction).
            double cosFase = (k - Math.cos(theta)) / Math.sqrt(1 + k * k - 2 * k * Math.cos(theta));
            // The clamp guards acos against rounding just outside [-1, 1], which would otherwise
            // return NaN.
            return (float) Math.acos(Mth.clamp(cosFase, -1, 1));
        }
        // Exteriores: la fase sale de la elongación respecto al Sol.
        Vec3 sol = Cielo.direccion(horaDelDia, 0f, 0f);
        double elongacion = Math.acos(Mth.clamp(dir.dot(sol), -1, 1));
        // Outer planets: phase angle = asin(sin(elongation)/orbit); for Mars (1.524) at 90° this
        // is about 41°, and min(1, ...) keeps asin defined.
        return (float) Math.asin(Math.min(1.0, Math.sin(elongacion) / p.orbita()));
    }

    /** Giro del grabado para que su borde claro mire al sol. Base segura aunque el planeta
     *  esté en el cenit. */
    private static float giroHaciaElSol(Vec3 dir, Vec3 sol) {
        Vector3f w = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        // Near the zenith w is almost parallel to (0,1,0), so their cross product would be close
        // to zero; switching the reference to X keeps u0 well defined.
        Vector3f ref = Math.abs(dir.y) > 0.95 ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f u0 = new Vector3f(w).cross(ref).normalize();
        Vector3f v0 = new Vector3f(w).cross(u0).normalize();
        // El sol proyectado sobre el plano perpendicular a la dirección del planeta.
        Vector3f s = new Vector3f((float) sol.x, (float) sol.y, (float) sol.z);
        s.sub(new Vector3f(w).mul(s.dot(w)));
        // If the sun lies along the planet's line of sight, the projection vanishes and there is
        // no direction to rotate toward, so the rotation is 0.
        if (s.lengthSquared() < 1e-8f) return 0f;
        return (float) Math.atan2(s.dot(v0), s.dot(u0));
    }

    // ---- La LUNA ----

    /** Variante de detalle por fase (8 fases). */
    private static final int[] VARIANTE_LUNA = {0, 1, 2, 3, 4, 3, 2, 1};
    /** Fracción iluminada aproximada por fase. */
    private static final float[] ILUMINADA = {1f, 0.78f, 0.5f, 0.2f, 0f, 0.2f, 0.5f, 0.78f};

    /**
     * Volatile because the render event writes it and other code may read it through
     * lunaDeVanillaOculta.
     */
    private static volatile boolean lunaOculta;

    /** Si la luna de vanilla debe ocultarse porque se dibuja la propia con detalle. */
    public static boolean lunaDeVanillaOculta() {
        return lunaOculta;
    }

    @SubscribeEvent
    static void dibujarLuna(net.neoforged.neoforge.client.event.RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimension() != Level.OVERWORLD) {
            lunaOculta = false;
            return;
        }
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        float horaDelDia = level.getTimeOfDay(pt);
        Vec3 sol = Cielo.direccion(horaDelDia, 0, 0);
        Vec3 dir = sol.scale(-1.0);
        // Every early exit clears lunaOculta so vanilla's moon reappears when the custom one is
        // not drawn.
        if (dir.y < -0.1) { lunaOculta = false; return; }

        // Más baja, más tintada; se desvanece al acercarse al horizonte y con lluvia.
        float y = (float) dir.y;
        // baja goes from 0 at dir.y >= 0.30 to 1 at the horizon; claro fades from 1 at y = 0.06 to
        // 0 at y = -0.06.
        float baja = Mth.clamp(1f - y / 0.30f, 0f, 1f);
        float claro = (1f - level.getRainLevel(pt))
                * Mth.clamp((y + 0.06f) / 0.12f, 0f, 1f);
        // Phase is 0..7 and indexes both VARIANTE_LUNA and ILUMINADA, which must keep 8 entries.
        int fase = level.getMoonPhase();
        float ilum = ILUMINADA[fase];
        boolean pack = com.velnevex.celestech.cliente.comun.CompatShaders.packActivo();

        // Blanca en lo alto, ámbar cerca del horizonte.
        int tinte = CapaSol.mezclar(0xFFFFFF, 0xFFC18A, 0.85f * (float) Math.pow(baja, 1.30));
        org.joml.Matrix4f matVista = e.getModelViewMatrix();
        org.joml.Matrix4f proyeccion = e.getProjectionMatrix();
        // Disc radius in NDC is scaled by the vertical projection term; multiplied later by the
        // window height it gives pixels.
        float radioNdc = 0.055f * proyeccion.m11();
        org.joml.Vector3f v = matVista.transformDirection(
                new org.joml.Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        // The 1.3 margin plus the radius keeps discs that are just off screen counted as visible,
        // so detail does not flip at the edge.
        boolean enVista = v.z < 0
                && Math.abs(v.x / -v.z * proyeccion.m00()) < 1.3f + radioNdc
                && Math.abs(v.y / -v.z * proyeccion.m11()) < 1.3f + radioNdc;

        // Dirección hacia el lado iluminado: hacia el este o el oeste según la fase,
        // inclinada hacia abajo.
        Vec3 este = Cielo.direccion(horaDelDia, 181f, 0f)
                .subtract(Cielo.direccion(horaDelDia, 180f, 0f));
        // Phases 5..7 are waning, so the lit side swaps from east to west.
        if (fase >= 5) este = este.scale(-1.0);
        Vec3 haciaElSol = este.normalize().scale(0.45).add(0, -1, 0).normalize();
        List<Detalle.Capa> capas = Detalle.capas(
                Detalle.Cuerpo.LUNA, VARIANTE_LUNA[fase], radioNdc * Minecraft.getInstance().getWindow().getHeight(), enVista);
        float suma = 0f;
        for (Detalle.Capa capa : capas) if (capa.clave() != null) suma += capa.peso();
        // Copied into a local because the lambda below needs an effectively final value.
        float conDetalle = suma;
        // Solo se oculta la luna de vanilla si el detalle propio pesa lo suficiente.
        lunaOculta = conDetalle >= 0.5f;

        float giro = giroHaciaElSol(dir, haciaElSol);
        float completo = RADIO_LUNA / Detalle.Cuerpo.LUNA.radio();
        float halo = (0.10f + 0.90f * ilum) * claro * (pack ? 0.5f : 1f);
        boolean sumergido = Minecraft.getInstance().gameRenderer.getMainCamera()
                .getFluidInCamera() != FogType.NONE;
        DibujoCielo.sprites(e, s -> {
            // Resplandor solo sin pack de shaders, fuera del agua y sin detalle propio.
            if (!pack && !sumergido) {
                // The glow is drawn only when no detail layer carries weight, so it never stacks
                // on top of the engraved moon.
                if (ilum > 0.05f && halo > 0.01f && conDetalle <= 0f) {
                    s.poner(TexturasCielo.Textura.RESPLANDOR, dir, 400f / 6f, 1.0f, 0f,
                            tinte, 0.20f * halo);
                    s.poner(TexturasCielo.Textura.RESPLANDOR, dir, 146.66669f, 1.0f, 0f,
                            0xB4C8FF, 0.07f * halo);
                }
            }
            for (Detalle.Capa capa : capas) if (capa.clave() != null)
                s.poner(capa.clave(), dir, capa.dx() * completo, capa.dy() * completo,
                        completo * capa.escala(), 1.0f, giro, tinte, claro * capa.peso());
        });
    }

    @SubscribeEvent
    static void dibujar(net.neoforged.neoforge.client.event.RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;

        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Sin noche o con el cielo cubierto no se dibuja nada.
        float despejado = 1f - level.getRainLevel(pt);
        float noche = Mth.clamp(level.getStarBrightness(pt) * 2f, 0f, 1f);
        if (noche <= 0.01f || despejado <= 0.01f) return;
        float horaDelDia = level.getTimeOfDay(pt);
        double dayTime = RelojAnimacion.exacto(level.getDayTime(), pt);
        double dias = dayTime / 24000.0;

        org.joml.Matrix4f matVista = e.getModelViewMatrix();
        org.joml.Matrix4f proyeccion = e.getProjectionMatrix();
        float altoVentana = Minecraft.getInstance().getWindow().getHeight();
        Vec3 sol = Cielo.direccion(horaDelDia, 0, 0);

        DibujoCielo.sprites(e, s -> {
        for (Planeta p : TODOS) {
            Vec3 dir = posicion(p, dias, horaDelDia);
            // The dot product -0.9952 is roughly 174° from the sun, so planets within about 6° of
            // the anti-sun point are skipped.
            if (dir.dot(sol) < -0.9952) continue;  // casi opuesto al sol: no se dibuja

            // Los interiores se ven con menos oscuridad que los exteriores.
            float vista = p.interior() ? Mth.clamp(noche * 2.2f, 0f, 1f) : noche;
            float i = vista * despejado * p.brillo();
            // Brightness fades near the horizon: at |y| = 0 the factor is 0.1, and it reaches 1 at
            // |y| >= 0.225.
            i *= Mth.clamp((float) Math.abs(dir.y) * 4f + 0.1f, 0f, 1f);

            float tam = 1.6f + 2.4f * p.brillo();

            // Radio en pantalla y si el planeta cae dentro de la vista: deciden el detalle.
            float radioNdc = 0.2f * tam / 100f * proyeccion.m11();
            org.joml.Vector3f v = matVista.transformDirection(
                    new org.joml.Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
            boolean enVista = v.z < 0
                    && Math.abs(v.x / -v.z * proyeccion.m00()) < 1.3f + radioNdc
                    && Math.abs(v.y / -v.z * proyeccion.m11()) < 1.3f + radioNdc;
            int variante = p.detalle().variante(faseDe(p, dias, dir, horaDelDia));
            float giro = giroHaciaElSol(dir, sol);

            // Detail brightness replaces the planet's own brightness with lerp(0.5, brillo, 1), so
            // dim planets still show their engraving.
            float iDetalle = i / p.brillo() * Mth.lerp(0.5f, p.brillo(), 1f);
            float completo = tam * 0.2f / p.detalle().radio();
            for (Detalle.Capa capa : Detalle.capas(p.detalle(), variante, radioNdc * altoVentana, enVista)) {
                // A null key means no detail is available, so the plain colored disc is drawn
                // instead.
                if (capa.clave() == null)  // respaldo: el círculo plano de siempre
                    s.poner(TexturasCielo.Textura.PLANETA, dir, tam, 1.0f, 0f, p.color(), i * capa.peso());
                else  // grabado orientado hacia el sol
                    s.poner(capa.clave(), dir, capa.dx() * completo, capa.dy() * completo, completo * capa.escala(),
                            1.0f, giro, 0xFFFFFF, iDetalle * capa.peso());
            }
        }});
    }
}
