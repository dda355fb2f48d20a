/*
 * Drives the client-side particles and sounds of a rocket launch platform. `tick` runs once per
 * game tick for each platform. It keeps one `Estado` per platform in `ESTADOS`, holding the
 * previous rocket, tower and assembly poses. It compares those poses with the current ones so that
 * each script event fires once, through `ejecutar`, `ejecutarAccion` or `ejecutarMontaje`. Those
 * handlers may queue `Rafaga` bursts and `Retardo` delayed actions in the same `Estado`, which
 * later ticks drain. Continuous emitters turn the tick's intensities into particle counts through
 * per-slot fractional accumulators. The previous poses are stored only at the end of
 * `tickInterno`, after every effect has been computed.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.FaseTorre;
import com.velnevex.celestech.plataforma.GuionEfectos;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.plataforma.TrayectoriaCohete;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Cliente: partículas y sonidos del lanzamiento del cohete. Los eventos del guion ({@link GuionEfectos})
 * disparan efectos puntuales; entre ellos se emite de forma continua según las intensidades de cada tick.
 */
public final class EfectosCohete {
    /** Bajo esta distancia horizontal se emiten también los efectos finos. */
    public static final int DETALLE = 96;

    /** Más allá de esta distancia horizontal no se emiten partículas continuas. */
    public static final int MAXIMO = 192;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private EfectosCohete() {}

    /**
     * Partículas de cohete vivas: el máximo desde la última consulta.
     */
    public static int vivas() {
        // Returns the larger of the current live count and the peak recorded since the previous
        // call, then restarts the peak from the current count. Example: pico 300 and 120 particles
        // alive now gives 300, and pico becomes 120.
        int v = ParticulaCohete.vivas;
        int p = pico;
        pico = v;
        return Math.max(v, p);
    }

    /**
     * Highest `ParticulaCohete.vivas` seen since the last `vivas()` call. `tickInterno` raises it
     * at the end of every processed tick.
     */
    private static int pico;

    /**
     * Emisión sostenida de nubes desde un punto fijo durante unos ticks.
     */
    private static final class Rafaga {
        final ParticulaCohete.Estilo estilo;
        /**
         * `pos` is the fixed emission point, and `dir` is the direction that `velocidad`
         * multiplies after a random factor of 0.7 to 1.3 in `procesarRafagas`.
         */
        final Vec3 pos, dir;
        /**
         * `dispersion` is the standard deviation of the Gaussian noise added to each velocity
         * component; the vertical noise is further scaled by 0.6.
         */
        final double velocidad, dispersion;
        final float escala;
        /**
         * Nominal particles per tick, scaled in `procesarRafagas` by the emission scale with a
         * floor of 0.3.
         */
        final int porTick;
        /**
         * Ticks left. It is decremented once per `procesarRafagas` call even when the viewer is
         * too far to emit, and the burst is removed when it reaches zero.
         */
        int restan;

        Rafaga(ParticulaCohete.Estilo estilo, Vec3 pos, Vec3 dir, double velocidad,
               double dispersion, float escala, int porTick, int ticks) {
            this.estilo = estilo;
            this.pos = pos;
            this.dir = dir;
            this.velocidad = velocidad;
            this.dispersion = dispersion;
            this.escala = escala;
            this.porTick = porTick;
            this.restan = ticks;
        }
    }

    /**
     * Acción programada para dentro de unos ticks.
     */
    private static final class Retardo {
        /**
         * Counts down once per processed tick of the owning platform, in `tickInterno`. The
         * countdown includes the tick in which the action was queued, and it pauses while the
         * platform is not ticking.
         */
        int restan;
        final Runnable accion;

        Retardo(int restan, Runnable accion) {
            this.restan = restan;
            this.accion = accion;
        }
    }

    /**
     * Memoria y caudales acumulados de una plataforma.
     */
    private static final class Estado {
        /**
         * Poses from the last processed tick, null until the first one. The event crossings
         * compare them with the current poses.
         */
        @Nullable
        FaseCohete.Pose antesC;
        @Nullable
        FaseTorre.Pose antesT;
        @Nullable
        FaseMontaje.Pose antesM;
        /**
         * `Long.MIN_VALUE` means never processed, so `plataformasActivas` excludes the platform
         * until its first tick.
         */
        long ultimoTick = Long.MIN_VALUE;
        /**
         * Boquilla del tick anterior, para repartir las partículas a lo largo del trayecto. Null si el
         * cohete no era visible.
         */
        @Nullable
        Vec3 boquillaAnterior;

        /**
         * Remanentes fraccionarios de cada emisor continuo.
         */
        final float[] acum = new float[20];

        /**
         * Bursts queued by event handlers, drained by `procesarRafagas` after the events of the
         * same tick, so a new burst already emits in the tick that created it.
         */
        final List<Rafaga> rafagas = new ArrayList<>();
        /**
         * Acciones programadas pendientes.
         */
        final List<Retardo> retardos = new ArrayList<>();
        /**
         * Sound source that `SonidosCohete.actualizar` keeps for the continuous engine sound of
         * this platform.
         */
        final SonidosCohete.Fuente fuente = new SonidosCohete.Fuente();
        /**
         * The two `espera` fields are countdowns in ticks between one-off sounds. `chispas` counts
         * sparks within one spark block of `emitir` and is reset to zero after each block, so each
         * block is capped at four sparks separately.
         */
        int esperaVenteo, esperaCrepitar, chispas;

        /** Acumula el caudal del emisor y devuelve cuántas partículas enteras tocan este tick. */
        int cuantas(int hueco, float caudal) {
            // Each emitter owns a fixed slot; the slots used range from 0 to 17. Example with
            // caudal 0.4: tick 1 gives 0.4 and no particle, tick 2 gives 0.8 and no particle, tick
            // 3 gives 1.2 and one particle with 0.2 kept. Over time the emitter averages 0.4
            // particles per tick.
            acum[hueco] += caudal;
            int n = (int) acum[hueco];
            acum[hueco] -= n;
            return n;
        }
    }

    /**
     * Timing category for `Medicion`, opened and closed around every `tickInterno` call.
     */
    private static final int CAT_TICK = Medicion.categoria("efectos_cohete");

    /**
     * Per-platform memory, keyed by the block entity. It is cleared whenever the client level
     * changes.
     */
    private static final Map<PlataformaBE, Estado> ESTADOS = new MapaDeMaquinas<>();
    /**
     * Single list instance that `plataformasActivas` refills on every call.
     */
    private static final List<PlataformaBE> ACTIVAS = new ArrayList<>();

    /**
     * Plataformas formadas del nivel cuyos efectos se han actualizado en los últimos ticks. La lista se
     * reutiliza.
     */
    static List<PlataformaBE> plataformasActivas(Level level) {
        // The returned list is this shared instance, so the next call overwrites what an earlier
        // caller received.
        ACTIVAS.clear();
        long ahora = level.getGameTime();
        for (Map.Entry<PlataformaBE, Estado> en : ESTADOS.entrySet()) {
            PlataformaBE p = en.getKey();
            // A platform counts only if it is in the same level, not removed, formed, and
            // processed within the last three game ticks. Example: at time 1000, ultimoTick 997 is
            // included and 996 is not.
            if (p.getLevel() == level && !p.isRemoved() && p.isFormado() && en.getValue().ultimoTick >= ahora - 3) {
                ACTIVAS.add(p);
            }
        }
        // Returns the shared `ACTIVAS` list, not a copy.
        return ACTIVAS;
    }

