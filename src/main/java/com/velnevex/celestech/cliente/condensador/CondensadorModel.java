package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.canon.Punteria;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.EstadoCondensador;
import com.velnevex.celestech.condensador.VisualCondensador;

import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Modelo del Condensador de Nebulosas. La torreta sigue el giro de la puntería y
 * el cañón su elevación; en {@code EXTRAYENDO} la puntería la manda
 * {@link CondensadorBE#angulosObjetivo}, los anillos ganan vuelta y el cañón
 * vibra y da tragos.
 */
public class CondensadorModel extends DefaultedBlockGeoModel<CondensadorBE> {

    /** Velocidades base (º/s) de los aros. */
    private static final float[] ANILLOS = {150f, -210f, 280f};
    /** Derivas propias (º/s) de las cinco galaxias. */
    private static final float[] GALAXIA = {9f, -13f, 17f, -11f, 14f};

    /** Tragos del cañón por segundo. */
    public static final float TRAGOS = 1.1f;

    public CondensadorModel() {
        super(CelesTech.id("condensador_nebulosas"));
    }

    @Override
    public void setCustomAnimations(CondensadorBE c, long instanceId,
                                    AnimationState<CondensadorBE> estado) {
        // The model runs the shared visual state forward before reading it, so this frame's bones
        // see the angles from this same frame.
        avanzar(c, estado.getPartialTick());
        VisualCondensador v = c.visual;
        Punteria p = v.punteria;
        // Wrapping at one hour keeps the seconds small enough that float sine phases stay precise;
        // the wrap causes a single jump in the vibration every hour.
        float t = (Util.getMillis() % 3600000L) / 1000f;
        float s = v.giro;

        // La torreta sigue el giro y vibra con la intensidad de extracción.
        hueso("torreta", b -> {
            b.setRotY(p.giro * Mth.DEG_TO_RAD);
            b.setPosY(0.05f * s * Mth.sin(t * 47f));
        });
        // El cañón clava su elevación; los tragos lo empujan a golpes.
        float trago = golpe(t * TRAGOS);
        hueso("canon", b -> {
            b.setRotX(p.elevacion * Mth.DEG_TO_RAD);
            b.setPosX(s * (0.12f * Mth.sin(t * 61f) + 0.07f * Mth.sin(t * 97f + 1f)));
            b.setPosY(s * (0.10f * Mth.sin(t * 73f + 2f) + 0.06f * Mth.sin(t * 113f)));
            b.setPosZ(s * 0.55f * trago);
        });

        for (int k = 0; k < 3; k++) {
            float rad = v.anillos[k] * Mth.DEG_TO_RAD;
            // Cada aro recibe el golpe con un retraso respecto al siguiente.
            float z = s * 0.45f * golpe(t * TRAGOS - (2 - k) * 0.18f);
            hueso("anillo_" + (k + 1), b -> {
                b.setRotZ(rad);
                b.setPosZ(z);
            });
        }

        // Los huesos de brillo de la boca y las galaxias se ocultan.
        hueso("boca_remolino_brillo", b -> b.setHidden(true));
        for (int k = 0; k < 5; k++)
            hueso("galaxia_" + (k + 1) + "_brillo", b -> b.setHidden(true));
    }

    /**
     * Pico de golpe por ciclo: sube de 0 a 1 en el primer 12 % de cada ciclo y
     * luego decae exponencialmente.
     */
    public static float golpe(float ciclos) {
        // The fractional part of the cycle; floor also keeps it in [0, 1) for negative inputs. For
        // example golpe(2.06) rises to 0.5, and at phase 0.62 it decays to about exp(-3) ≈ 0.05.
        float fase = ciclos - Mth.floor(ciclos);
        return fase < 0.12f ? fase / 0.12f : (float) Math.exp(-(fase - 0.12f) * 6f);
    }

    /**
     * Integra un fotograma de la maqueta visual: mueve la puntería, gira anillos,
     * remolino y galaxias. Si ya se corrió en el mismo milisegundo no hace nada.
     */
    public static void avanzar(CondensadorBE c, float parcial) {
        VisualCondensador v = c.visual;
        long ahora = Util.getMillis();
        // Several calls in the same millisecond would integrate dt = 0 twice; returning early
        // keeps the step once per millisecond.
        if (ahora == v.ultimoFotograma)
            return;
        // The first frame has no previous time, so dt is 0; any gap is capped at 0.1 s, so after a
        // pause the aim and rings don't jump.
        float dt = v.ultimoFotograma == 0L ? 0f :
                Math.min(0.1f, (ahora - v.ultimoFotograma) / 1000f);
        v.ultimoFotograma = ahora;
        Punteria p = v.punteria;
        // On the first frame the aim copies the server angles, so the turret doesn't sweep in from
        // zero.
        if (!v.iniciado) {
            p.fijar(c.giroServidor(), c.elevacionServidor());
            v.iniciado = true;
        }

        switch (c.estado()) {
            case APUNTANDO -> {
                float[] obj = c.angulosObjetivo(parcial);
                CondensadorBE.avanzar(p, obj[0], obj[1], Punteria.Orden.GIRO_PRIMERO, dt * 2f);
            }
            case EXTRAYENDO -> {
                float[] obj = c.angulosObjetivo(parcial);
                CondensadorBE.avanzar(p, obj[0], obj[1], Punteria.Orden.A_LA_VEZ, dt * 2f);
            }
            // When idle the aim parks at giro 0 and elevation 18º, bringing elevation there first.
            default -> CondensadorBE.avanzar(p, 0f, 18f,
                    Punteria.Orden.ELEVACION_PRIMERO, dt * 2f);
        }

        boolean extrae = c.estado() == EstadoCondensador.EXTRAYENDO && c.pausa() == 0;
        // Outside extraction the spin decays to 0.06 rather than 0, so the rings never stop fully.
        v.giro = Luz.acercar(v.giro, extrae ? 1f : 0.06f, dt * 0.45f);
        v.chorro = Luz.acercar(v.chorro, extrae ? 1f : 0f, dt * (extrae ? 0.6f : 1.2f));
        v.agitacion = Luz.acercar(v.agitacion, c.condensando() ? 1f : 0f, dt * 0.5f);

        for (int k = 0; k < 3; k++)
            v.anillos[k] = (v.anillos[k] + ANILLOS[k] * v.giro * dt) % 360f;
        v.remolino = (v.remolino + (40f + 420f * v.chorro) * dt) % 360f;
        // Las galaxias giran más rápido al condensar y con el chorro.
        for (int k = 0; k < 5; k++)
            v.galaxia[k] = (v.galaxia[k] + GALAXIA[k] * (1f + 5f * v.agitacion + 2f * v.chorro) * dt) % 360f;
    }

    private void hueso(String nombre, Consumer<GeoBone> hacer) {
        // Bones missing from the geometry are skipped silently, so each action runs only if the
        // bone exists.
        GeoBone b = getAnimationProcessor().getBone(nombre);
        if (b != null)
            hacer.accept(b);
    }
}
