package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.seguridad.SeguridadRed;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * El cerebro de combate del dron. Mientras tiene criatura a la vista, vuela en
 * una órbita irregular a su alrededor:
 *
 *  - rodea la criatura a una distancia que cambia con cada pasada
 *    (11,5-14,5 bloques) y cambia de sentido de giro cada pocos segundos.
 *  - lejos de la órbita se acerca rápido; en ella maniobra más despacio.
 *  - la altura sube y baja con un ritmo propio (~6 ± 1,5 bloques).
 *  - solo elige destinos con camino libre según ControlVuelo.
 *  - si se atasca cambia de sentido y busca una salida; tras varios atascos
 *    descarta el blanco por un rato.
 *  - la línea de visión se revisa cada 4 tics; la búsqueda de blancos, cada 10.
 *
 * Pierde el blanco si se aleja demasiado o deja de verlo.
 */
public class CombateGoal extends Goal {

    /** Más allá de esto da el blanco por perdido (más si tiene hangar). */
    public static final double DISTANCIA_PERDER = 36.0;
    /** Sin verlo tantos tics, suelta la caza. */
    public static final int TICKS_SIN_VISTA = 60;

    /** Rango de la órbita (un punto fijo sería una circunferencia perfecta). */
    public static final double DISTANCIA_MIN = 10.0;
    /**
     * DISTANCIA_MIN and DISTANCIA_MAX only bound cambiarOrbita; the distance picked lies within
     * 11.5-13.5.
     */
    public static final double DISTANCIA_MAX = 16.0;
    /** Altitud de crucero sobre la criatura, que oscila con su propio ritmo. */
    public static final double ALTURA_BASE = 6.0;

    /** Cuánto se adelanta el destino al borde de la órbita (en bloques). */
    private static final double ADELANTO_ORBITA = 5.0;
    /** Velocidad lenta para maniobrar en la órbita. */
    private static final double VELOCIDAD_ORBITA = 0.6;
    /** Velocidad de acercamiento cuando está lejos de la órbita. */
    private static final double VELOCIDAD_ACERCARSE = 1.0;

    private final DronCombate dron;
    private int proximaBusqueda;
    private int sinVista;
    private int hastaCambio;   // tics hasta cambiar de sentido y de distancia de órbita
    /**
     * It starts at 0 in start(), so the altitude wave and the 4 and 400 tick checks restart with
     * each hunt.
     */
    private int tickGoal;      // contador propio del goal, no el tiempo del mundo:
                               // así entrar al combate no mueve el ritmo de la órbita
    private int sentido = 1;   // 1 o -1: sentido de giro alrededor del blanco
    private double distanciaElegida = 13.0;
    /**
     * This is updated by elegirDestino and read in tick to decide how fast to close in.
     */
    private double radioOrbita = 11.0; // distancia horizontal a la criatura,
                               // fijada a partir de la altura que toca en cada cálculo
    private final DetectorAtasco atasco = new DetectorAtasco();
    private int sinDestino;    // tics seguidos sin ningún punto al que volar
    private int atascos;       // atascos contados desde el último reinicio
    private int escapando;     // tics con el rumbo marcado para salir de una esquina
    private Vec3 salida;

    /**
     * It is set back to null after an escape so a new point is picked straight away.
     */
    private Vec3 destino;   // punto de la órbita que sigue; null = se lo calculamos
    /*
     * Blancos que no ha podido alcanzar. El descarte caduca: pasado un rato lo
     * volvemos a probar.
     */
    private final Map<UUID, Integer> descartados = new HashMap<>();
    /** Tras este tiempo sin poder volar al blanco, lo deja por imposible. */
    private static final int TICKS_SIN_DESTINO = 60;
    /** Atascos antes de rendirse con el blanco. */
    private static final int ATASCOS_MAX = 3;
    /** Lo que se acuerda de un blanco inalcanzable: 15 s de tics. */
    private static final int TICKS_DESCARTE = 20 * 15;

