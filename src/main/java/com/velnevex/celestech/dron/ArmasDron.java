package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * La torreta y las armas del drón ({@link DronCombate}): apuntado gradual, cadena de fuego y
 * disparo alternando las dos bocas.
 *
 * <h2>La cadena de fuego</h2>
 * <ol>
 *   <li>La torreta gira hacia el blanco a velocidad mecánica
 *       ({@link #VEL_GIRO}/{@link #VEL_ELEV}).</li>
 *   <li>Cuando el error de puntería cae de {@link #ERROR_AVISO} y el blanco está en línea y a tiro,
 *       empieza el aviso, que dura {@link #TICKS_AVISO}.</li>
 *   <li>Sigue la ráfaga: {@link #DISPAROS_RAFAGA} disparos, alternando boca izquierda/derecha
 *       ({@link #proximoIzquierdo}). Alcance, línea de visión y puntería se re-verifican en cada tiro.</li>
 *   <li>Tras la ráfaga, {@link #TICKS_PAUSA} de respiro antes de volver a buscar.</li>
 * </ol>
 * Solo se dispara desde {@link EstadoDron#VUELO}.
 *
 * <h2>El adelanto</h2>
 * Se apunta al pecho del blanco adelantado en proporción a su velocidad aparente y a lo que tarda
 * la bala en llegar: un blanco quieto recibe el disparo recto; uno corriendo, hacia donde va a estar.
 */
public final class ArmasDron {

    /** Velocidad de giro de la torreta (grados/tick). */
    public static final float VEL_GIRO = 12F;
    /** Velocidad de cabeceo (grados/tick). */
    public static final float VEL_ELEV = 8F;
    /** Amplitud máxima del giro a cada lado (grados). */
    public static final float GIRO_MAX = 130F;
    /** Cabeceo mínimo (negativo) y techo con el blanco de frente y de lado. */
    public static final float ELEV_MIN = -60F, ELEV_FRENTE = 10F, ELEV_LADO = 20F;

    /** Error máximo para abrir el fuego (grados). */
    public static final float ERROR_AVISO = 6F;
    /** Error máximo entre disparos de la ráfaga (grados). */
    public static final float ERROR_DISPARO = 10F;
    /** Ticks que dura el aviso entre reconocer el blanco y disparar. */
    public static final int TICKS_AVISO = 8;
    /** Balas por ráfaga y ticks entre balas. */
    public static final int DISPAROS_RAFAGA = 5, TICKS_ENTRE_DISPAROS = 3;
    /** Ticks de respiro entre el fin de una ráfaga y la siguiente. */
    public static final int TICKS_PAUSA = 28;
    /** Distancia máxima para abrir el fuego y para mantener la ráfaga. */
    public static final double ALCANCE = 32.0;
    /** Escala del adelanto sobre la velocidad del blanco. */
    public static final double ADELANTO = 0.7;
    /** Dispersión del disparo (grados), mayor contra jugadores. */
    public static final float DISPERSION = 1.5F, DISPERSION_JUGADOR = DISPERSION * 4F / 3F;

    /** Pivote de la torreta en coordenadas locales del modelo (1/16 de bloque). */
    private static final float TORRETA_Y = 5.5F, TORRETA_Z = -4F;
    /** Codo de las armas, en las mismas coordenadas. */
    private static final float ARMA_Y = 2.1F, ARMA_Z = -2.2F;
    /** Punta del cañón. */
    private static final float BOCA_X = 1F, BOCA_Z = -19.8F;

    /**
     * The fire chain moves LIBRE to AVISO to RAFAGA to PAUSA and back to LIBRE; cadenaDeFuego
     * drops it to LIBRE from any phase once firing is no longer allowed.
     */
    public enum Fase { LIBRE, AVISO, RAFAGA, PAUSA }

    private final DronCombate dron;

    private Fase fase = Fase.LIBRE;
    private int ticksFase, disparosHechos;
    /**
     * Alternates on every shot fired and is never reset, so a new burst starts from whichever
     * muzzle is next.
     */
    private boolean proximoIzquierdo = true;
    /** Velocidad reciente del blanco, para el <b>adelanto</b>. */
    @Nullable private LivingEntity seguido;
    @Nullable private Vec3 posAnterior;
    private Vec3 velocidadBlanco = Vec3.ZERO;

    ArmasDron(DronCombate dron) {
        this.dron = dron;
    }

    public Fase fase() { return fase; }

    // ---------------------------------------------------------------
    // Sistemas de referencia
    // ---------------------------------------------------------------

    /** Coordenadas locales del modelo (en 1/16 de bloque) → mundo, con la rotación del cuerpo. */
    private static Vec3 aMundo(DronCombate d, double rx, double ry, double rz) {
        // Model X and Z point the opposite way to the drone's left and forward axes, hence the
        // sign flips; dividing by 16 converts model units to blocks.
        double l = -rx / 16.0, u = ry / 16.0, f = -rz / 16.0;
        float psi = d.getYRot() * (float) (Math.PI / 180.0);
        // A yaw of 0 faces +Z, and 90 degrees faces -X.
        double fx = -Mth.sin(psi), fz = Mth.cos(psi); // hacia donde mira el drón
        double lx = Mth.cos(psi), lz = Mth.sin(psi);  // hacia su izquierda
        return d.position().add(l * lx + f * fx, u, l * lz + f * fz);
    }

    /** El pivote de la torreta, en mundo. */
    public static Vec3 pivoteTorreta(DronCombate d) {
        return aMundo(d, 0, TORRETA_Y, TORRETA_Z);
    }

    /**
     * La boca del arma en la punta del cañón. {@code giro}/{@code elev} en grados. El cañón cabecea
     * sobre el codo del arma y el conjunto gira sobre el pivote de la torreta.
     */
    public static Vec3 boca(DronCombate d, boolean izquierdo, float giro, float elev) {
        float g = giro * (float) (Math.PI / 180), e = elev * (float) (Math.PI / 180);
        float sg = Mth.sin(g), cg = Mth.cos(g), se = Mth.sin(e), ce = Mth.cos(e);
        // la boca respecto al codo; el cañón apunta a -Z
        double mx = izquierdo ? -BOCA_X : BOCA_X;
        double my = 0.0;
        // Measured from the elbow, the barrel runs 17.6 units along -Z.
        double mz = BOCA_Z - ARMA_Z;
        // cabeceo sobre el codo
        double y1 = my * ce - mz * se;
        double z1 = my * se + mz * ce;
        // del codo al pivote de la torreta
        double x2 = mx;
        double y2 = (ARMA_Y - TORRETA_Y) + y1;
        double z2 = (ARMA_Z - TORRETA_Z) + z1;
        // giro sobre el pivote
        double x3 = x2 * cg + z2 * sg;
        double z3 = -x2 * sg + z2 * cg;
        // The x3 and z3 offsets are relative to the pivot, so the pivot is added back before
        // converting to world coordinates.
        return aMundo(d, x3, TORRETA_Y + y2, TORRETA_Z + z3);
    }

    /** El eje del cañón, misma convención. */
    public static Vec3 direccion(DronCombate d, float giro, float elev) {
        float g = giro * (float) (Math.PI / 180), e = elev * (float) (Math.PI / 180);
        // These are unit-length components along left, up and forward, so the returned direction
        // is already normalised.
        double l = Mth.cos(e) * Mth.sin(g), u = Mth.sin(e), f = Mth.cos(e) * Mth.cos(g);
        float psi = d.getYRot() * (float) (Math.PI / 180);
        double fx = -Mth.sin(psi), fz = Mth.cos(psi);
        double lx = Mth.cos(psi), lz = Mth.sin(psi);
        return new Vec3(l * lx + f * fx, u, l * lz + f * fz);
    }

    /** Giro y cabeceo (grados) para que el cañón mire a {@code hasta}. */
    private float[] angulosHacia(Vec3 hasta) {
        Vec3 d = hasta.subtract(pivoteTorreta(dron));
        float psi = dron.getYRot() * (float) (Math.PI / 180);
        double fx = -Mth.sin(psi), fz = Mth.cos(psi);
        double lx = Mth.cos(psi), lz = Mth.sin(psi);
        double l = d.x * lx + d.z * lz;   // componente hacia la izquierda
        double f = d.x * fx + d.z * fz;   // componente hacia adelante
        // Yaw is measured from forward, with positive values to the left, and is limited to plus
        // or minus 130 degrees either side.
        float giro = Mth.clamp((float) (Mth.atan2(l, f) * (float) (180.0 / Math.PI)), -GIRO_MAX, GIRO_MAX);
        /* El techo del cabeceo se abre según lo de lado que quede el blanco: ELEV_FRENTE de frente,
         * ELEV_LADO a partir de 45° de giro. */
        float lado = Mth.clamp((Math.abs(giro) - 15F) / 30F, 0F, 1F);
        // lado goes from 0 at 15 degrees of yaw to 1 at 45 degrees, so the upper pitch limit rises
        // from 10 to 20; at 30 degrees of yaw the limit is 15.
        float elev = Mth.clamp((float) (Mth.atan2(d.y, Math.hypot(l, f)) * (float) (180.0 / Math.PI)),
                ELEV_MIN, Mth.lerp(lado, ELEV_FRENTE, ELEV_LADO));
        return new float[] {giro, elev};
    }

    // ---------------------------------------------------------------
    // Apuntado & cadena de fuego
    // ---------------------------------------------------------------

    /**
     * El punto al que apuntar a {@code blanco}: su pecho adelantado proporcionalmente a lo que
     * tardaría la bala en alcanzarlo.
     */
    public Vec3 puntoDePunteria(LivingEntity blanco) {
        Vec3 centro = blanco.position().add(0, blanco.getBbHeight() * 0.5, 0);
        double distancia = centro.distanceTo(pivoteTorreta(dron));
        // The 3.5 is taken as the bullet's speed in blocks per tick; a target 14 blocks away gives
        // 4 ticks, so the lead is velocity times 2.8.
        double tiempo = distancia / 3.5;
        return centro.add(velocidadBlanco.scale(tiempo * ADELANTO));
    }

    /** Lo hace todo: sigue al blanco, apunta y —si debe— abre fuego. */
    void tick() {
        // Runs on the server only; the client learns of it through the entity events and the
        // turret angles.
        if (dron.level().isClientSide) {
            return;
        }
        // The turret follows objetivoTorreta, while firing uses objetivoCombate, so it can track
        // one entity and shoot another.
        LivingEntity blanco = dron.objetivoTorreta() instanceof LivingEntity l ? l : null;
        seguirBlanco(blanco);
        apuntar(blanco);
        cadenaDeFuego();
    }

    private void seguirBlanco(@Nullable LivingEntity blanco) {
        if (blanco == null) {
            seguido = null;
            posAnterior = null;
            velocidadBlanco = Vec3.ZERO;
            return;
        }
        Vec3 p = blanco.position();
        // Velocity is only estimated across two ticks of the same target; switching targets resets
        // it to zero so the old target's motion is not carried over.
        if (blanco == seguido && posAnterior != null) {
            /* Velocidad suavizada, para que un paso adelante-atrás no desvíe la mirada. */
            velocidadBlanco = velocidadBlanco.scale(0.5).add(p.subtract(posAnterior).scale(0.5));
        } else {
            velocidadBlanco = Vec3.ZERO; // blanco nuevo: empezar apuntando recto
        }
        seguido = blanco;
        posAnterior = p;
    }

    /** Cañón de vuelta al centro si no hay blanco; si lo hay, a encararlo a velocidad mecánica. */
    private void apuntar(@Nullable LivingEntity blanco) {
        float giroActual = dron.torretaGiro(), elevActual = dron.torretaElev();
        float giro = 0F, elev = 0F;
        // When not flying, the angles stay at zero, so the turret returns to centre even if a
        // target is present.
        if (blanco != null && dron.estado().vuela()) {
            float[] a = angulosHacia(puntoDePunteria(blanco));
            giro = a[0];
            elev = a[1];
        }
        // Each tick moves at most 12 degrees of yaw and 8 of pitch, so a turn of 120 degrees takes
        // 10 ticks.
        float nuevoGiro = giroActual + Mth.clamp(giro - giroActual, -VEL_GIRO, VEL_GIRO);
        float nuevaElev = elevActual + Mth.clamp(elev - elevActual, -VEL_ELEV, VEL_ELEV);
        // The angles are only written when they change, so a still turret does not update the
        // entity every tick.
        if (nuevoGiro != giroActual || nuevaElev != elevActual) {
            dron.setTorreta(nuevoGiro, nuevaElev);
        }
    }

    /** Ángulo (grados) entre donde mira el cañón y donde debería mirar para el blanco. */
    public float errorDePunteria(LivingEntity blanco) {
        Vec3 ideal = puntoDePunteria(blanco).subtract(pivoteTorreta(dron));
        // With the target at the pivot the direction is undefined, so that case counts as aimed.
        if (ideal.lengthSqr() < 1.0E-6) {
            return 0F;
        }
        // The clamp keeps rounding errors from taking the cosine past 1 and producing NaN from
        // acos.
        double cos = Mth.clamp(direccion(dron, dron.torretaGiro(), dron.torretaElev())
                .dot(ideal.normalize()), -1.0, 1.0);
        return (float) (Math.acos(cos) * (float) (180.0 / Math.PI));
    }

    /** Hay línea de visión desde el pivote hasta el blanco (sin bloque sólido por medio)? */
    public boolean lineaDeVision(LivingEntity blanco) {
        Vec3 desde = pivoteTorreta(dron);
        Vec3 hasta = blanco.position().add(0, blanco.getBbHeight() * 0.5, 0);
        return dron.level().clip(new ClipContext(desde, hasta, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, dron)).getType() == HitResult.Type.MISS;
    }

    private void cadenaDeFuego() {
        LivingEntity blanco = dron.objetivoCombate();
        // If any condition fails, the chain goes back to LIBRE, even mid-burst and without going
        // through PAUSA.
        boolean puede = blanco != null && blanco.isAlive()
                && dron.estado() == EstadoDron.VUELO
                && !dron.retirandose()
                && dron.energia() >= Configuracion.dronCosteDisparo();
        if (!puede) {
            fase = Fase.LIBRE;
            ticksFase = 0;
            return;
        }
        // It counts up before the switch, so on the first tick of a phase ticksFase is already 1.
        ticksFase++;
        switch (fase) {
            case LIBRE -> {
                double distancia = blanco.position().distanceTo(dron.position());
                // The 6-degree threshold to start is stricter than the 10 degrees needed to keep
                // the burst going, so a burst is not cut off by small aiming drift.
                if (distancia <= ALCANCE && errorDePunteria(blanco) < ERROR_AVISO
                        && lineaDeVision(blanco)) {
                    fase = Fase.AVISO;
                    ticksFase = 0;
                    dron.level().broadcastEntityEvent(dron, (byte) 73); // avisa al cliente del comienzo del aviso
                }
            }
            case AVISO -> {
                if (!lineaDeVision(blanco) || blanco.position().distanceTo(dron.position()) > ALCANCE) {
                    // ticksFase is not reset here; it goes back to zero on the next change to
                    // AVISO.
                    fase = Fase.LIBRE; // se le pierde: el aviso se deshace
                } else if (ticksFase >= TICKS_AVISO) {
                    fase = Fase.RAFAGA;
                    ticksFase = 0;
                    disparosHechos = 0;
                    // The first shot goes out on the tick the burst begins; the rest follow every
                    // 3 ticks, so 5 shots span 12 ticks.
                    disparar(blanco);
                }
            }
            case RAFAGA -> {
                if (ticksFase % TICKS_ENTRE_DISPAROS == 0) {
                    disparar(blanco);
                }
            }
            case PAUSA -> {
                if (ticksFase >= TICKS_PAUSA) {
                    fase = Fase.LIBRE;
                }
            }
        }
    }

    /**
     * Una bala por el lado del turno, si el blanco sigue a tiro, en línea y bien apuntado. Si no,
     * la ráfaga se da por acabada (las balas que ya vuelan siguen adelante).
     */
    private void disparar(LivingEntity blanco) {
        // Energy is checked again because it may have dropped during the burst; the cost is taken
        // only once a shot has been approved.
        boolean ok = blanco.position().distanceTo(dron.position()) <= ALCANCE
                && lineaDeVision(blanco) && errorDePunteria(blanco) < ERROR_DISPARO
                && dron.energia() >= Configuracion.dronCosteDisparo();
        if (!ok) {
            terminarRafaga();
            return;
        }
        boolean izquierdo = proximoIzquierdo;
        proximoIzquierdo = !proximoIzquierdo;
        dron.gastar(Configuracion.dronCosteDisparo());
        // The shot leaves from where the barrel is pointing now, not from the ideal angle, so the
        // remaining aiming error carries into the shot.
        Vec3 boca = boca(dron, izquierdo, dron.torretaGiro(), dron.torretaElev());
        Vec3 dir = dispersar(direccion(dron, dron.torretaGiro(), dron.torretaElev()),
                blanco instanceof Player ? DISPERSION_JUGADOR : DISPERSION);
        BalaDron.disparar(dron, boca, dir);
        dron.level().broadcastEntityEvent(dron, izquierdo ? (byte) 71 : (byte) 72); // qué boca disparó, para el cliente
        // The count only goes up for shots actually fired, so a failed check ends the burst
        // without counting it.
        if (++disparosHechos >= DISPAROS_RAFAGA) {
            terminarRafaga();
        }
    }

    private void terminarRafaga() {
        fase = Fase.PAUSA;
        ticksFase = 0;
    }

    /** Abanico de dispersión sobre una dirección (grados para cada lado, a dos ejes). */
    private Vec3 dispersar(Vec3 dir, float grados) {
        // The direction is turned back into Minecraft yaw and pitch so that directionFromRotation
        // can rebuild it after the random offset.
        float yaw = (float) (Mth.atan2(-dir.x, dir.z) * (float) (180.0 / Math.PI));
        float pitch = (float) (-Mth.atan2(dir.y, Math.hypot(dir.x, dir.z)) * (float) (180.0 / Math.PI));
        RandomSource azar = dron.getRandom();
        // Each axis is shifted uniformly within plus or minus the given degrees: 1.5 against mobs
        // and 2.0 against players.
        yaw += (azar.nextFloat() * 2F - 1F) * grados;
        pitch += (azar.nextFloat() * 2F - 1F) * grados;
        return Vec3.directionFromRotation(pitch, yaw);
    }

}
