package com.velnevex.celestech.cliente.camara;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Datos necesarios para rasterizar un fotograma: orientación, campo de visión, tamaño del área
 * dibujada y estado de la animación. Sirve de proyección común entre el cielo y las marcas de la interfaz.
 */
public record Fotograma(float yaw, float pitch, float roll, float fov, int ancho, int alto, float zoom,
        float entrada, float tiempo, float pt, float fijando, float[] orden) {

    /**
     * Orientación de la cámara.
     */
    private Quaternionf vista() {
        // Minecraft yaw 0 faces +z, but the camera's forward axis is -z, so the yaw is turned by
        // π. Pitch and roll are negated because a positive Minecraft pitch looks down.
        return new Quaternionf().rotationYXZ(
                (float) Math.PI - this.yaw * Mth.DEG_TO_RAD,
                -this.pitch * Mth.DEG_TO_RAD,
                -this.roll * Mth.DEG_TO_RAD);
    }

    /**
     * Píxeles que abarca un grado en el centro del fotograma, con la apertura vigente.
     */
    public float pixelesPorGrado() {
        // Focal length in pixels, (alto/2)/tan(fov/2), times radians per degree. Example: alto 240
        // and fov 60 give 120/0.577 ≈ 207.8 px per radian, about 3.63 px per degree.
        return (this.alto / 2f) / (float) Math.tan(this.fov * Mth.DEG_TO_RAD / 2f) * Mth.DEG_TO_RAD;
    }

    /**
     * Proyección a pantalla de una dirección del mundo, en [x, y, delante]. Si la dirección queda
     * detrás de la cámara, devuelve la dirección radial normalizada en pantalla y la bandera a 0.
     */
    public float[] proyectar(Vec3 dir) {
        Vector3f v = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        vista().conjugate().transform(v);
        float t = (float) Math.tan(this.fov * Mth.DEG_TO_RAD / 2f);
        // Points on or just behind the image plane count as behind, which keeps the division by
        // -v.z below away from zero.
        if (v.z >= -1.0E-4f) {
            // detrás: dirección radial que señala hacia dónde volverse
            float l = Mth.sqrt(v.x * v.x + v.y * v.y);
            // A direction straight behind has no radial component. Using 1 avoids dividing by
            // zero, so the result is then (≈0, ≈0) rather than a unit vector.
            if (l < 1.0E-5f) {
                l = 1f;
            }
            // resultado relativo al centro, no a una esquina
            return new float[] { v.x / l, -v.y / l, 0f };
        }
        // fov is vertical, so the horizontal half-extent is scaled by the aspect ratio ancho/alto.
        float x = v.x / -v.z / (t * this.ancho / this.alto);
        float y = v.y / -v.z / t;
        // Screen y grows downward, hence 1 - y.
        return new float[] { (x + 1f) / 2f * this.ancho, (1f - y) / 2f * this.alto, 1f };
    }

    /**
     * Ángulo en grados entre el eje de mira y una dirección.
     */
    public float angulo(Vec3 dir) {
        Vec3 c = centro();
        // centro() is a unit vector. The clamp keeps acos defined when rounding pushes the dot
        // product just past ±1.
        return (float) Math.toDegrees(Math.acos(Mth.clamp(c.dot(dir.normalize()), -1d, 1d)));
    }

    /**
     * Dirección del eje de mira.
     */
    public Vec3 centro() {
        Vector3f f = vista().transform(new Vector3f(0f, 0f, -1f));
        return new Vec3(f.x, f.y, f.z);
    }

    /**
     * Si una proyección cae dentro del área visible.
     */
    public boolean dentro(float[] p, float margen) {
        return p[2] > 0f && p[0] >= margen && p[0] <= this.ancho - margen
                && p[1] >= margen && p[1] <= this.alto - margen;
    }

    /**
     * Mirada (yaw, pitch) que apunta en una dirección.
     */
    public static float[] mirada(Vec3 dir) {
        Vec3 d = dir.normalize();
        // Same convention as Minecraft: yaw 0 faces +z and yaw 90 faces -x. Pitch is positive when
        // looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y, -1d, 1d)));
        return new float[] { yaw, pitch };
    }
}
