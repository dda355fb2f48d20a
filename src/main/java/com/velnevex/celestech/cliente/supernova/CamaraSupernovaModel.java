package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.EstadoCamara;
import com.velnevex.celestech.supernova.GiroCamara;
import com.mojang.blaze3d.Blaze3D;

import java.util.Locale;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/** Malla viva de la cámara: anillo_a gira en el plano horizontal, anillo_b cabecea y la
 *  vasija respira según el estado. Sobre el giro se suma una pequeña vibración mecánica.
 *
 *  Las poses se escriben absolutas sobre {@code getInitialSnapshot()} (las que trae el modelo).
 *
 *  Registro: con {@code -Dcelestech.registroCamara} se vuelca al log, con el reloj del mundo,
 *  tick de estado, ángulos y escalas, lo que dibuja cada frame. */
public class CamaraSupernovaModel extends DefaultedBlockGeoModel<CamaraSupernovaBE> {
    /**
     * Read once at class load; changing the property afterwards has no effect.
     */
    private static final boolean REGISTRO = System.getProperty("celestech.registroCamara") != null;
    private static final String[] VASIJA = {"vasija", "cristales", "vasija_brillo"};
    /**
     * Vibration amplitudes in radians, scaled by GiroCamara.vibracion(omega).
     */
    private static final double VIB_A = 0.0035;
    private static final double VIB_B = 0.005;
    /**
     * Two unrelated frequencies so the combined shake does not repeat in an obvious pattern.
     */
    private static final double HZ_A = 17.0;
    private static final double HZ_B = 11.3;

    public CamaraSupernovaModel() {
        super(CelesTech.id("camara_supernova"));
    }

    @Override
    public void setCustomAnimations(CamaraSupernovaBE camara, long instanceId, AnimationState<CamaraSupernovaBE> estado) {
        GeoBone anilloA = getAnimationProcessor().getBone("anillo_a");
        GeoBone anilloB = getAnimationProcessor().getBone("anillo_b");
        // Sin los huesos de los anillos no hay nada que animar.
        if (anilloA == null || anilloB == null) return;

        float pt = estado.getPartialTick();
        EstadoCamara e = camara.estado();
        double s = camara.segundosFase(pt);
        double theta = GiroCamara.theta(e, s, camara.anguloAncla(), camara.velocidadAncla());
        double omega = GiroCamara.omega(e, s, camara.velocidadAncla());
        // With no level, as in the inventory, the block entity has no phase data, so a fixed 30
        // degrees per second spin from the client clock is used instead.
        if (camara.getLevel() == null) {
            // Sin mundo (inventario): giro fijo según el reloj.
            theta = 30.0 * Blaze3D.getTime();
            omega = 30.0;
        }
        // Wrapping theta to one turn keeps the float cast precise after long running times.
        double rad = Math.toRadians(theta % 360.0);

        // Vibración mecánica: dos senos de distinta frecuencia sobre el tiempo del mundo.
        double vib = GiroCamara.vibracion(omega);
        // World ticks at 20 per second converted to seconds, so the shake follows world time and
        // not the frame rate.
        double tAbs = RelojCamara.ticksMundo() / 20.0;
        // Only the fractional part of the cycle is kept before sin, avoiding precision loss at
        // large times; for example tAbs 100.0 times 17 gives 1700.0, fraction 0, sine 0.
        double ruidoA = vib * VIB_A * Math.sin(2.0 * Math.PI * (tAbs * HZ_A % 1.0));
        double ruidoB = vib * VIB_B * Math.sin(2.0 * Math.PI * (tAbs * HZ_B % 1.0) + 1.3);

        // Anillo horizontal: giro continuo.
        anilloA.setRotY((float) (anilloA.getInitialSnapshot().getRotY() + rad + ruidoA));
        // Cabeceo: amplitud según la velocidad de giro.
        double amp = Math.toRadians(GiroCamara.amplitudCabeceo(omega));
        // Pitch swings once per turn of ring A, in phase with its angle, with an amplitude that
        // grows with spin speed.
        anilloB.setRotX((float) (anilloB.getInitialSnapshot().getRotX() + amp * Math.sin(rad) + ruidoB));

        // La vasija respira según el estado y la fase.
        float v = GiroCamara.respiracionVasija(e, s);
        for (String nombre : VASIJA) {
            GeoBone hueso = getAnimationProcessor().getBone(nombre);
            // Missing vessel bones are skipped, so the model still works without them.
            if (hueso != null) hueso.updateScale(v, v, v);
        }

        if (REGISTRO && camara.getLevel() != null) registrar(camara, anilloA, anilloB, v, e, s, pt);
    }

    // setCustomAnimations puede correr más de una vez por frame: se registra una vez por instante del reloj.
    private double ultimo = -1.0;

    private void registrar(CamaraSupernovaBE camara, GeoBone anilloA, GeoBone anilloB,
            float vasija, EstadoCamara e, double s, float pt) {
        double ahora = Blaze3D.getTime();
        // Several calls inside the same 10 microseconds count as one frame and log only once.
        if (ahora - ultimo < 1e-5) return;
        ultimo = ahora;
        long gt = camara.getLevel().getGameTime();
        // 57.295776 converts radians to degrees for the logged angles.
        CelesTech.LOGGER.info("CAMLOG {} {} {} {} {} {} {} {} {} {} {}",
                String.format(Locale.ROOT, "%.4f", ahora), gt,
                String.format(Locale.ROOT, "%.3f", pt), e, camara.ticksEstado(),
                String.format(Locale.ROOT, "%.3f", anilloA.getRotY() * 57.295776F),
                String.format(Locale.ROOT, "%.3f", anilloB.getRotX() * 57.295776F),
                String.format(Locale.ROOT, "%.4f", vasija),
                String.format(Locale.ROOT, "%.3f", GiroCamara.latido(e, s)),
                String.format(Locale.ROOT, "%.3f", camara.escalaAstroDibujado(pt)),
                String.format(Locale.ROOT, "%.3f", s) + " formado=" + camara.isFormado()
                        + " construyendo=" + camara.enConstruccion());
    }
}
