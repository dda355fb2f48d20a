package com.velnevex.celestech.plataforma;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Actitud del cohete en vuelo: inclinación y giro a partir del movimiento
 * de la trayectoria.
 */
public final class CoheteActitud {

    /**
     * Altura, en las unidades del modelo, del punto alrededor del cual se
     * inclina el cohete.
     */
    public static final float CENTRO_MASAS = 7.5f;

    private CoheteActitud() {}

    /** Inclinación alrededor del eje horizontal perpendicular al rumbo. */
    public static Quaternionf inclinacion(TrayectoriaCohete.Movimiento mv, Direction frente) {
        double rumbo = Math.toRadians(mv.rumbo());
        Direction derecha = frente.getClockWise();
        // Rumbo 0 points along frente and 90 toward the clockwise side. (dx, dz) is a unit
        // horizontal vector.
        double dx = Math.cos(rumbo) * frente.getStepX() + Math.sin(rumbo) * derecha.getStepX();
        double dz = Math.cos(rumbo) * frente.getStepZ() + Math.sin(rumbo) * derecha.getStepZ();
        // The axis (dz, 0, -dx) is up × heading, so a positive inclination tips the top toward the
        // heading.
        return new Quaternionf().rotationAxis(
                (float) Math.toRadians(mv.inclinacion()), (float) dz, 0, (float) -dx);
    }

    /** Giro del cohete más el balanceo del movimiento. */
    public static float giro(TrayectoriaCohete.Movimiento mv, float giroCohete) {
        // Both values are in degrees; aMundo converts them to radians.
        return giroCohete + (float) mv.balanceo();
    }

    /**
     * Lleva un punto del modelo a su posición en el mundo: primero lo gira
     * y después lo inclina alrededor del centro de masas.
     */
    public static Vec3 aMundo(TrayectoriaCohete.Movimiento mv, Direction frente, float giroCohete,
                              double x, double y, double z) {
        // Yaw comes first, and then the tilt pivots about (0, CENTRO_MASAS, 0). A point at y = 7.5
        // on the axis does not move.
        Vector3f v = new Vector3f((float) x, (float) y, (float) z)
                .rotateY((float) Math.toRadians(giro(mv, giroCohete)));
        v.y -= CENTRO_MASAS;
        inclinacion(mv, frente).transform(v);
        v.y += CENTRO_MASAS;
        return new Vec3(v.x, v.y, v.z);
    }
}