    /**
     * Nivel visto por última vez; al cambiar se descarta el estado.
     */
    @Nullable
    private static Level nivelVisto;

    /**
     * Momento del último error registrado (como mucho una línea cada 5 s en el log).
     */
    private static long ultimoError = Long.MIN_VALUE / 2;

    // Altura en el modelo (px) de cada brazo de la torre.
    private static final java.util.Map<String, Double> Y_BRAZO = java.util.Map.of(
            "lox", 121.0, "lh2", 143.5, "datos", 248.0, "estab", 291.0);
    /**
     * Depth in model pixels of every tower arm head; it is paired with a height from `Y_BRAZO` in
     * `enModelo`.
     */
    private static final double Z_BRAZO = 69.0;

    /**
     * Posición de cada gancho en el modelo, {x, y, z}.
     */
    private static final double[][] GANCHOS = {{47.0, 98.0, 48.0}, {-47.0, 98.0, 48.0},
            {0.0, 98.0, 1.0}, {0.0, 98.0, 95.0}};

    /**
     * Actualiza los efectos de una plataforma en el cliente.
     */
    public static void tick(PlataformaBE p) {
        // Does nothing when rocket effects are disabled through `Ablacion` or the platform is not
        // in a client level.
        if (Ablacion.sinEfectosCohete || !(p.getLevel() instanceof ClientLevel level)) return;
        Minecraft mc = Minecraft.getInstance();
        // The camera position of the player is needed for the distance checks, so nothing runs
        // without a player.
        if (mc.player == null) return;
        // Nivel nuevo: no se arrastra nada del anterior.
        if (level != nivelVisto) {
            // Clears the live count and all per-platform memory, so that old poses cannot produce
            // crossings against the new level.
            nivelVisto = level;
            ParticulaCohete.vivas = 0;
            ESTADOS.clear();
        }
        // Un error en los efectos no corta el tick; se registra como mucho una vez cada 100 ticks.
        long medida = Medicion.empezar(CAT_TICK);
        // `ultimoError` starts at `Long.MIN_VALUE / 2`, so the first error is always logged, and
        // `getGameTime() - ultimoError` does not overflow.
        try {
            tickInterno(p, level, mc);
        } catch (RuntimeException ex) {
            if (level.getGameTime() - ultimoError > 100) {
                ultimoError = level.getGameTime();
                CelesTech.LOGGER.error("Efectos del cohete: error en el tick", ex);
            }
        } finally {
            // Runs even after an exception, so every started measurement is closed.
            Medicion.acabar(CAT_TICK, medida);
        }
    }

    private static void tickInterno(PlataformaBE p, ClientLevel level, Minecraft mc) {

        long ahora = level.getGameTime();
        // Creates the memory on the first tick a platform is seen.
        Estado e = ESTADOS.computeIfAbsent(p, k -> new Estado());
        // A second call within the same game tick returns here, so effects are not emitted twice.
        if (e.ultimoTick == ahora) return; // ya procesado en este tick

        // All poses are taken at partial tick 0, that is at the exact game tick.
        FaseCohete.Pose c = p.poseCohete(0f);
        FaseTorre.Pose t = p.poseTorre(0f);
        FaseMontaje.Pose montaje = p.poseMontaje(0f);
        // Los cruces del guion solo se evalúan si el tick anterior es reciente.
        boolean seguido = e.antesC != null && e.antesT != null && ahora - e.ultimoTick > 0 && ahora - e.ultimoTick <= 40;
        Vec3 cam = mc.player.getEyePosition();
        Vec3 ancla = p.anclaCohete();
        // Only horizontal distance is used, so a rocket high above a nearby player still counts as
        // close.
        double dh = Math.hypot(cam.x - ancla.x, cam.z - ancla.z);
        float esc = escala(mc);

        // Viento lento que cambia con el tiempo.
        double a = ahora * 0.0011;
        // The period of `cos(ahora * 0.0011)` is about 5712 ticks. The Z term uses a different
        // frequency, so the wind direction drifts rather than circling evenly. Each platform
        // writes the same values because they depend only on the game time.
        ParticulaCohete.vientoX = (float) Math.cos(a) * 0.8f;
        ParticulaCohete.vientoZ = (float) Math.sin(a * 0.83 + 1.3) * 0.8f;

        if (seguido) {
            for (FaseCohete.Evento ev : GuionEfectos.crucesCohete(e.antesC, c))
                ejecutar(level, p, e, ev.nombre(), c, dh, esc);
            for (FaseTorre.Evento ev : GuionEfectos.crucesTorre(e.antesT, t))
                ejecutar(level, p, e, ev.nombre(), c, dh, esc);
            // A crossing of the sonic boom point triggers the two booms.
            if (GuionEfectos.cruzaEstampido(e.antesC, c)) dobleEstampido(level, p, e, ancla);
            // Fires once, on the tick the rocket goes from any other phase into `OCULTO`.
            if (e.antesC.fase() != FaseCohete.Fase.OCULTO && c.fase() == FaseCohete.Fase.OCULTO) {
                campoEnSilencio(level, e, ancla);
            }
            // `antesM` is set together with `antesC` and `antesT`, so it is non-null whenever
            // `seguido` is true.
            for (FaseMontaje.Evento ev : GuionEfectos.crucesMontaje(e.antesM, montaje))
                ejecutarMontaje(level, p, e, ev, c, dh, esc);
        }
        // Efectos continuos del montaje, solo de cerca.
        if (dh <= DETALLE) emitirMontaje(level, p, e, montaje, esc);

        GuionEfectos.Intensidades k = GuionEfectos.intensidades(c, t);
        // Tobera index 0 is the nozzle used as the origin of the column, the trail and the engine
        // sound.
        Vec3 boquilla = p.posicionTobera(0, c);
        Vec3 foso = ancla.add(0, -0.9, 0);

        // Continuous particles stop beyond `MAXIMO` or when every intensity is zero. The bursts,
        // delayed actions and sounds below still run.
        if (dh <= MAXIMO && !k.nada()) {
            emitir(level, p, e, c, k, boquilla, foso, ancla, dh, esc, ahora);
        }
        // Bursts and delayed actions run after the event handlers, so the ones queued in this tick
        // are already processed here.
        procesarRafagas(level, e, esc, dh);
        // Acciones programadas que vencen en este tick.
        for (int i = e.retardos.size() - 1; i >= 0; i--) {
            Retardo r = e.retardos.get(i);
            if (--r.restan <= 0) {
                e.retardos.remove(i);
                r.accion.run();
            }
        }
        // Sonido continuo del motor y sonidos sueltos de venteo y crepitar.
        SonidosCohete.actualizar(level, e.fuente, boquilla, k.empuje(), cam);
        sonidosSueltos(level, e, k, boquilla, ancla, dh);

        // Pico records the peak after this tick's emissions.
        pico = Math.max(pico, ParticulaCohete.vivas);
        // The debug line is written once every 20 ticks, only while particles are alive, and it
        // clears `TemblorCohete.ultimaAmplitud` after printing it.
        if (Medicion.activa && ahora % 20 == 0 && ParticulaCohete.vivas > 0) {
            CelesTech.LOGGER.info("EFECTOS_COHETE vivas={} fase={} dh={} temblor={} empuje={} vaporFoso={} tuneles={}",
                    ParticulaCohete.vivas, c.fase(), Math.round(dh), TemblorCohete.ultimaAmplitud, k.empuje(),
                    k.vaporFoso(), k.humoTuneles());
            TemblorCohete.ultimaAmplitud = 0f;
        }
        // Memoria para el tick siguiente.
        e.boquillaAnterior = c.visible() ? boquilla : null;
        e.antesC = c;
        e.antesT = t;
        e.antesM = montaje;
        // If an exception is thrown earlier, none of this memory is updated, and the next tick
        // compares against the older poses.
        e.ultimoTick = ahora;
    }

