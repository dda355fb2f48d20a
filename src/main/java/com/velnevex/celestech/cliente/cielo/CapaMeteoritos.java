package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cliente.cielo.TexturasCielo.Textura;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class CapaMeteoritos {

    private CapaMeteoritos() {
    }

    private static final int BLANCO = 0xFFFFFF;
    private static final int NARANJA = 0xFF8A3A;
    private static final int ROJO_APAGADO = 0x8A2A1A;

    public static Vec3 marcadorBanco = null;

    private static final int[] COLORES_FUGACES = {
            0xE8F0FF, 0xFFF2C8, 0xBFE8FF, 0xFFD9A0, 0xC8FFE0
    };

    private static final int FUGACES = 10;
    private static final float PASO_RASTRO = 0.75F;
    private static final float VIDA_RASTRO = 45F;

    private static final double LEJANIA = 3000;

    private static float diaClaro;

    private static Vec3 camara = Vec3.ZERO;

    // ---- Sitios de impacto por bólido, válidos para la lluvia que empezó en inicioSitios. ----
    private static final Map<Integer, Vec3> SITIOS = new HashMap<>();
    private static long inicioSitios = Long.MIN_VALUE;
    private static final float CERCA = 150;
    private static final float LEJOS = 320;

    private static final float ATERRIZA = 60F;

    // ======================================================================
    // Entrada
    // ======================================================================

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level.dimension() != Level.OVERWORLD) {
            return;
        }

        List<TrayectoriaBolido> calendario = GestorLluviaMeteoritos.calendarioCliente();
        if (calendario.isEmpty()) {
            return;
        }
        boolean activa = GestorLluviaMeteoritos.esLluviaActivaCliente();

        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        float t = RelojAnimacion.desde(level.getGameTime(),
                GestorLluviaMeteoritos.inicioCliente(), pt);
        float tope = activa ? Float.MAX_VALUE
                : GestorLluviaMeteoritos.finRealCliente() - GestorLluviaMeteoritos.inicioCliente();
        // 900 ticks is VIDA_RASTRO (45 s) at 20 ticks per second, plus a margin. Once the cut-off
        // rain is past that, every trail has died out, so nothing is drawn. bolido applies the
        // same rule per bolide, with a larger margin.
        if (!activa && t > tope + 900f + 40) {
            return;
        }

        float lluvia = 1f - 0.7f * level.getRainLevel(pt);
        float noche = level.getStarBrightness(pt);
        float pack = CompatShaders.packActivo() ? 5f : 1f;
        // The 0.35 floor keeps bolides visible by day, when getStarBrightness is near zero.
        // Shooting stars have no floor, so they fade out fully in daylight.
        float luzBolidos = Math.max(noche, 0.35f) * lluvia * pack;
        // The shader-pack boost is capped at 3.5 here, so with a pack active the shooting stars
        // get a smaller boost than the bolides (5).
        float luzFugaces = noche * lluvia * Math.min(pack, 3.5f);

        int semilla = GestorLluviaMeteoritos.getSemillaCliente();
        camara = e.getCamera().getPosition();
        // diaClaro is only nonzero with a shader pack. Above a star brightness of 0.625 (1/1.6) it
        // reaches 0. The methods below read it, along with camara, as per-frame state, so both
        // must be set before DibujoCielo.sprites runs.
        diaClaro = CompatShaders.packActivo()
                ? Mth.clamp(1f - noche * 1.6f, 0f, 1f)
                : 0f;

        float curva = 1f + 0.4f * diaClaro;
        DibujoCielo.sprites(e, s -> {
            s.curva(curva);
            if (marcadorBanco != null) {
                s.poner(Textura.DESTELLO, marcadorBanco, 2.5f, 1f, 0f,
                        0xFF40FF, 3f);
            }
            if (activa && luzFugaces > 0.05f) {
                fugaces(s, t / 20f, semilla, luzFugaces);
            }
            if (luzBolidos > 0.01f) {
                for (TrayectoriaBolido b : calendario) {
                    bolido(s, b, t, tope, luzBolidos);
                }
            }
        });
    }

    // ======================================================================
    // Fugaces — solo mientras la lluvia está activa.
    // ======================================================================

    private static void fugaces(DibujoCielo.Sprites s, float tSeg, int semilla, float luz) {
        // El radiante de la lluvia sale de la semilla.
        Random base = new Random(semilla * 7919L + 3L);
        // The draw order from base is fixed: the radiant first, then periodo and desfase for each
        // star. Adding or reordering a draw changes every shower's sky for the same seed.
        Vec3 radiante = dir(base.nextDouble() * Math.PI * 2,
                Math.toRadians(35 + base.nextDouble() * 25));
        // The radiant's elevation is 35° to 60°, so it is never vertical and the cross product
        // with up never vanishes.
        Vec3 este = radiante.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 norte = radiante.cross(este);

        // Periodo and desfase are drawn before any continue, so base stays in step for every star
        // whether or not it is visible.
        for (int i = 0; i < FUGACES; i++) {
            // Cada estrella vive su propio ciclo de periodo 3.4 a 8 s y
            // arranca desfasada.
            float periodo = 3.4f + base.nextFloat() * 4.6f;
            float desfase = base.nextFloat() * periodo;
            float x = tSeg + desfase;
            // Example: periodo 5, desfase 2, tSeg 13 gives x 15, ciclo 3 and local 0, so a new
            // meteor starts.
            long ciclo = (long) Math.floor(x / periodo);
            float local = x - ciclo * periodo;

            // The seed includes ciclo, so each cycle of a star gives a different but repeatable
            // meteor. r is fresh per star, so skipping a star does not shift the others.
            Random r = new Random(semilla * 31L + i * 1000003L + ciclo * 7919L);
            float dur = 0.35f + r.nextFloat() * 0.95f;     // cabeza visible 0.35-1.3 s
            double rho0 = Math.toRadians(10 + r.nextFloat() * 65); // alejamiento del radiante
            double largo = Math.toRadians(5 + r.nextFloat() * 17);  // 5°-22°
            double beta = r.nextDouble() * Math.PI * 2;    // orientación del arco
            float brillo = 0.45f + r.nextFloat() * 0.55f;
            // La cola se apaga DESPUÉS de que la cabeza ha muerto, durante 1 a 2.8 s.
            float resplandor = 1f + r.nextFloat() * 1.8f;
            int color = COLORES_FUGACES[r.nextInt(COLORES_FUGACES.length)];

            // The star is idle until its next cycle, after its head (dur) and afterglow
            // (resplandor) have both ended.
            if (local > dur + resplandor) {
                continue;
            }
            Vec3 lado = este.scale(Math.cos(beta)).add(norte.scale(Math.sin(beta)));

            if (local <= dur) {
                // ---- La cabeza recorre el arco. ----
                float tau = local / dur;
                // rho grows from rho0 to rho0 + largo, so the head moves away from the radiant, as
                // meteors in a shower do.
                double rho = rho0 + largo * tau;
                Vec3 cabeza = punto(radiante, lado, rho);
                if (cabeza.y < 0.04) {
                    continue; // fundida con el horizonte
                }
                // The direction back along the arc is taken from a point 0.01 rad earlier, toward
                // the radiant.
                Vec3 atras = punto(radiante, lado, rho - 0.01).subtract(cabeza).normalize();

                // El brillo sigue la vida de la cabeza.
                float curva = (float) Math.sin(Math.PI * Math.pow(tau, 0.7));
                float i0 = brillo * curva * luz;
                s.poner(Textura.ESTRELLA_SUAVE, cabeza, 1f + 0.9f * brillo, 1f, 0f,
                        mezclar(BLANCO, color, 0.4f), i0);
                // El chorro se alarga con el arco recorrido.
                float larga = Math.max(2.5f, (float) (100.0 * largo * Math.min(1.0, tau * 1.6)) * 0.85f);
                s.chorro(cabeza, giroHacia(cabeza, atras), larga, 0.9f, color, i0 * 0.9f);

                // Cola tenue centrada en la mitad del arco recorrido.
                double rhoMedio = rho0 + largo * tau / 2.0;
                Vec3 medio = punto(radiante, lado, rhoMedio);
                if (medio.y >= 0.04) {
                    Vec3 sentido = punto(radiante, lado, rhoMedio + 0.01).subtract(medio).normalize();
                    float mitad = (float) (100f * largo * tau / 2.0);
                    s.poner(Textura.RASTRO, medio, 0.7f, Math.max(1f, mitad / 0.7f),
                            giroHacia(medio, sentido), mezclar(color, NARANJA, 0.5f),
                            0.4f * brillo * luz * Curvas.suave(0f, 0.25f, tau));
                }
            } else {
                // ---- Cabeza apagada: la cola se desvanece en su sitio. ----
                double rhoMedio = rho0 + largo / 2.0;
                Vec3 medio = punto(radiante, lado, rhoMedio);
                if (medio.y < 0.04) {
                    continue;
                }
                Vec3 sentido = punto(radiante, lado, rhoMedio + 0.01).subtract(medio).normalize();
                // Extinción exponencial, recortada suavemente al final del resplandor.
                float edad = local - dur;
                // The decay constant is 0.45 × resplandor. The smoothstep from 55% to 100% of
                // resplandor brings it to exactly 0 at the end, matching the skip at line 160.
                float i1 = 0.4f * brillo * luz * (float) Math.exp(-edad / (resplandor * 0.45f))
                        * (1f - Curvas.suave(0.55f, 1f, edad / resplandor));
                float mitad = (float) (100f * largo / 2.0);
                s.poner(Textura.RASTRO, medio, 0.7f, mitad / 0.7f, giroHacia(medio, sentido),
                        mezclar(color, NARANJA, 0.5f), i1);
            }
        }
    }

    /** Punto de un arco sobre la esfera celeste, parametrizado por la distancia angular. */
    private static Vec3 punto(Vec3 radiante, Vec3 lado, double rho) {
        // With orthonormal radiante and lado, this is a great-circle arc at angular distance rho
        // from the radiant. normalize only absorbs rounding error.
        return radiante.scale(Math.cos(rho)).add(lado.scale(Math.sin(rho))).normalize();
    }

    // ======================================================================
    // Bólidos del calendario
    // ======================================================================

    private static void bolido(DibujoCielo.Sprites s, TrayectoriaBolido b, float t, float tope, float luz) {
        if (t < b.inicio()) {
            return;
        }
        float fin = b.finVuelo();
        // Past the end of flight, the trail (up to 900 ticks) and the impact (14 s = 280 ticks)
        // are both covered by the 1000-tick margin.
        if (t > fin + 900f + 100) {
            return;
        }
        // Si cancelas la lluvia a mitad de vuelo nada se queda colgado en el cielo.
        boolean cortado = t > tope;
        // The head is frozen at whichever comes first, the cut or the landing. The trail then ages
        // from there without growing.
        float tCabeza = Math.min(cortado ? tope : t, fin);
        boolean enVuelo = !cortado && t <= fin;
        int color = b.tipo().color() & 0xFFFFFF;

        // El rastro sigue dibujándose aunque la cabeza ya se haya apagado.
        rastro(s, b, tt -> ver(b, b.direccion(tt), tt), b::brilloBase,
                b.inicio(), tCabeza, t, color, luz, false);

        if (enVuelo) {
            // Cerca de la cámara la caída se ve con partículas en el mundo, no en el cielo.
            luz *= enCielo(realSiBaja(b, t));
            if (luz <= 0.005f) {
                return;
            }
            cabeza(s, b, t, color, luz);
            // k starts at 1 and is used only as the phase of each fragment's flicker, so fragments
            // do not pulse together.
            int k = 0;
            float u = b.descensoU(t);
            for (TrayectoriaBolido.Fragmento f : b.fragmentos()) {
                k++;
                if (u < f.s0()) {
                    continue;
                }
                // A fragment's trail runs from its s0 to its sFin, as fractions of the descent
                // after tickFijo, and never past now.
                float tMin = b.tickFijo() + f.s0() * b.descenso();
                float tTope = Math.min(t, b.tickFijo() + f.sFin() * b.descenso());
                rastro(s, b, tt -> ver(b, b.direccionFragmento(f, tt), tt),
                        tt -> b.brilloFragmento(f, tt), tMin, tTope, t, color, luz, true);
                float bf = b.brilloFragmento(f, t) * (0.85f + 0.15f * Mth.sin(t / 20f * 9.3f + k));
                if (bf > 0.01f) {
                    Vec3 d = ver(b, b.direccionFragmento(f, t), t);
                    float kf = cercania(b, t);
                    // The halo and flare fade with diaClaro. The white core does not, so fragments
                    // stay visible in a clear sky.
                    s.poner(Textura.ESTRELLA_SUAVE, d, (2.2f + 2.2f * bf) * kf, 1f, 0f, color, 0.8f * bf * luz * (1f - diaClaro));
                    s.poner(Textura.DESTELLO, d, (1.0f + 1.4f * bf) * kf, 1f, 0f, mezclar(BLANCO, color, 0.4f), 0.9f * bf * luz * (1f - diaClaro));
                    s.poner(Textura.ESTRELLA, d, (0.55f + 0.45f * bf) * kf, 1f, 0f, BLANCO, 1.2f * bf * luz);
                }
            }
        } else if (!cortado && b.designado() && t > fin) {
            // There is no impact for a cancelled rain or a bolide that is not designated.
            // ticksTrasCaida counts from finVuelo.
            impacto(s, b, t - fin, color, luz);
        }
    }

    /**
     * Cabeza del bólido: halo, destello, núcleo y un chorro que crece con el brillo.
     */
    private static void cabeza(DibujoCielo.Sprites s, TrayectoriaBolido b, float t, int color, float luz) {
        Vec3 d = ver(b, b.direccion(t), t);
        float br = b.brillo(t, (t - b.inicio()) / 20f);
        if (br <= 0.005f) {
            return;
        }
        // Antes del descenso la cabeza se ve más pequeña; al caer al mundo crece con la perspectiva.
        float k = (b.descensoU(t) >= 0f ? 1f : 0.55f) * cercania(b, t);
        float fuerza = 0.6f + 0.4f * Math.min(1f, k);
        // Con cielo claro el halo se apaga y la cabeza se estrecha.
        float halo = 1f - diaClaro;
        float ancho = 1f - 0.5f * diaClaro;
        s.poner(Textura.ESTRELLA_SUAVE, d, (6f + 7f * br) * k * ancho, 1f, 0f, color, 0.8f * br * luz * fuerza * halo);
        s.poner(Textura.DESTELLO, d, (4f + 5f * br) * k * ancho, 1f, 0f, mezclar(BLANCO, color, 0.35f), 1.2f * br * luz * fuerza * halo);
        s.poner(Textura.ESTRELLA, d, (1.2f + 1.1f * br) * Math.max(k, 0.7f), 1f, 0f, BLANCO, 1.3f * br * luz * fuerza);

        // The position 8 ticks earlier is projected onto the plane perpendicular to d, giving the
        // screen direction behind the head. If that is degenerate, the reversed tangent is used.
        Vec3 antes = ver(b, b.direccion(t - 8f), t - 8f).subtract(d);
        Vec3 atras = antes.subtract(d.scale(antes.dot(d)));
        atras = atras.lengthSqr() < 1e-14 ? b.tangente(t).scale(-1) : atras.normalize();
        // El chorro crece con el brillo.
        float fuerte = Math.min(1.2f, br);
        // The hot glow sits 0.12 to 0.24 behind the head along that direction, then is put back on
        // the unit sphere.
        Vec3 medio = d.add(atras.scale(0.12 + 0.1 * fuerte)).normalize();
        float largoCaliente = (22f + 36f * fuerte) * k;
        s.chorro(d, giroHacia(d, atras), largoCaliente, (2.4f + 1.2f * fuerte) * k, mezclar(BLANCO, color, 0.6f), 1.1f * br * luz * fuerza);
        float anchoCaliente = (2.2f + 1.2f * fuerte) * k;
        // The second argument is a length-to-width ratio, so the hot glow is 0.36 of the jet
        // length whatever its width.
        s.poner(Textura.RASTRO, medio, anchoCaliente, largoCaliente * 0.36f / anchoCaliente,
                giroHacia(medio, atras), mezclar(BLANCO, color, 0.55f), 0.45f * br * luz * fuerza * (1f - diaClaro));
    }

    /**
     * Estela: segmentos entre muestras tomadas cada 15 ticks, de la más reciente a la
     * más vieja. De noche se pinta como cinta; con cielo claro, como línea fina.
     */
    private static void rastro(DibujoCielo.Sprites s, TrayectoriaBolido b, Function<Float, Vec3> pos,
                              Function<Float, Float> nacimiento, float tMin, float tMax, float tAhora,
                              int color, float luz, boolean fragmento) {
        float paso = 15f;
        Vec3 anterior = null;
        float edadAnterior = 0f;
        float brilloAnterior = 0f;
        float escalaAnterior = 1f;
        // Samples go from newest to oldest every 15 ticks. The 0.001 slack keeps the sample at
        // tMin when the steps land on it exactly.
        for (float tj = tMax; tj >= tMin - 0.001f; tj -= paso) {
            float edad = (tAhora - tj) / 20f;
            // Recorriendo hacia atrás la edad solo aumenta: termina el barrido.
            if (edad > VIDA_RASTRO) {
                break;
            }
            // Main-trail points after tickFijo on a designated bolide live the full 45 s at full
            // width. Earlier points live 24 s at half width, and fragments 14 s at 0.6.
            boolean descenso = !fragmento && b.designado() && tj >= b.tickFijo();
            float vida = fragmento ? 14f : (descenso ? VIDA_RASTRO : 24f);
            float escala = fragmento ? 0.6f : (descenso ? 1f : 0.5f);
            if (edad > vida) {
                // Pasada su vida el punto no se pinta y corta el segmento.
                anterior = null;
                continue;
            }
            Vec3 p = pos.apply(tj);
            // El brillo de cada vértice se evalúa en su PROPIO instante.
            float nace = nacimiento.apply(tj);
            // Deriva lateral que ondula y crece con la edad.
            Vec3 lado = p.cross(new Vec3(0, 1, 0));
            // Near the zenith the cross product with up vanishes, so the drift is skipped rather
            // than normalizing a zero vector.
            if (lado.lengthSqr() > 1e-9) {
                p = p.add(lado.normalize()
                        .scale(0.00025 * edad + 0.0008 * Math.sqrt(edad) * Math.sin(tj * 0.05 + edad * 0.25)))
                        .normalize();
            }
            if (anterior != null) {
                Vec3 mitad = p.add(anterior).normalize();
                Vec3 sentido = anterior.subtract(p);
                // tg is the chord with its component along the midpoint removed, so it is tangent
                // to the sphere there. A zero tg means the two samples coincide, and the segment
                // is skipped.
                Vec3 tg = sentido.subtract(mitad.scale(sentido.dot(mitad)));
                if (tg.lengthSqr() > 1e-14) {
                    float e2 = (edad + edadAnterior) / 2f;
                    float esc = (escala + escalaAnterior) / 2f;
                    // El ancho crece con la raíz de la edad.
                    float ancho = (1.6f + 0.9f * Mth.sqrt(Math.max(0f, e2))) * esc;
                    // Media longitud: el tramo entre muestras más un margen por el ancho.
                    float mitadLargo = (float) (50f * Math.sqrt(sentido.lengthSqr()) * 2.0) + ancho * 0.8f;
                    // Toma el menor brillo de los dos extremos del segmento.
                    float intensidad = 0.5f * Math.min(nace, brilloAnterior)
                            * apagado(e2, vida) * luz * (0.6f + 0.4f * esc);
                    float cinta = 1f - diaClaro;
                    if (cinta > 0.01f) {
                        s.poner(Textura.RASTRO, mitad, ancho, mitadLargo / ancho,
                                giroHacia(mitad, tg.normalize()), colorRastro(color, e2), intensidad * cinta);
                    }
                    // Con cielo claro, línea fina en lugar de cinta.
                    if (diaClaro > 0.01f) {
                        Vec3 hacia = tg.normalize().scale(-1);
                        float anchoFino = (0.5f + 0.18f * Mth.sqrt(Math.max(0f, e2))) * esc;
                        s.chorro(anterior, giroHacia(anterior, hacia), mitadLargo * 1.9f,
                                anchoFino, colorRastro(color, e2), intensidad * 0.9f * diaClaro);
                    }
                }
            }
            anterior = p;
            edadAnterior = edad;
            brilloAnterior = nace;
            escalaAnterior = escala;
        }
    }

    /**
     * Actividad de la estela: una caída rápida ({@code exp(-t/2.5)}) más una cola
     * lenta ({@code exp(-t/26)}), cortada suavemente entre el 70% y el final de la vida.
     */
    private static float apagado(float edad, float vida) {
        // At age 0 this sums to 1.2. At 10 s it is about 0.009 + 0.48.
        float cola = 0.5f * (float) Math.exp(-edad / 2.5f) + 0.7f * (float) Math.exp(-edad / 26f);
        // The smoothstep cuts off from 70% of vida, so the trail is exactly 0 when edad reaches
        // vida.
        return cola * (1f - Curvas.suave(vida * 0.7f, vida, edad));
    }

    /**
     * Blanco mezclado con el color del meteoro → naranja → rojo apagado al envejecer.
     */
    private static int colorRastro(int color, float edad) {
        // The colour shifts toward orange between 1 and 6 s, then toward dull red between 8 and 35
        // s.
        int c = mezclar(mezclar(BLANCO, color, 0.5f), NARANJA, Curvas.suave(1f, 6f, edad));
        return mezclar(c, ROJO_APAGADO, Curvas.suave(8f, 35f, edad));
    }

    // ======================================================================
    // Impacto
    //
    // Un destello corto, un resplandor anaranjado que se apaga más despacio y una
    // columna vertical sobre el punto de contacto.
    // ======================================================================

    private static void impacto(DibujoCielo.Sprites s, TrayectoriaBolido b, float ticksTrasCaida, int color, float luz) {
        float seg = ticksTrasCaida / 20f;
        // 14 s covers the glow, whose decay constant is 4.5 s.
        if (seg > 14f) {
            return;
        }
        Vec3 h = b.rumboImpacto();
        Vec3 sitio = sitioDe(b);
        // Cerca de la cámara el impacto no se pinta en el cielo.
        luz *= enCielo(sitio);
        if (luz <= 0.005f) {
            return;
        }
        float escala = 1f;
        Vec3 d, alto;
        if (sitio != null) {
            // Con sitio conocido, el impacto se escala por la distancia a la cámara.
            Vec3 suelo = sitio.add(0, 1.5, 0);
            double dist = Math.max(8, suelo.subtract(camara).length());
            // Example: distanciaImpacto 400 and a camera 100 blocks from the site gives a scale of
            // 4. The result is clamped to 0.25..6, and distances under 8 blocks count as 8.
            escala = (float) Mth.clamp(b.distanciaImpacto() / dist, 0.25, 6.0);
            d = suelo.subtract(camara).normalize();
            // La columna se alza por encima del punto de contacto.
            alto = sitio.add(0, 0.09 * b.distanciaImpacto(), 0).subtract(camara).normalize();
        } else {
            // Sin sitio conocido el golpe se queda en el horizonte.
            double el = Math.toRadians(1.5);
            // h is used here as the horizontal components of a unit heading, placed 1.5° above the
            // horizon.
            d = new Vec3(h.x * Math.cos(el), Math.sin(el), h.z * Math.cos(el));
            alto = new Vec3(h.x * Math.cos(Math.toRadians(5)), Math.sin(Math.toRadians(5)),
                    h.z * Math.cos(Math.toRadians(5)));
        }

        // Destello muy corto y un brillo que se apaga más despacio.
        float destello = Curvas.suave(0f, 0.08f, seg) * (float) Math.exp(-seg / 1.4f);
        float brillo = Curvas.suave(0f, 0.3f, seg) * (float) Math.exp(-seg / 4.5f);

        s.poner(Textura.DESTELLO, d, (14f + 40f * destello) * escala, 1f, 0f, mezclar(BLANCO, color, 0.4f), 2.4f * destello * luz);
        s.poner(Textura.ESTRELLA_SUAVE, d, (10f + 16f * destello) * escala, 1f, 0f, mezclar(BLANCO, color, 0.3f), 1.8f * destello * luz);

        // Resplandor anaranjado que se apaga.
        s.poner(Textura.ESTRELLA_SUAVE, d, 60f * escala, 0.3f, 0f, mezclar(NARANJA, color, 0.35f), 2.2f * brillo * luz);
        // Columna vertical sobre el impacto.
        s.poner(Textura.RASTRO, alto, 3.5f * escala, 192f / 28f, giroHacia(alto, new Vec3(0, 1, 0)), mezclar(NARANJA, ROJO_APAGADO, 0.3f), 1.4f * brillo * luz);
    }

    /**
     * Sitio de impacto de un bólido designado, según el registro del cliente.
     */
    private static Vec3 sitioDe(TrayectoriaBolido b) {
        if (!b.designado()) {
            return null;
        }
        long inicio = GestorLluviaMeteoritos.inicioCliente();
        // The cache belongs to one rain. A new start tick clears it, so ids from a previous rain
        // never map to old sites.
        if (inicio != inicioSitios) {
            SITIOS.clear();
            inicioSitios = inicio;
        }
        Vec3 guardado = SITIOS.get(b.id());
        // Only hits are cached. A miss rescans the registry on every call until the impact is
        // registered.
        if (guardado != null) {
            return guardado;
        }
        long caida = inicio + (long) b.caida();
        for (ImpactoRegistrado i : RegistroMeteoritos.obtenerCliente()) {
            // El impacto registrado cuya caída coincide con un margen de 2 ticks.
            if (Math.abs(i.tickCaida() - caida) <= 2) {
                Vec3 sitio = Vec3.atBottomCenterOf(i.posicion());
                SITIOS.put(b.id(), sitio);
                return sitio;
            }
        }
        return null;
    }

    // ======================================================================
    // La caída real: de la bóveda al mundo.
    // ======================================================================

    /**
     * Peso [0..1] de la posición en el mundo frente a la del cielo durante el descenso.
     */
    private static float pesoMundo(TrayectoriaBolido b, float t) {
        float u = b.descensoU(t);
        // The weight reaches full world position at 35% of the descent and is 0 before the descent
        // starts.
        return u <= 0 ? 0f : Curvas.suave(0f, 0.35f, u);
    }

    /**
     * Punto de referencia a {@code distanciaImpacto} del sitio, en sentido contrario al rumbo del impacto.
     */
    private static Vec3 antenaDe(TrayectoriaBolido b, Vec3 sitio) {
        double dist = b.distanciaImpacto();
        Vec3 rumbo = b.rumboImpacto();
        // The reference point is at the site's height, distanciaImpacto back against the
        // horizontal heading.
        return new Vec3(sitio.x - rumbo.x * dist, sitio.y, sitio.z - rumbo.z * dist);
    }

    /**
     * Punto en el mundo de una dirección del modelo, a lo sumo a {@code LEJANIA} bloques
     * del punto de referencia.
     */
    private static Vec3 posicionReal(TrayectoriaBolido b, Vec3 sitio, Vec3 dModelo) {
        // The 0.05 floor keeps near-vertical directions from dividing by almost zero. The distance
        // is also capped at LEJANIA.
        double horiz = Math.max(0.05, Math.hypot(dModelo.x, dModelo.z));
        return antenaDe(b, sitio).add(dModelo.scale(Math.min(LEJANIA, b.distanciaImpacto() / horiz)));
    }

    /**
     * Dirección desde la cámara, mezclando el cielo con la posición en el mundo según el descenso.
     */
    private static Vec3 ver(TrayectoriaBolido b, Vec3 dModelo, float t) {
        float w = pesoMundo(b, t);
        if (w <= 0) {
            return dModelo;
        }
        Vec3 sitio = sitioDe(b);
        if (sitio == null) {
            return dModelo;
        }
        // The sky position is placed LEJANIA blocks out from the camera, so it can be interpolated
        // in space with the world position, then returned as a direction.
        Vec3 cielo = camara.add(dModelo.scale(LEJANIA));
        return cielo.lerp(posicionReal(b, sitio, dModelo), w).subtract(camara).normalize();
    }

    /**
     * Factor de tamaño por perspectiva mientras el bólido cae hacia el mundo.
     */
    private static float cercania(TrayectoriaBolido b, float t) {
        float w = pesoMundo(b, t);
        if (w <= 0) {
            return 1f;
        }
        Vec3 sitio = sitioDe(b);
        if (sitio == null) {
            return 1f;
        }
        Vec3 real = posicionReal(b, sitio, b.direccion(t));
        double deAntena = real.subtract(antenaDe(b, sitio)).length();
        double deCamara = Math.max(8, real.subtract(camara).length());
        // This is the ratio of distance from the reference point to distance from the camera,
        // clamped to 0.3..5 and eased in by the world weight.
        return Mth.lerp(w, 1f, (float) Mth.clamp(deAntena / deCamara, 0.3, 5.0));
    }

    /**
     * 0 cerca de la cámara, 1 a partir de {@code LEJOS} bloques o sin posición.
     */
    private static float enCielo(Vec3 p) {
        return p == null ? 1f : Curvas.suave(CERCA, LEJOS, (float) p.distanceTo(camara));
    }

    /**
     * Posición del bólido en el mundo cuando la caída ya está del todo en el mundo, o null si no.
     */
    private static Vec3 realSiBaja(TrayectoriaBolido b, float t) {
        // A weight of 0.999 or more counts as fully in the world. Below that, no world position is
        // given, so no particles are spawned.
        if (pesoMundo(b, t) < 0.999f) {
            return null;
        }
        Vec3 sitio = sitioDe(b);
        if (sitio == null) {
            return null;
        }
        float fin = b.finVuelo();
        Vec3 real = posicionReal(b, sitio, b.direccion(Math.min(t, fin)));
        // Corrección para terminar justo sobre el sitio.
        Vec3 falta = sitio.add(0, 0.5, 0).subtract(posicionReal(b, sitio, b.direccion(fin)));
        // La corrección entra en los últimos 60 ticks.
        return real.add(falta.scale(Curvas.suave(fin - 60, fin, t)));
    }

    // ======================================================================
    // Estela en el mundo: cada tick se reparten partículas a lo largo del
    // tramo recorrido desde el tick anterior.
    // ======================================================================

    @SubscribeEvent
    static void caidaEnElMundo(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused() || level.dimension() != Level.OVERWORLD) {
            return;
        }
        List<TrayectoriaBolido> calendario = GestorLluviaMeteoritos.calendarioCliente();
        if (calendario.isEmpty()) {
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Whole ticks only, with no partial tick. Each tick covers the stretch from t-1 to t.
        float t = level.getGameTime() - GestorLluviaMeteoritos.inicioCliente();
        float tope = GestorLluviaMeteoritos.esLluviaActivaCliente() ? Float.MAX_VALUE
                : GestorLluviaMeteoritos.finRealCliente() - GestorLluviaMeteoritos.inicioCliente();

        for (TrayectoriaBolido b : calendario) {
            if (!b.designado() || t < b.inicio() || t > b.finVuelo() || t > tope) {
                continue;
            }
            Vec3 ahora = realSiBaja(b, t);
            // Both ends must be in the world, so the first tick after the hand-off spawns nothing.
            Vec3 antes = realSiBaja(b, t - 1f);
            // Solo cerca de la cámara; más lejos se pinta en el cielo.
            if (ahora == null || antes == null || ahora.distanceTo(cam) > LEJOS) {
                continue;
            }
            estelaEnElMundo(level, b.tipo().color() & 0xFFFFFF, antes, ahora);
        }
    }

    /**
     * Partículas de fuego y humo entre dos posiciones de la caída. No se comprueban
     * colisiones con bloques: el tramo se pinta entero.
     */
    private static void estelaEnElMundo(ClientLevel level, int color, Vec3 antes, Vec3 ahora) {
        RandomSource r = level.random;
        Vec3 paso = ahora.subtract(antes);
        double largo = paso.length();
        Vec3 dir = largo > 1e-4 ? paso.scale(1 / largo) : new Vec3(0, -1, 0);
        // Unas dos muestras por bloque, entre 1 y 40.
        int n = Mth.clamp((int) Math.ceil(largo / 0.5), 1, 40);
        for (int i = 0; i < n; i++) {
            // Each sample is placed at random within its own n-th of the step, so the spacing
            // never looks regular.
            Vec3 p = antes.add(paso.scale((i + r.nextDouble()) / n));
            level.addParticle(ParticleTypes.FLAME, true, p.x + r.nextGaussian() * 0.3,
                    p.y + r.nextGaussian() * 0.3, p.z + r.nextGaussian() * 0.3,
                    -dir.x * 0.08 + r.nextGaussian() * 0.03,
                    -dir.y * 0.08 + r.nextGaussian() * 0.03,
                    -dir.z * 0.08 + r.nextGaussian() * 0.03);
            if (i % 2 == 0) {
                level.addParticle(ParticleTypes.LARGE_SMOKE, true, p.x + r.nextGaussian() * 0.5,
                        p.y + r.nextGaussian() * 0.5, p.z + r.nextGaussian() * 0.5,
                        r.nextGaussian() * 0.02, 0.02, r.nextGaussian() * 0.02);
            }
        }
        // La punta lleva el color del meteoro.
        Vector3f c = new Vector3f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
        for (int i = 0; i < 4; i++) {
            level.addParticle(ParticleTypes.END_ROD, true, ahora.x, ahora.y, ahora.z,
                    r.nextGaussian() * 0.12, r.nextGaussian() * 0.12, r.nextGaussian() * 0.12);
            level.addParticle(new DustParticleOptions(c, 3.0f), true, ahora.x + r.nextGaussian() * 0.4,
                    ahora.y + r.nextGaussian() * 0.4, ahora.z + r.nextGaussian() * 0.4, 0, 0, 0);
        }
        // The flash appears every other game tick.
        if (level.getGameTime() % 2 == 0) {
            level.addParticle(ParticleTypes.FLASH, true, ahora.x, ahora.y, ahora.z, 0, 0, 0);
        }
        if (r.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.LAVA, true, ahora.x, ahora.y, ahora.z, 0, 0, 0);
        }
    }

    // ======================================================================
    // Utilidades
    // ======================================================================

    private static Vec3 dir(double azimut, double elevacion) {
        double c = Math.cos(elevacion);
        return new Vec3(c * Math.cos(azimut), Math.sin(elevacion), c * Math.sin(azimut));
    }

    private static float giroHacia(Vec3 w, Vec3 t) {
        // Near the poles the reference axis switches to x, so that w × axis never vanishes.
        Vec3 eje = Math.abs(w.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u0 = w.cross(eje).normalize();
        Vec3 v0 = w.cross(u0).normalize();
        // The angle of t measured in the (v0, u0) frame perpendicular to w. The sprite calls use
        // it as the rotation.
        return (float) Math.atan2(-t.dot(u0), t.dot(v0));
    }

    /**
     * k is the weight of b. Example: mezclar(BLANCO, NARANJA, 0.5) gives 0xFFC49C. Any alpha byte
     * is dropped.
     */
    private static int mezclar(int a, int b, float k) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = (int) (((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = (int) ((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }
}