    public CombateGoal(DronCombate dron) {
        this.dron = dron;
        // MOVE only, so goals that look or target can run alongside this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!activo()) return false;
        // ya tiene un objetivo válido: sigue con él
        if (dron.objetivoCombate() != null && valido(dron.objetivoCombate())) return true;
        if (dron.tickCount < proximaBusqueda) return false;
        // Stored on the drone's tickCount, so a failed search waits 10 ticks before the next try.
        proximaBusqueda = dron.tickCount + 10; // el radar sale cada medio segundo, no por tic

        LivingEntity nuevo = buscar();
        if (nuevo == null) return false;
        dron.setObjetivoCombate(nuevo);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity o = dron.objetivoCombate();
        // sinVista goes up in steps of 4, so the goal stops after about 60 ticks without sight.
        return activo() && o != null && valido(o) && sinVista < TICKS_SIN_VISTA;
    }

    private boolean activo() {
        return dron.iaActiva() && dron.estado() == EstadoDron.VUELO
                && !dron.retirandose() && !dron.regresando();
    }

    @Override
    public void start() {
        sinVista = 0;
        tickGoal = 0;
        sinDestino = 0;
        atascos = 0;
        escapando = 0;
        destino = null;
        atasco.reiniciar(dron.position());
        // Each new hunt starts with a fresh orbit distance and period; the turning direction
        // carries over from before.
        cambiarOrbita();
    }

    @Override
    public void stop() {
        // stop always clears the target and the flight destination, so no old point is left
        // behind.
        dron.setObjetivoCombate(null);
        ((ControlVuelo) dron.getMoveControl()).parar();
    }

    private boolean valido(LivingEntity o) {
        // Con hangar, la distancia de pérdida crece con el radio de su antena.
        double perder = dron.hangarBE() != null
                ? Math.max(DISTANCIA_PERDER * 2.5, dron.hangarBE().radioAntena() + 30)
                : DISTANCIA_PERDER;
        // A target in another level is never valid, even when its distance would pass.
        return o.isAlive() && !o.isRemoved() && o.level() == dron.level()
                && o.distanceTo(dron) <= perder
                && elegible(o);
    }

    private boolean elegible(LivingEntity o) {
        if (o instanceof DronCombate || o.isSpectator()) return false;
        // descartado hace poco por inalcanzable
        Integer hasta = descartados.get(o.getUUID());
        if (hasta != null) {
            if (dron.tickCount < hasta) return false;
            // An expired discard is removed here, so the target can be picked again.
            descartados.remove(o.getUUID());
        }
        if (o instanceof Player p) {
            if (p.getUUID().equals(dron.propietario())) return false;
            HangarBE hangar = dron.hangarBE();
            // Trusted players of the hangar are left out of the search, and also let go if already
            // chased.
            if (hangar != null && hangar.esConfiado(p.getUUID())) return false;
            if (SeguridadRed.esInmuneADrones(p, dron.propietario())) return false;
            // Players are only chosen when the config allows defences against players for this
            // level.
            return Configuracion.defensasContraJugadores(dron.level()) && !p.isCreative();
        }
        // Among non-players, only those marked Enemy are ever chosen.
        return o instanceof Enemy;
    }