    /** Escala de emisión según la opción de partículas y el cupo que queda libre. */
    private static float escala(Minecraft mc) {
        // ALL gives 1, DECREASED gives 0.6, and any other setting gives 0.3.
        ParticleStatus estado = mc.options.particles().get();
        float opcion = estado == ParticleStatus.ALL ? 1f : estado == ParticleStatus.DECREASED ? 0.6f : 0.3f;
        // Full rate up to 525 live particles, falling linearly to zero at 700. Example: 612 alive
        // gives 88 / 175 ≈ 0.50; with DECREASED the result is about 0.30.
        float libre = Mth.clamp((700 - ParticulaCohete.vivas) / 175f, 0f, 1f);
        return opcion * libre;
    }

    // ---- emisión continua por caudal ----

    private static void emitir(ClientLevel level, PlataformaBE p, Estado e, FaseCohete.Pose c, GuionEfectos.Intensidades k,
            Vec3 boquilla, Vec3 foso, Vec3 ancla, double dh, float esc, long ahora) {
        RandomSource r = level.random;
        // Lo fino solo de cerca.
        boolean fino = dh <= DETALLE;
        // De lejos se emite menos.
        float lejos = fino ? 1f : 0.55f;
        // Altitude is added to the anchor Y for points that follow the rocket.
        double alt = c.altitud();
        // Ancla de vuelo de este tick: origen de las chispas de reentrada.
        Vec3 vuelo = p.anclaVuelo(c);

        // 1) Venteo por las bocas radiales del cohete.
        if (k.venteo() > 0.01f && fino) {
            // Slot 0. Each particle picks one of four vents at 45°, 135°, 225° or 315°, with ±0.15
            // rad of jitter, on a radius of 1.32 blocks, and moves outward at about 0.045.
            int n = e.cuantas(0, 0.90f * k.venteo() * esc);
            for (int i = 0; i < n; i++) {
                double ang = Math.toRadians(45 + 90 * r.nextInt(4)) + (r.nextDouble() - 0.5) * 0.3;
                double cs = Math.cos(ang), sn = Math.sin(ang);
                nube(level, ParticulaCohete.Estilo.VENTEO, ancla.x + cs * 1.32, ancla.y + alt + 1.3 + r.nextDouble() * 0.5, ancla.z + sn * 1.32, cs * 0.045 + g(r, 0.008), -0.012 + r.nextDouble() * 0.02, sn * 0.045 + g(r, 0.008), 1f);
            }
            // Venteo de los brazos de la torre (±52, Y 184/158 px).
            int n2 = e.cuantas(1, 0.60f * k.venteo() * esc);
            for (int i = 0; i < n2; i++) {
                int lado = r.nextBoolean() ? -1 : 1;
                Vec3 v = p.enModelo(lado * 52, 0, 146);
                double y = p.getBlockPos().getY() + (lado < 0 ? 184 : 158) / 16.0;
                nube(level, ParticulaCohete.Estilo.VENTEO, v.x + g(r, 0.1), y + 0.2, v.z + g(r, 0.1), g(r, 0.012), 0.06 + r.nextDouble() * 0.03, g(r, 0.012), 1.1f);
            }
        }

        // 2) Vapor del foso.
        if (k.vaporFoso() > 0.01f) {
            // Slot 4. This pit emitter also runs far away, at the reduced rate.
            int n = e.cuantas(4, 1.5f * k.vaporFoso() * esc * lejos);
            for (int i = 0; i < n; i++) {
                // Parte sube del fondo del foso y parte sale por sus bordes.
                if (r.nextFloat() < 0.6f) {
                    Vec3 q = puntoDelFoso(p, r);
                    nube(level, ParticulaCohete.Estilo.VAPOR_FOSO, q.x, q.y, q.z, g(r, 0.02), 0.10 + r.nextDouble() * 0.12, g(r, 0.02), 0.8f + r.nextFloat() * 0.4f);
                } else {
                    double lado = r.nextDouble() * 2 - 1;
                    boolean largo = r.nextBoolean();
                    // With `largo`, the point lies on a long edge at x = ±36 px, spread over z =
                    // 12 to 84. Otherwise it lies on a short edge at z = 12 or 84, spread over x =
                    // ±36. Adding 1e-9 keeps `signum` from returning 0 when `lado` is exactly 0.
                    double mx = largo ? Math.signum(lado + 1e-9) * 36 : lado * 36;
                    double mz = largo ? 12 + r.nextDouble() * 72 : (r.nextBoolean() ? 12 : 84);
                    Vec3 q = p.enModelo(mx, 52, mz);
                    // The drift points out of the edge: ±X on a long edge, and on a short edge +Z
                    // when beyond the centre at z 48, otherwise -Z.
                    Vec3 out = p.dirModelo(largo ? Math.signum(mx) : 0, 0, largo ? 0 : (mz > 48 ? 1 : -1));
                    nube(level, ParticulaCohete.Estilo.VAPOR_FOSO, q.x, q.y, q.z, out.x * 0.03 + g(r, 0.02), 0.06 + r.nextDouble() * 0.08, out.z * 0.03 + g(r, 0.02), 0.8f + r.nextFloat() * 0.4f);
                }
            }
        }

        // 3) Humo de los túneles.
        if (k.humoTuneles() > 0.01f) {
            // Slot 5. Tunnel mouths sit at x = ±72 px, with y from 21 to 31 and z from 22 to 74.
            // The velocity points out of the same side.
            int n = e.cuantas(5, 1.5f * k.humoTuneles() * esc * lejos);
            for (int i = 0; i < n; i++) {
                int lado = r.nextBoolean() ? 1 : -1;
                Vec3 q = p.enModelo(lado * 72, 21 + r.nextDouble() * 10, 22 + r.nextDouble() * 52);
                Vec3 v = p.dirModelo(lado * (0.3 + r.nextDouble() * 0.2) * 16, 0.48, g(r, 0.04) * 16);
                nube(level, ParticulaCohete.Estilo.HUMO_TUNEL, q.x, q.y, q.z, v.x, v.y + r.nextDouble() * 0.03, v.z, 0.6f + r.nextFloat() * 0.6f);
            }
            // Y humo que se extiende por la mesa alrededor del cohete.
            if (fino) {
                // Slot 6. A ring with a radius of 4.5 to 6.5 blocks around the anchor, at table
                // height, spreading outward.
                int nm = e.cuantas(6, 0.35f * k.humoTuneles() * esc);
                for (int i = 0; i < nm; i++) {
                    double ang = r.nextDouble() * Math.PI * 2, rad = 4.5 + r.nextDouble() * 2;
                    nube(level, ParticulaCohete.Estilo.HUMO_MESA, ancla.x + Math.cos(ang) * rad, p.getBlockPos().getY() + 0.4, ancla.z + Math.sin(ang) * rad, Math.cos(ang) * (0.04 + r.nextDouble() * 0.06), 0.02, Math.sin(ang) * (0.04 + r.nextDouble() * 0.06), 0.8f + r.nextFloat() * 0.4f);
                }
            }
        }

        // Tramo recorrido por la boquilla desde el tick anterior; un salto grande no cuenta.
        Vec3 antes = (e.boquillaAnterior == null || e.boquillaAnterior.distanceToSqr(boquilla) > 10_000) ? boquilla : e.boquillaAnterior;

        // 4) Columna bajo la boquilla.
        if (k.columna() > 0.01f) {
            // Grows from 1 at the ground to 1.8 at 120 blocks or higher.
            float escalaAlt = 1f + (float) Math.min(alt, 120) / 150f;
            int n = e.cuantas(7, 0.80f * k.columna() * esc * lejos);
            for (int i = 0; i < n; i++) {
                double f = r.nextDouble(); // a lo largo del tramo de este tick
                // Spreading the particles along the segment from the previous nozzle avoids gaps
                // when the nozzle moves far in one tick.
                Vec3 q = antes.add(boquilla.subtract(antes).scale(f));
                nube(level, ParticulaCohete.Estilo.COLUMNA, q.x + g(r, 0.3), q.y - 1.5 + g(r, 0.3), q.z + g(r, 0.3), g(r, 0.05), -0.02 + g(r, 0.03), g(r, 0.05), escalaAlt * (0.8f + r.nextFloat() * 0.4f));
            }
        }
        // 5) Estela tras la boquilla en vuelo; el caudal crece con la velocidad.
        if (k.estela() > 0.01f && alt > 5) {
            // Grows from 0.8 at 5 blocks to 4.55 at 600 blocks or higher.
            float escalaAlt = 0.8f + (float) Math.min(alt, 600) / 160f;
            double velocidad = antes.distanceTo(boquilla);
            // Distance covered since the previous processed tick. Example: 1 block gives 1.9, and
            // anything from 2.375 blocks up is capped at 3.
            float caudal = (float) Math.min(3.0, 1.1 + 0.8 * velocidad);
            int n = e.cuantas(10, caudal * k.estela() * esc * lejos);
            for (int i = 0; i < n; i++) {
                double f = r.nextDouble();
                Vec3 q = antes.add(boquilla.subtract(antes).scale(f));
                nube(level, ParticulaCohete.Estilo.ESTELA, q.x + g(r, 0.25), q.y - 2.2, q.z + g(r, 0.25),
                        g(r, 0.02), g(r, 0.02), g(r, 0.02), escalaAlt * (0.85f + r.nextFloat() * 0.3f));
            }
        }
        // 6) Reentrada: chispas alrededor del cohete, como mucho cuatro por tick.
        if (k.reentrada() > 0.01f) {
            float b = k.reentrada();
            // Slot 8. Particles beyond the cap of four are dropped, not carried over, because
            // `cuantas` has already removed them from the accumulator.
            int n = e.cuantas(8, 1.5f * b * esc);
            for (int i = 0; i < n && e.chispas < 4; i++) {
                chispa(level, vuelo.x + g(r, 1.0), ancla.y + alt + 3 + r.nextDouble() * 14, vuelo.z + g(r, 1.0),
                        g(r, 0.05), 0.25 + r.nextDouble() * 0.2, g(r, 0.05), 0xFF9A40, 0.8f);
                e.chispas++;
            }
        }
        // Resets the counter so the engine spark block below has its own cap of four.
        e.chispas = 0;

        // Cono transónico alrededor del cohete, solo de cerca.
        TrayectoriaCohete.Movimiento mov = TrayectoriaCohete.de(c);
        // Without a previous pose, both ends of the interpolation coincide.
        TrayectoriaCohete.Movimiento antesMov = e.antesC == null ? mov : TrayectoriaCohete.de(e.antesC);
        float cono = (float) TrayectoriaCohete.conoTransonico(c.t());
        if (cono > 0.01f && fino) {
            // Slot 12. A ring with a radius of 1.7, at 11 to 15 units up the rocket, placed
            // between the previous and the current rocket positions.
            int n = e.cuantas(12, 5f * cono * esc);
            for (int i = 0; i < n; i++) {
                double ang = r.nextDouble() * Math.PI * 2;
                double f = r.nextDouble();
                double y = 11 + r.nextDouble() * 4;
                Vec3 q0 = p.puntoDelCohete(antesMov, Math.cos(ang) * 1.7, y, Math.sin(ang) * 1.7);
                Vec3 q1 = p.puntoDelCohete(mov, Math.cos(ang) * 1.7, y, Math.sin(ang) * 1.7);
                Vec3 q = q0.add(q1.subtract(q0).scale(f)); // entre la posición anterior y la actual
                nube(level, ParticulaCohete.Estilo.ESTELA, q.x, q.y, q.z, g(r, 0.01), g(r, 0.01), g(r, 0.01), 0.55f + r.nextFloat() * 0.25f);
            }
        }
        // Gas frío de los propulsores de control, alternando entre las cuatro bocas.
        if (mov.gasFrio() > 0.05f && alt < 500.0) {
            // The vent changes every 7 ticks. Example: time 30 gives (30 / 7) % 4 = 0, which is
            // 45°, and time 35 gives 1, which is 135°. All particles of a tick use the same vent.
            double ang = Math.toRadians(45 + 90 * (int) ((ahora / 7) % 4));
            int n = e.cuantas(13, 2.4f * mov.gasFrio() * esc);
            for (int i = 0; i < n; i++) {
                Vec3 q = p.puntoDelCohete(mov, Math.cos(ang) * 1.3, 17.2, Math.sin(ang) * 1.3);
                // The difference between the points at radius 2.3 and radius 1.3 gives an outward
                // direction in the rocket's own frame, scaled by 0.25.
                Vec3 fuera = p.puntoDelCohete(mov, Math.cos(ang) * 2.3, 17.2, Math.sin(ang) * 2.3).subtract(q).scale(0.25);
                nube(level, ParticulaCohete.Estilo.VAPOR_BRAZO, q.x, q.y, q.z, fuera.x + g(r, 0.02), fuera.y + g(r, 0.02), fuera.z + g(r, 0.02), 0.32f + r.nextFloat() * 0.12f);
            }
        }
        // Estela de las aletas en la caída y el descenso, según la carga de cada una.
        if ((c.fase() == FaseCohete.Fase.CAIDA || c.fase() == FaseCohete.Fase.DESCENSO) && alt < 900.0 && alt > 15.0) {
            for (int i = 0; i < 4; i++) {
                // Fin load is normalised by 18, and fins under 0.12 emit nothing. Each fin has its
                // own slot, from 14 to 17.
                float carga = Math.abs(mov.aleta()[i]) / 18f;
                if (carga < 0.12f) continue;
                double ang = Math.toRadians(45 + 90 * i);
                int n = e.cuantas(14 + i, 1.6f * carga * esc * lejos);
                for (int j = 0; j < n; j++) {
                    double f = r.nextDouble();
                    Vec3 q0 = p.puntoDelCohete(antesMov, Math.cos(ang) * 3.4, 3.5, Math.sin(ang) * 3.4);
                    Vec3 q1 = p.puntoDelCohete(mov, Math.cos(ang) * 3.4, 3.5, Math.sin(ang) * 3.4);
                    Vec3 q = q0.add(q1.subtract(q0).scale(f));
                    nube(level, ParticulaCohete.Estilo.ESTELA, q.x, q.y, q.z, g(r, 0.005), g(r, 0.005), g(r, 0.005), 0.28f + 0.22f * carga);
                }
            }
        }
        // 7) Ondas sobre la mesa durante el aterrizaje, cada 6 ticks.
        if (k.aterrizaje() > 0.05f && fino && (ahora % 6) == 0) onda(level, p, Math.round(9f * k.aterrizaje() * esc), 0.50, 0.75f, 2.2);
        // 8) Chispas del motor cerca del suelo, repartidas entre las siete toberas, como mucho cuatro por tick.
        if (k.empuje() > 0.20f && alt < 60 && fino) {
            // Slot 9. Each spark picks one of seven nozzles, indices 0 to 6.
            int n = e.cuantas(9, 1.0f * k.empuje() * esc);
            for (int i = 0; i < n && e.chispas < 4; i++) {
                Vec3 q = p.posicionTobera(r.nextInt(7), c);
                double ang = r.nextDouble() * Math.PI * 2, v = 0.05 + r.nextDouble() * 0.16;
                chispa(level, q.x, q.y - 0.5, q.z, Math.cos(ang) * v, -0.04 + g(r, 0.06), Math.sin(ang) * v, r.nextBoolean() ? 0xFFB040 : 0xFF7A28, 0.7f);
                e.chispas++;
            }
        }
        // Leaves the counter at zero for the next tick.
        e.chispas = 0;
    }

