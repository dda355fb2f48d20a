package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Control de vuelo del dron:
 *
 *  - acelera, frena y gira con límites por tic.
 *  - frena antes de llegar al destino.
 *  - el ascenso y el descenso siguen una curva suave entre inicio y fin.
 *  - ofrece comprobaciones de camino y sitio libres contra los bloques.
 */
public class ControlVuelo extends MoveControl {

    /** Giro máximo con crucero: unos 12.º por tic. */
    public static final float GIRO_MAX = 12f;
    /** Giro al encarar el blanco: más lento. */
    public static final float GIRO_COMBATE = 8f;

    /** Tope de velocidad vertical al volar. */
    private static final double VERTICAL_MAX = 0.12;
    /** A esta distancia se da por llegado. */
    private static final double LLEGADA = 0.35;

    private final DronCombate dron;

    public ControlVuelo(DronCombate dron) {
        super(dron);
        this.dron = dron;
    }

    /**
     * ¿Hay paso por aire despejado entre dos puntos muestreando los bloques?
     * Mueve la caja del dron a lo largo del tramo.
     */
    public static boolean caminoLibre(DronCombate dron, Vec3 desde, Vec3 hasta) {
        Vec3 d = hasta.subtract(desde);
        double largo = d.length();
        // Points closer than 1e-4 count as already reached and need no check.
        if (largo < 1.0E-4) return true; // ya estoy

        final double PASO = 0.75;
        // solo se comprueban los primeros bloques del tramo
        final double MAX_RECORRIDO = 24.0;
        // Only the first 24 blocks are sampled, so a blocked far end can still return true.
        if (largo > MAX_RECORRIDO) {
            d = d.scale(MAX_RECORRIDO / largo);
            largo = MAX_RECORRIDO;
        }
        // Samples are at most 0.75 apart, for example 10 blocks gives 14 steps. The start box
        // itself is not tested.
        int pasos = Math.max(1, (int) Math.ceil(largo / PASO));

        // The box is moved to desde and grown by 0.03, so being flush against a block counts as
        // touching it.
        AABB base = dron.getBoundingBox().move(desde.subtract(dron.position())).inflate(0.03);
        for (int i = 1; i <= pasos; i++) {
            if (!dron.level().noBlockCollision(dron, base.move(d.scale(i / (double) pasos)))) return false;
        }
        return true;
    }

    /** La caja del cuerpo entera cabe en ese punto, sin tocar suelo ni pared. */
    public static boolean sitioLibre(DronCombate dron, Vec3 p) {
        return dron.level().noBlockCollision(dron, dron.getBoundingBox().move(p.subtract(dron.position())).inflate(0.03));
    }

    /** ¿Tiene un destino al que está intentando avanzar? */
    public boolean enMarcha() {
        return operation == Operation.MOVE_TO;
    }

    /** Olvida el destino. */
    public void parar() {
        operation = Operation.WAIT;
    }

    @Override
    public void tick() {
        switch (dron.estado()) {
            case VUELO -> volar();
            // Take-off lasts 36 ticks and landing 40; vertical() eases between the phase's start
            // and end heights.
            case DESPEGANDO -> vertical(36);
            case ATERRIZANDO -> vertical(40);
            default -> {
                // APARCADO/MUERTO no se mueven.
                operation = Operation.WAIT;
                return;
            }
        }
        orientar();
    }