    private LivingEntity buscar() {
        // primero el blanco que marque el hangar: manda sobre el radar
        HangarBE hangar = dron.hangarBE();
        if (hangar != null) {
            LivingEntity marcado = hangar.blancoPara(dron);
            // A target marked by the hangar skips the range and line of sight tests.
            if (marcado != null && elegible(marcado)) return marcado;
        }
        double rango = Configuracion.dronDeteccion();
        List<LivingEntity> candidatos = dron.level().getEntitiesOfClass(LivingEntity.class,
                dron.getBoundingBox().inflate(rango),
                e -> e.isAlive() && elegible(e) && e.distanceTo(dron) <= rango);
        // de los que se vean, el más cercano
        return candidatos.stream()
                .filter(this::lineaDeVision)
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(dron)))
                .orElse(null);
    }

    private boolean lineaDeVision(LivingEntity o) {
        // The ray starts 0.6 above the drone's feet; changing this changes which targets count as
        // visible.
        Vec3 desde = dron.position().add(0, 0.6, 0);
        // basta con ver los ojos o el centro de la caja
        return libre(desde, o.getEyePosition())
                || libre(desde, o.position().add(0, o.getBbHeight() * 0.5, 0));
    }

    private boolean libre(Vec3 desde, Vec3 hasta) {
        return dron.level().clip(new ClipContext(desde, hasta,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dron)).getType() == HitResult.Type.MISS;
    }

    private void cambiarOrbita() {
        // Example: a random value of 0.5 gives 10 + 1.5 + 0.5 * 3 = 13 blocks.
        distanciaElegida = DISTANCIA_MIN + 1.5 + dron.getRandom().nextDouble() * (DISTANCIA_MAX - DISTANCIA_MIN - 3.0);
        // 60 + nextInt(41) gives 60-100 ticks.
        hastaCambio = 60 + dron.getRandom().nextInt(41); // 3-5 s con la misma órbita
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity o = dron.objetivoCombate();
        if (o == null) return;
        tickGoal++;
        // la línea de visión es la comprobación más cara del goal: basta cada 4 tics
        if (tickGoal % 4 == 0) sinVista = lineaDeVision(o) ? 0 : sinVista + 4;

        if (--hastaCambio <= 0) {
            sentido = -sentido;
            cambiarOrbita();
        }

        ControlVuelo control = (ControlVuelo) dron.getMoveControl();
        Vec3 pos = dron.position();
        // cada 400 tics se olvidan los atascos acumulados
        if (tickGoal % 400 == 0) atascos = 0;
        // Mientras escapa, sigue hacia la salida ya calculada.
        if (escapando > 0) {
            escapando--;
            // Escaping always flies at speed 0.5 and skips the stuck check, so a slow escape is
            // not counted as a new snag.
            control.setWantedPosition(salida.x, salida.y, salida.z, 0.5);
            return;
        }
        // se atascó: cambia el sentido de la órbita y busca un sitio libre por
        // el que salir
        if (atasco.tick(pos, control.enMarcha())) {
            if (++atascos >= ATASCOS_MAX) {
                // demasiados atascos: se deja el blanco por imposible (caduca)
                descartar(o);
                return;
            }
            sentido = -sentido;
            salida = buscarSalida(pos, o);
            if (salida != null) {
                escapando = 25; // ~1,25 s huyendo antes de volver a decidir
                destino = null; // que vuelva a elegir el destino al terminar
                control.setWantedPosition(salida.x, salida.y, salida.z, 0.5);
                return;
            }
            // sin salida: sigue con la órbita normal
        }

        // A new point is picked every 4 ticks, so the orbit keeps moving ahead of the drone.
        if (destino == null || tickGoal % 4 == 0) destino = elegirDestino(o, pos);
        if (destino == null) {
            // rodeado: se queda quieto y lo vuelve a intentar en el siguiente tic
            control.parar();
            // About 3 seconds of no reachable point in a row puts the target on the discard list.
            if (++sinDestino >= TICKS_SIN_DESTINO) descartar(o);
            return;
        }
        sinDestino = 0;

        // topó con la pared a pesar de la comprobación: cambia de sentido para
        // que el siguiente destino apunte al otro lado
        if (dron.horizontalCollision) sentido = -sentido;

        // lejos de la órbita, rápido; en ella, con calma
        Vec3 blanco = o.position();
        double lejos = Math.hypot(pos.x - blanco.x, pos.z - blanco.z);
        // More than 4 blocks outside the orbit radius, measured flat, it uses the faster approach
        // speed.
        double velocidad = lejos > radioOrbita + 4.0 ? VELOCIDAD_ACERCARSE : VELOCIDAD_ORBITA;
        control.setWantedPosition(destino.x, destino.y, destino.z, velocidad);
    }

    /**
     * Siguiente punto de la órbita al que volar: avanza alrededor de la criatura
     * un ángulo de ADELANTO_ORBITA/radio y prueba varias alternativas hasta dar
     * con una libre.
     */
    private Vec3 elegirDestino(LivingEntity o, Vec3 pos) {
        Vec3 blanco = o.position();
        // Height goes 4.5-7.5 above the target, with a period of about 2π / 0.045 ≈ 140 ticks.
        double altura = ALTURA_BASE + 1.5 * Math.sin(tickGoal * 0.045); // sube y baja con ritmo propio
        // el radio es el que toca para que la distancia real total sea la elegida,
        // no la proyección horizontal
        double radio = Math.sqrt(Math.max(9.0, distanciaElegida * distanciaElegida - altura * altura));
        radioOrbita = radio;
        double angulo = Math.atan2(pos.z - blanco.z, pos.x - blanco.x);
        // Example: with a radius of 11.5 the step is 5 / 11.5 ≈ 0.43 rad. Radii under 4 are
        // treated as 4, so the step never exceeds 1.25 rad.
        double paso = ADELANTO_ORBITA / Math.max(radio, 4.0);

        // {sentido relativo del avance, factor de radio, altura extra}
        double[][] intentos = {
                {1, 1.0, 0.0}, {-1, 1.0, 0.0}, {1, 1.0, 3.0}, {1, 0.6, 0.0}, {-1, 0.6, 1.0},
                {0, 0.35, 3.0}
        };
        for (int i = 0; i < intentos.length; i++) {
            double a = angulo + paso * sentido * intentos[i][0];
            double r = radio * intentos[i][1];
            Vec3 candidato = new Vec3(blanco.x + Math.cos(a) * r,
                    blanco.y + altura + intentos[i][2],
                    blanco.z + Math.sin(a) * r);
            // Both the spot itself and the way there are checked; caminoLibre only samples the
            // first 24 blocks.
            if (ControlVuelo.sitioLibre(dron, candidato)
                    && ControlVuelo.caminoLibre(dron, pos, candidato)) {
                // si el libre va en sentido contrario, se adopta ese sentido
                if (intentos[i][0] < 0) sentido = -sentido;
                return candidato;
            }
        }
        return null;
    }

    /** Punto libre por el que salir de una esquina: hacia arriba, alejándose
     *  o de lado. */
    private Vec3 buscarSalida(Vec3 pos, LivingEntity o) {
        Vec3 aleja = new Vec3(pos.x - o.getX(), 0, pos.z - o.getZ());
        // When the drone is almost directly above the target (under 0.1 blocks flat), +X is used
        // instead of normalising a near-zero vector.
        aleja = aleja.lengthSqr() < 1.0E-2 ? new Vec3(1, 0, 0) : aleja.normalize();
        Vec3 lado = new Vec3(-aleja.z, 0, aleja.x);
        Vec3[] candidatos = {
                pos.add(0, 4, 0),                                 // al cielo
                pos.add(aleja.scale(4)).add(0, 4, 0),             // alejándose de la criatura
                pos.add(lado.scale(4)).add(0, 1, 0),              // de lado
                pos.add(lado.scale(-4)).add(0, 1, 0),
                pos.add(aleja.scale(4)).add(0, 1, 0)
        };
        // Only the path is checked here, not sitioLibre; the first clear option in list order
        // wins.
        for (Vec3 c : candidatos) if (ControlVuelo.caminoLibre(dron, pos, c)) return c;
        return null;
    }

    /** Apunta el blanco como inalcanzable por un rato y suelta la caza. */
    private void descartar(LivingEntity o) {
        // The expiry is stored as a drone tickCount, so it lasts 300 ticks of that drone's life.
        descartados.put(o.getUUID(), dron.tickCount + TICKS_DESCARTE);
        dron.setObjetivoCombate(null);
        ((ControlVuelo) dron.getMoveControl()).parar();
    }

}