    /**
     * Punto al azar sobre el fondo del foso (±28 px), más alto hacia el centro.
     */
    private static Vec3 puntoDelFoso(PlataformaBE p, RandomSource r) {
        // X spans ±28 px and Z spans 16 to 80 px.
        double mx = (r.nextDouble() * 2 - 1) * 28;
        double mz = 16 + r.nextDouble() * 64;
        // Height is 20.5 + (30 − |mx|) / 30 × 14.5 + 3. Example: 38 px at the centre and about
        // 24.5 px at |mx| = 28.
        return p.enModelo(mx, 20.5 + (30.0 - Math.abs(mx)) / 30.0 * 14.5 + 3.0, mz);
    }

    // ---- efectos de los eventos ----

    /**
     * Emite las ráfagas en curso y retira las agotadas.
     */
    private static void procesarRafagas(ClientLevel level, Estado e, float esc, double dh) {
        // Skips the random source lookup when there are no bursts.
        if (e.rafagas.isEmpty()) return;
        RandomSource r = level.random;
        // Iterates backwards so that removing an expired burst does not skip the next one.
        for (int i = e.rafagas.size() - 1; i >= 0; i--) {
            Rafaga f = e.rafagas.get(i);
            // Beyond `MAXIMO` nothing is emitted, but the countdown below still runs, so a burst
            // expires at the same time whether or not it was seen.
            if (dh <= MAXIMO) {
                // Con escala baja se mantiene un mínimo para que el efecto siga viéndose.
                int n = Math.round(f.porTick * Math.max(esc, 0.3f) + r.nextFloat() * 0.5f);
                for (int j = 0; j < n; j++) {
                    double v = f.velocidad * (0.7 + r.nextDouble() * 0.6);
                    nube(level, f.estilo, f.pos.x + g(r, 0.1), f.pos.y + g(r, 0.1), f.pos.z + g(r, 0.1), f.dir.x * v + g(r, f.dispersion), f.dir.y * v + g(r, f.dispersion) * 0.6, f.dir.z * v + g(r, f.dispersion), f.escala * (0.85f + r.nextFloat() * 0.3f));
                }
            }
            if (--f.restan <= 0) e.rafagas.remove(i);
        }
    }