    /**
     * Vuela hacia su destino (WANTED) con cuerpo: la velocidad se acerca a la
     * deseada y la variación por tic nunca pasa del tope. Así no da tirones y
     * frena antes de llegar.
     */
    private void volar() {
        Vec3 pos = dron.position();
        Vec3 v = dron.getDeltaMovement();
        double acel = Configuracion.dronAceleracion();
        double dec = Configuracion.dronDeceleracion();

        // Sin MOVE_TO la velocidad deseada es cero: se va frenando.
        Vec3 deseada = Vec3.ZERO;
        if (operation == Operation.MOVE_TO) {
            Vec3 delta = new Vec3(wantedX - pos.x, wantedY - pos.y, wantedZ - pos.z);
            double dist = delta.length();
            // Within 0.35 blocks the destination is dropped, and the drone brakes toward a stop.
            if (dist < LLEGADA) {
                operation = Operation.WAIT;
            } else {
                // tope de crucero escalado por el modificador de velocidad
                double tope = Configuracion.dronVelocidad() * Mth.clamp(speedModifier, 0.05, 1.5);
                // acercándose, no corre más de lo que puede frenar hasta parar
                double frenado = Math.sqrt(2.0 * dec * Math.max(0, dist - 0.3));
                deseada = delta.scale(Math.min(tope, frenado) / dist);
                if (Math.abs(deseada.y) > VERTICAL_MAX) {
                    // The whole vector is scaled, so the horizontal speed drops too when the climb
                    // is capped, and the heading is kept.
                    deseada = deseada.scale(VERTICAL_MAX / Math.abs(deseada.y));
                }
            }
        }

        dron.setDeltaMovement(haciaLaDeseada(v, deseada, acel, dec));
    }

    /**
     * Un tic de cuerpo: acerca la velocidad a la deseada con el límite de
     * aceleración, o el de deceleración si le pide ir más despacio.
     */
    static Vec3 haciaLaDeseada(Vec3 v, Vec3 deseada, double acel, double dec) {
        Vec3 dv = deseada.subtract(v);
        // Va a frenar si la velocidad deseada es menor.
        double limite = deseada.lengthSqr() < v.lengthSqr() ? dec : acel;
        double largo = dv.length();
        // The change per tick is capped in length. For example, a dv of 0.5 with a limit of 0.05
        // becomes 0.05 in the same direction.
        if (largo > limite) dv = dv.scale(limite / largo);
        return v.add(dv);
    }

    /**
     * Despega/aterriza: sube o baja suavemente entre inicio y fin y frena el
     * avance lateral.
     */
    private void vertical(int duracion) {
        // t is clamped to 1, so after the duration the height holds at the phase's end point.
        double t = Math.min(dron.ticksEstado(), duracion) / (double) duracion;        // 0..1
        // Eases in and out: 0 at t=0, 0.5 at t=0.5 and 1 at t=1, with zero slope at both ends.
        double suave = 0.5 - 0.5 * Math.cos(Math.PI * t);                             // curva suave
        double y = dron.yInicioFase() + (dron.yFinFase() - dron.yInicioFase()) * suave;
        // El avance lateral se amortigua a cero y la altura sigue la curva.
        Vec3 lateral = haciaLaDeseada(new Vec3(dron.getDeltaMovement().x, 0, dron.getDeltaMovement().z),
                Vec3.ZERO, Configuracion.dronAceleracion(), Configuracion.dronDeceleracion());
        // The vertical speed is the exact gap to the curve point, so the height tracks the curve
        // instead of building speed.
        dron.setDeltaMovement(lateral.x, y - dron.getY(), lateral.z);
        operation = Operation.WAIT;
    }

    /**
     * Orienta el cuerpo con tope de giro: en vuelo con blanco lo encara; si no,
     * mira hacia donde se mueve; casi parado mantiene el rumbo fijo si lo hay.
     */
    private void orientar() {
        Vec3 v = dron.getDeltaMovement();
        float objetivo = dron.getYRot();
        float giroMax = GIRO_MAX;
        LivingEntity blanco = dron.objetivoCombate();

        if (blanco != null && dron.estado() == EstadoDron.VUELO) {
            objetivo = (float) (Mth.atan2(-(blanco.getX() - dron.getX()),
                    blanco.getZ() - dron.getZ()) * Mth.RAD_TO_DEG);
            giroMax = GIRO_COMBATE;
        } else if (Math.hypot(v.x, v.z) > 0.06) {
            objetivo = (float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG);
        } else if (dron.rumboFijo() != null) {
            objetivo = dron.rumboFijo();
        }
        // approachDegrees takes the shorter way around the 360 degree wrap, turning at most
        // giroMax per call.
        float nuevo = Mth.approachDegrees(dron.getYRot(), objetivo, giroMax);
        dron.setYRot(nuevo);
        dron.yBodyRot = nuevo;
        dron.yHeadRot = nuevo;
    }
}
