package com.velnevex.celestech.cielo;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Las matemáticas de la esfera celeste: coordenadas ecuatoriales, el giro del cielo con la hora
 * del día, y altura y acimut locales.
 *
 * <p>En el marco local del observador, "cenit" es arriba y "norte" es hacia -Z.
 */
public final class Cielo {

    private Cielo() {
    }

    /** Rotación del cielo en una hora del día (0..1). */
    public static Quaternionf giro(float horaDelDia) {
        // The Y quarter turn comes first, then the X spin by the fraction of a full turn; at 0.25
        // the sky has turned 90°. esfera inverts this same quaternion, so both must change
        // together.
        return new Quaternionf()
                .rotationY(-Mth.HALF_PI)
                .rotateX(horaDelDia * Mth.TWO_PI);
    }

    /** Coordenadas ecuatoriales (en grados) a un vector unitario de la esfera sin girar. */
    public static Vector3f local(float ascension, float declinacion) {
        float dec = declinacion * Mth.DEG_TO_RAD;
        float asc = ascension * Mth.DEG_TO_RAD;
        // Declination sets the x component, so declination 0 lies on the Y-Z circle. At ascension
        // 90 and declination 0 this gives (0, 0, 1); at declination 90 it gives (1, 0, 0).
        return new Vector3f(Mth.sin(dec),
                Mth.cos(dec) * Mth.cos(asc),
                Mth.cos(dec) * Mth.sin(asc));
    }

    /** Dirección de una estrella en el mundo, a la hora del día dada. */
    public static Vec3 direccion(float horaDelDia, float ascension, float declinacion) {
        Vector3f v = giro(horaDelDia).transform(local(ascension, declinacion));
        return new Vec3(v.x(), v.y(), v.z());
    }

    public static Vec3 direccion(float horaDelDia, EstrellaCielo e) {
        return direccion(horaDelDia, e.ascension(), e.declinacion());
    }

    /** Inverso: una dirección del mundo a ascensión y declinación, a la hora del día dada. */
    public static float[] esfera(float horaDelDia, Vec3 dir) {
        // The input is normalized before the inverse turn, so any nonzero length works. A zero
        // vector gives no usable result.
        Vector3f v = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z).normalize();
        giro(horaDelDia).invert().transform(v);
        // The clamp keeps float rounding just past ±1 from making asin return NaN.
        float dec = (float) Math.toDegrees(Math.asin(Mth.clamp(v.x, -1.0F, 1.0F)));
        // atan2 returns -180..180; the modulo maps it to 0..360, so -90 becomes 270.
        float asc = (float) Mth.positiveModulo(Math.toDegrees(Math.atan2(v.z, v.y)), 360.0D);
        return new float[]{asc, dec};
    }

    /** Altura sobre el horizonte local, -90 (nadir) a 90 (cenit). */
    public static float altura(Vec3 dir) {
        // This assumes a unit vector. The clamp only guards against rounding past ±1.
        return (float) Math.toDegrees(Math.asin(Mth.clamp(dir.y, -1.0, 1.0)));
    }

    /** Acimut local: 0 al norte (hacia -Z), 90 al este, 180 al sur. */
    public static float acimut(Vec3 dir) {
        // Passing x and -z measures the angle from -Z toward +X, so (1, 0, 0) gives 90 and (0, 0,
        // 1) gives 180.
        return (float) Mth.positiveModulo(Math.toDegrees(Math.atan2(dir.x, -dir.z)), 360.0D);
    }
}