    /** Venteo y crepitar sueltos según las intensidades de este tick, con una espera aleatoria entre uno y otro. */
    private static void sonidosSueltos(ClientLevel level, Estado e, GuionEfectos.Intensidades k,
                                       Vec3 boquilla, Vec3 ancla, double dh) {
        RandomSource r = level.random;
        // Both waits count down every tick, whether or not a sound is due.
        if (e.esperaVenteo > 0) e.esperaVenteo--;
        if (e.esperaCrepitar > 0) e.esperaCrepitar--;
        // After a vent sound, the next one waits 9 to 16 ticks.
        if (k.venteo() > 0.15f && e.esperaVenteo == 0 && dh < 100) {
            e.esperaVenteo = 9 + r.nextInt(8);
            SonidosCohete.puntual(level, ancla.x + g(r, 1.2), ancla.y + 1.5, ancla.z + g(r, 1.2), ModSonidos.COHETE_VENTEO, 0.55f * k.venteo(), 0.92f + r.nextFloat() * 0.16f);
        }
        // After a crackle, the next one waits 8 to 15 ticks; its volume rises from 0.45 with
        // thrust.
        if (k.empuje() > 0.25f && e.esperaCrepitar == 0 && dh < 130) {
            e.esperaCrepitar = 8 + r.nextInt(8);
            SonidosCohete.puntual(level, boquilla.x + g(r, 0.8), boquilla.y - 1.0, boquilla.z + g(r, 0.8), ModSonidos.COHETE_CREPITAR, 0.45f + 0.4f * k.empuje(), 0.90f + r.nextFloat() * 0.2f);
        }
    }

    /**
     * Ejecuta el efecto asociado a un evento del guion.
     */
    private static void ejecutar(ClientLevel level, PlataformaBE p, Estado e, String nombre, FaseCohete.Pose c, double dh, float esc) {
        // The event name alone selects the action; the same mapping serves rocket and tower
        // events.
        GuionEfectos.Accion accion = GuionEfectos.accion(nombre);
        if (Medicion.activa)
            CelesTech.LOGGER.info("EFECTOS_COHETE evento={} accion={} fase={} seg={} alt={}",
                    nombre, accion, c.fase(), String.format(Locale.ROOT, "%.2f", c.segundos()), Math.round(c.altitud()));
        // Events without an effect are still logged when measuring is active.
        if (accion == GuionEfectos.Accion.SIN_EFECTO) return;
        ejecutarAccion(level, p, e, accion, nombre, c, dh, esc);
    }

    /**
     * Sonido y partículas de una acción del guion (cohete o torre).
     */
    private static void ejecutarAccion(ClientLevel level, PlataformaBE p, Estado e, GuionEfectos.Accion accion, String nombre, FaseCohete.Pose c, double dh, float esc) {
        RandomSource r = level.random;
        Vec3 ancla = p.anclaCohete();
        Vec3 foso = ancla.add(0, -0.9, 0);
        Vec3 boquilla = p.posicionTobera(0, c);
        boolean fino = dh <= DETALLE;
        boolean mayor = dh <= MAXIMO;
        // Random pitch from 0.9 to 1.1, used only by `BRAZO_APARTADO`.
        float tono = 0.9f + r.nextFloat() * 0.2f;

        switch (accion) {
            case VENTEO_INICIO -> {
                SonidosCohete.puntual(level, ancla.x, ancla.y + 1.5, ancla.z, ModSonidos.COHETE_VENTEO, 0.8f, 1.0f);
            }
            case SERVO -> {
                // The event `prueba_timones` plays slightly higher than the other servo events.
                SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_SERVO, 0.6f,
                        nombre.equals("prueba_timones") ? 1.05f : 0.97f);
            }
            case PURGA -> {
                if (fino) {
                    for (int i = 0; i < 4; i++) {
                        double ang = Math.toRadians(45 + 90 * i);
                        double cs = Math.cos(ang), sn = Math.sin(ang);
                        // Four 18-tick bursts from the radial vents, pointing outward and slightly
                        // down, with 2 particles per tick each.
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, new Vec3(ancla.x + cs * 1.32, ancla.y + 1.3, ancla.z + sn * 1.32), new Vec3(cs, -0.15, sn), 0.16, 0.025, 1f, 2, 18));
                    }
                    for (int s = -1; s <= 1; s += 2) {
                        Vec3 v = p.enModelo(s * 52, 0, 146);
                        // Two upward 22-tick bursts from the tower arms, at the same heights as
                        // their continuous venting.
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, new Vec3(v.x, p.getBlockPos().getY() + (s < 0 ? 184 : 158) / 16.0 + 0.3, v.z), new Vec3(0, 1, 0), 0.2, 0.02, 1.3f, 2, 22));
                    }
                }
                // The purge sound plays at any distance; only the particles depend on `fino`.
                SonidosCohete.puntual(level, ancla.x, ancla.y + 3.0, ancla.z, ModSonidos.COHETE_PURGA, 1.0f, 1.0f);
            }
            case IGNICION_CENTRO -> {
                SonidosCohete.ignicion(level, boquilla, 1.0f);
                SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_CREPITAR, 0.9f, 0.9f);
                if (mayor) {
                    e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.HUMO_MESA, foso.add(0, 0.5, 0), new Vec3(0, 1, 0), 0.22, 0.12, 1.1f, 3, 8));
                    if (fino) {
                        // Twenty sparks from just above the pit, only close up.
                        chispasEn(level, foso.add(0, 0.6, 0), 20, 0.28, 0xFFB040);
                    }
                }
            }
            case IGNICION_ANILLO -> {
                // Names other than `ignicion_anillo_1` and `ignicion_anillo_2` map to pair 3.
                // Pitch rises by 0.03 per pair.
                int par = switch (nombre) {
                    case "ignicion_anillo_1" -> 1;
                    case "ignicion_anillo_2" -> 2;
                    default -> 3;
                };
                // El sonido sale de la tobera del par que se enciende.
                SonidosCohete.puntual(level, p.posicionTobera(par, 0.0), ModSonidos.COHETE_IGNICION_ANILLO, 0.8f, 1f + par * 0.03f);
                SonidosCohete.puntual(level, p.posicionTobera(par, 0.0), ModSonidos.COHETE_IGNICION_GOLPE, 0.35f, 1f);
                if (mayor) {
                    // Pair n lights nozzles n and n + 3, so pairs 1, 2 and 3 light (1,4), (2,5)
                    // and (3,6).
                    for (int m : new int[]{par, par + 3}) {
                        Vec3 q = p.posicionTobera(m, 0.0);
                        // The smoke points horizontally from the anchor toward the nozzle and is
                        // tilted up by 0.7 before normalising.
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.HUMO_MESA, new Vec3(q.x, q.y - 1.2, q.z), new Vec3(q.x - ancla.x, 0.7, q.z - ancla.z).normalize(), 0.14, 0.05, 0.8f, 2, 6));
                        if (fino) {
                            chispasEn(level, new Vec3(q.x, q.y - 0.8, q.z), 7, 0.20, 0xFFB040);
                        }
                    }
                }
            }
            case EMPUJE_PLENO -> {
                SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_EMPUJE_PLENO, 1.0f, 1.0f);
                if (mayor) {
                    // Los túneles sueltan su primer humo.
                    for (int lado = -1; lado <= 1; lado += 2) {
                        Vec3 q = p.enModelo(lado * 72, 26, 48);
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.HUMO_TUNEL, q, p.dirModelo(lado, 0.08, 0), 0.5, 0.05, 1.1f, 3, 10));
                    }
                }
            }
            case ONDA_DE_CHOQUE -> {
                SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_RUGIDO_DESPEGUE, 1.0f, 1.0f);
                SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_IGNICION_GOLPE, 0.9f, 0.95f);
                if (mayor) {
                    // Dos ondas, la segunda 7 ticks después, y una nube alrededor de la base.
                    onda(level, p, Math.round(62f * Math.max(esc, 0.35f)), 1.35, 1.00f, 2.8);
                    // The second ring recomputes the scale when it runs, because the live particle
                    // count may have changed by then.
                    e.retardos.add(new Retardo(7, () -> onda(level, p, Math.round(34f * Math.max(escala(Minecraft.getInstance()), 0.35f)),
                            0.95, 1.25f, 2.8)));
                    int n = Math.round(22f * Math.max(esc, 0.35f));
                    for (int i = 0; i < n; i++) {
                        double ang = r.nextDouble() * Math.PI * 2, v = 0.10 + r.nextDouble() * 0.12;
                        nube(level, ParticulaCohete.Estilo.COLUMNA, ancla.x + Math.cos(ang) * 1.5, ancla.y + 0.5 + r.nextDouble() * 2.5, ancla.z + Math.sin(ang) * 1.5, Math.cos(ang) * v, 0.04 + r.nextDouble() * 0.10, Math.sin(ang) * v, 1.1f + r.nextFloat() * 0.5f);
                    }
                }
            }
            case IGNICION_ATERRIZAJE -> {
                // `ignicion_entry` plays the reentry sound; the other landing ignitions play
                // ignition plus crackle.
                if (nombre.equals("ignicion_entry")) {
                    SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_REENTRADA, 1.0f, 1.0f);
                } else {
                    SonidosCohete.ignicion(level, boquilla, 0.8f);
                    SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_CREPITAR, 0.7f, 1.0f);
                }
            }
            case APROXIMACION -> {
                if (mayor) {
                    onda(level, p, Math.round(14f * Math.max(esc, 0.35f)), 0.60, 0.80f, 2.4);
                    for (int lado = -1; lado <= 1; lado += 2) {
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.POLVO, p.enModelo(lado * 72, 26, 48), p.dirModelo(lado, 0.05, 0), 0.30, 0.05, 1.0f, 2, 8));
                    }
                }
            }
            case TOQUE -> {
                SonidosCohete.puntual(level, ancla.x, ancla.y + 0.5, ancla.z, ModSonidos.COHETE_TOQUE, 1.0f, 1.0f);
                SonidosCohete.puntual(level, ancla.x, ancla.y + 0.5, ancla.z, ModSonidos.COHETE_IGNICION_GOLPE, 0.4f, 1.0f);
                if (mayor) {
                    onda(level, p, Math.round(34f * Math.max(esc, 0.35f)), 0.85, 1.00f, 2.6);
                    int n = Math.round(10f * Math.max(esc, 0.35f));
                    for (int i = 0; i < n; i++) {
                        double ang = r.nextDouble() * Math.PI * 2, v = 0.06 + r.nextDouble() * 0.08;
                        nube(level, ParticulaCohete.Estilo.VAPOR_FOSO, ancla.x + Math.cos(ang) * 1.2, ancla.y - 0.3, ancla.z + Math.sin(ang) * 1.2, Math.cos(ang) * v, 0.08 + r.nextDouble() * 0.08, Math.sin(ang) * v, 0.9f);
                    }
                    if (fino) {
                        chispasEn(level, ancla.add(0, 0.3, 0), 10, 0.18, 0xFFC060);
                    }
                }
            }
            case CORTE_MOTOR -> {
                SonidosCohete.puntual(level, boquilla, ModSonidos.COHETE_CORTE, 0.9f, 1.0f);
                if (fino) {
                    e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, ancla.add(0, 0.2, 0), new Vec3(0, 1, 0), 0.12, 0.05, 1.5f, 2, 8));
                }
            }
            case BRAZO_SUELTA -> {
                String id = GuionEfectos.brazo(nombre);
                Double y = id == null ? null : Y_BRAZO.get(id);
                // Names that yield no arm id, or an id missing from `Y_BRAZO`, produce nothing,
                // neither sound nor vapour.
                if (y == null) return;
                Vec3 cabeza = p.enModelo(0, y, Z_BRAZO);
                if (fino) e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, cabeza, p.dirModelo(0, 0.35, 1).normalize(), 0.22, 0.045, 1.0f, 3, 12));
                SonidosCohete.puntual(level, cabeza, ModSonidos.COHETE_BRAZO_SUELTA, 0.9f, 0.97f + r.nextFloat() * 0.06f);
            }
            case BRAZO_APARTADO -> {
                String id = GuionEfectos.brazo(nombre);
                Double y = id == null ? null : Y_BRAZO.get(id);
                // The swing-away sound is placed at model depth 80, not at the arm head.
                if (y != null) SonidosCohete.puntual(level, p.enModelo(0, y, 80), ModSonidos.COHETE_BRAZO, 0.8f, tono);
            }
            case BRAZO_CONECTADO -> {
                String id = GuionEfectos.brazo(nombre);
                Double y = id == null ? null : Y_BRAZO.get(id);
                if (y == null) return;
                Vec3 cabeza = p.enModelo(0, y, Z_BRAZO);
                if (fino) {
                    e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, cabeza, p.dirModelo(0, 0.20, 1).normalize(), 0.10, 0.03, 0.8f, 2, 6));
                    chispasEn(level, cabeza, 6, 0.14, 0xFFD070);
                }
                SonidosCohete.puntual(level, cabeza, ModSonidos.COHETE_BRAZO_CONECTA, 0.9f, 1.0f);
            }
            case TUNELES -> {
                for (int lado = -1; lado <= 1; lado += 2) {
                    Vec3 q = p.enModelo(lado * 72, 26, 48);
                    SonidosCohete.puntual(level, q, ModSonidos.COHETE_TUNEL, 0.9f, 0.9f + r.nextFloat() * 0.2f);
                    if (fino) e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.POLVO, q, p.dirModelo(lado, 0.10, 0), 0.12, 0.05, 1.1f, 3, 8));
                }
            }
            case GANCHOS, ABRAZADERAS -> {
                // Un sonido en el centro; en cada gancho, vapor y, al cerrar los ganchos, chispas.
                Vec3 centro = p.enModelo(0, 98, 48);
                // Both actions share one sound at the centre. Hooks pitch at 1, clamps at 0.94,
                // and only hooks add sparks.
                SonidosCohete.puntual(level, centro, ModSonidos.COHETE_ABRAZADERA, 1f, accion == GuionEfectos.Accion.GANCHOS ? 1f : 0.94f);
                if (fino) {
                    for (double[] g : GANCHOS) {
                        Vec3 q = p.enModelo(g[0], g[1], g[2]);
                        if (accion == GuionEfectos.Accion.GANCHOS) chispasEn(level, q, 6, 0.14, 0xFFD070);
                        // Every hook lies 47 px from the centre (0, 98, 48), so the vapour leaves
                        // each hook pointing away from the centre, tilted up by 0.2.
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, q, new Vec3(q.x - centro.x, 0.2, q.z - centro.z).normalize(), 0.10, 0.03, 0.7f, 2, 6));
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Efectos de los eventos del montaje: escaneo, tramos, bloqueo, comprobación y sistema listo. El
     * resto pasa a {@link #ejecutarAccion}.
     */
    private static void ejecutarMontaje(ClientLevel level, PlataformaBE p, Estado e, FaseMontaje.Evento ev, FaseCohete.Pose c, double dh, float esc) {
        if (Medicion.activa)
            CelesTech.LOGGER.info("EFECTOS_COHETE montaje modulo={} evento={} accion={}", ev.modulo(), ev.nombre(), ev.accion());
        RandomSource r = level.random;
        Vec3 a = p.anclaCohete();
        // The module index selects the heights; the model pixels are divided by 16 and added to
        // the anchor Y.
        int m = ev.modulo();
        double base = a.y + FaseMontaje.baseModuloPx(m) / 16.0;
        double cima = a.y + FaseMontaje.cimaModuloPx(m) / 16.0;
        double medio = (base + cima) / 2;
        boolean fino = dh <= DETALLE;
        boolean mayor = dh <= MAXIMO;
        switch (ev.accion()) {
            case MONTAJE_ESCANEO -> {
                SonidosCohete.puntual(level, a.x, base + 1.0, a.z, ModSonidos.COHETE_MONTAJE_ESCANEO, 1.0f, 0.95f + r.nextFloat() * 0.1f);
                SonidosCohete.puntual(level, a.x, medio, a.z, ModSonidos.COHETE_SERVO, 0.5f, 0.95f);
            }
            case MONTAJE_TRAMO -> {
                // El número de tramo va tras el guion bajo del nombre del evento.
                int k = Integer.parseInt(ev.nombre().substring(ev.nombre().indexOf('_') + 1)) - 1;
                // Index 1 of the segment range is the height used for the sounds and the
                // particles.
                double y = a.y + FaseMontaje.RANGO_TRAMO_PX[m][k][1] / 16.0;
                SonidosCohete.puntual(level, a.x, y, a.z, ModSonidos.COHETE_MONTAJE_TRAMO, 1.0f, 0.95f + r.nextFloat() * 0.1f);
                SonidosCohete.puntual(level, a.x, y, a.z, ModSonidos.COHETE_CREPITAR, 0.7f, 1.0f);
                if (mayor) {
                    // Chispas alrededor de la junta del tramo y vapor en sus cuatro bocas.
                    for (int i = 0; i < 8; i++) {
                        // Eight points evenly spaced round the joint, each shifted by up to half a
                        // step. Sparks appear only close up, although the loop runs up to
                        // `MAXIMO`.
                        double ang = Math.PI * 2 * (i + r.nextDouble() * 0.5) / 8;
                        double cs = Math.cos(ang), sn = Math.sin(ang);
                        if (fino) chispasEn(level, new Vec3(a.x + cs * 1.4, y, a.z + sn * 1.4), 5, 0.09, r.nextBoolean() ? 0xFFB040 : 0xFFD070);
                    }
                    if (fino) for (int i = 0; i < 4; i++) {
                        double ang = Math.toRadians(45 + 90 * i);
                        double cs = Math.cos(ang), sn = Math.sin(ang);
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, new Vec3(a.x + cs * 1.4, y, a.z + sn * 1.4), new Vec3(cs, 0.1, sn), 0.05, 0.02, 0.6f, 1, 5));
                    }
                }
            }
            case MONTAJE_BLOQUEO -> {
                SonidosCohete.puntual(level, a.x, medio, a.z, ModSonidos.COHETE_MONTAJE_BLOQUEO, 1.0f, 0.95f + r.nextFloat() * 0.1f);
                SonidosCohete.puntual(level, a.x, base, a.z, ModSonidos.COHETE_VENTEO, 0.5f, 1.0f);
                // Vapor en las juntas de cada tramo del módulo, en las cuatro diagonales.
                if (fino) for (int k = 0; k < FaseMontaje.TRAMOS[m]; k++) {
                    // The first joint is the module base; every later joint is the top of the
                    // previous segment.
                    double y = k == 0 ? base : a.y + FaseMontaje.RANGO_TRAMO_PX[m][k - 1][1] / 16.0;
                    for (int i = 0; i < 4; i++) {
                        double ang = Math.toRadians(45 + 90 * i);
                        double cs = Math.cos(ang), sn = Math.sin(ang);
                        e.rafagas.add(new Rafaga(ParticulaCohete.Estilo.VAPOR_BRAZO, new Vec3(a.x + cs * 1.4, y, a.z + sn * 1.4), new Vec3(cs, 0.05, sn), 0.07, 0.02, 0.7f, 1, 8));
                    }
                }
            }
            case MONTAJE_COMPROBACION -> {
                SonidosCohete.puntual(level, a.x, medio, a.z, ModSonidos.COHETE_COMPROBACION, 0.9f, 1.0f);
                SonidosCohete.puntual(level, a.x, medio, a.z, ModSonidos.COHETE_SERVO, 0.5f, 0.95f);
            }
            case SISTEMA_LISTO -> {
                SonidosCohete.puntual(level, a.x, a.y + 6, a.z, ModSonidos.COHETE_SISTEMA_LISTO, 1.0f, 1.0f);
            }
            // Any other assembly action goes to the general handler, with the event name passed
            // on.
            default -> ejecutarAccion(level, p, e, ev.accion(), ev.nombre(), c, dh, esc);
        }
    }

    /**
     * Chispas de soldadura en el frente del módulo que se está montando.
     */
    private static void emitirMontaje(ClientLevel level, PlataformaBE p, Estado e, FaseMontaje.Pose m, float esc) {
        // An inactive assembly emits no sparks.
        if (!m.activa()) return;
        int mod = m.modulo();
        double frentePx = m.frentePx(mod);
        if (frentePx < 0) return; // sin frente de soldadura
        RandomSource r = level.random;
        Vec3 a = p.anclaCohete();
        double y = a.y + frentePx / 16.0;
        // Slot 11. 2.6 × scale sparks per tick on a ring with a radius of 1.35 blocks at the
        // height of the welding front.
        int n = e.cuantas(11, 2.6f * esc);
        for (int i = 0; i < n; i++) {
            double ang = r.nextDouble() * Math.PI * 2, v = 0.01 + r.nextDouble() * 0.03;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            chispa(level, a.x + cs * 1.35, y, a.z + sn * 1.35, cs * v, -0.01 + r.nextDouble() * 0.04, sn * v, r.nextBoolean() ? 0xFFB040 : 0xFF7A28, 0.6f + r.nextFloat() * 0.3f);
        }
    }

    /** Al ocultarse el cohete: la cola del sonido y, 80 ticks después, el enfriamiento. */
    private static void campoEnSilencio(ClientLevel level, Estado e, Vec3 ancla) {
        // The tail sound plays 35 blocks above the anchor, and the cooling sound is queued close
        // to the ground.
        if (Medicion.activa) CelesTech.LOGGER.info("EFECTOS_COHETE cola: el cohete se oculta");
        SonidosCohete.puntual(level, ancla.x, ancla.y + 35, ancla.z, ModSonidos.COHETE_COLA, 0.85f, 1.0f);
        e.retardos.add(new Retardo(80, () -> SonidosCohete.puntual(level, ancla.x, ancla.y + 2, ancla.z, ModSonidos.COHETE_ENFRIANDO, 0.5f, 1.0f)));
    }

    /**
     * Doble estampido sobre la plataforma; el segundo llega 7 ticks después, algo más suave y grave.
     */
    private static void dobleEstampido(ClientLevel level, PlataformaBE p, Estado e, Vec3 ancla) {
        if (Medicion.activa) CelesTech.LOGGER.info("EFECTOS_COHETE doble estampido a {} bloques de altitud",
                Math.round(p.poseCohete(0f).altitud()));
        // Both booms share the same point 35 blocks above the anchor, captured by the delayed
        // lambda.
        Vec3 donde = new Vec3(ancla.x, ancla.y + 35, ancla.z);
        SonidosCohete.estampido(level, donde, 1.0f, 1.0f);
        e.retardos.add(new Retardo(7, () -> SonidosCohete.estampido(level, donde, 0.9f, 0.92f)));
    }

    // ---- primitivos ----

    /**
     * Onda: n nubes en un anillo bajo alrededor del ancla, que se abren hacia fuera.
     */
    private static void onda(ClientLevel level, PlataformaBE p, int n, double v0, float escala, double r0) {
        // Zero or negative counts produce nothing.
        if (n <= 0) return;
        RandomSource r = level.random;
        Vec3 a = p.anclaCohete();
        for (int i = 0; i < n; i++) {
            // Angles are spread evenly, each inside its own 1/n slot. Radius runs from r0 to r0 +
            // 0.8, speed from 0.8 to 1.2 times v0, and the clouds have no vertical speed.
            double ang = Math.PI * 2 * (i + r.nextDouble()) / n, cs = Math.cos(ang), sn = Math.sin(ang);
            double v = v0 * (0.8 + r.nextDouble() * 0.4), rad = r0 + r.nextDouble() * 0.8;
            ParticulaCohete.crear(level, ParticulaCohete.Estilo.ONDA, a.x + cs * rad, a.y + 0.4, a.z + sn * rad, cs * v, 0, sn * v, escala * (0.8f + r.nextFloat() * 0.5f));
        }
    }

    /**
     * Una nube de cohete.
     */
    private static void nube(ClientLevel level, ParticulaCohete.Estilo e, double x, double y, double z, double vx, double vy, double vz, float escala) {
        // Every cloud goes through `ParticulaCohete.crear` with the chosen style.
        ParticulaCohete.crear(level, e, x, y, z, vx, vy, vz, escala);
    }

    /**
     * Salpicadura de n chispas desde un punto.
     */
    private static void chispasEn(ClientLevel level, Vec3 p, int n, double v, int rgb) {
        RandomSource r = level.random;
        for (int i = 0; i < n; i++) {
            // Horizontal speed ranges from 0.4 to 1.2 times v, and vertical speed is 0.05 plus up
            // to 0.7 times v.
            double ang = r.nextDouble() * Math.PI * 2, vv = v * (0.4 + r.nextDouble() * 0.8);
            chispa(level, p.x, p.y, p.z, Math.cos(ang) * vv, 0.05 + r.nextDouble() * v * 0.7, Math.sin(ang) * vv, rgb, 0.7f + r.nextFloat() * 0.3f);
        }
    }

    /**
     * Una chispa del color y tamaño dados.
     */
    private static void chispa(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, int rgb, float tam) {
        // The particle options carry colour and size, and the `true` argument is the force flag of
        // `addParticle`.
        level.addParticle(ModParticulas.de(ModParticulas.CHISPA, rgb, tam), true, x, y, z, vx, vy, vz);
    }

    private static double g(RandomSource r, double s) {
        // Gaussian noise with standard deviation s, so about two thirds of the values fall within
        // ±s.
        return r.nextGaussian() * s;
    }

}
