package com.velnevex.celestech.plataforma;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Controlador de la torre: reproduce la animación de la pose visual de la
 * torre y funde entre animaciones que no son continuas.
 */
public class AnimacionTorre extends AnimationController<PlataformaBE> {

    /** Ticks de fundido entre animaciones. */
    public static final int FUNDIDO = 10;
    /** Ticks de fundido hacia el aterrizaje. */
    public static final int FUNDIDO_ATERRIZAJE = 8;

    /**
     * Indexed by ordinal, so every FaseTorre.Animacion value has an entry.
     */
    private static final RawAnimation[] ANIMACIONES = new RawAnimation[FaseTorre.Animacion.values().length];

    static {
        for (var a : FaseTorre.Animacion.values()) {
            ANIMACIONES[a.ordinal()] = a.bucle()
                    ? RawAnimation.begin().thenLoop(a.animacion())
                    : RawAnimation.begin().thenPlayAndHold(a.animacion());
        }
    }

    private FaseTorre.Animacion actual;
    /**
     * El clip en bucle entró fundido: sigue su propio reloj en lugar del de
     * la pose.
     */
    private boolean relojLocal;

    public AnimacionTorre(PlataformaBE plataforma) {
        // Starts with no fade; estado sets the length on each change.
        super(plataforma, "torre", 0, AnimacionTorre::estado);
        // Las instrucciones de keyframe se ignoran.
        setCustomInstructionKeyframeHandler(evento -> {
        });
    }

    private static PlayState estado(AnimationState<PlataformaBE> e) {
        var c = (AnimacionTorre) e.getController();
        var pose = e.getAnimatable().poseTorreVisual;
        if (pose == null) {
            // Cleared so the first animation after the pose returns starts without a fade.
            c.actual = null;
            return PlayState.STOP;
        }
        var nueva = pose.animacion();
        if (nueva != c.actual) {
            // Only a change from a previous animation to a non-continuous one fades; continuous
            // pairs cut straight over.
            boolean fundir = c.actual != null && !FaseTorre.continuo(c.actual, nueva);
            // Set before setAndContinue so this change uses the new length.
            c.transitionLength(fundir ? (nueva == FaseTorre.Animacion.ATERRIZAJE
                    ? FUNDIDO_ATERRIZAJE
                    : FUNDIDO) : 0);
            // A looped clip that faded in keeps its own clock until the next change, so it does
            // not jump to the pose time afterwards.
            c.relojLocal = fundir && nueva.bucle();
            c.actual = nueva;
        }
        return e.setAndContinue(ANIMACIONES[nueva.ordinal()]);
    }

    @Override
    protected double adjustTick(double tick) {
        // Always called so the controller's own tick state keeps advancing.
        double propio = super.adjustTick(tick);
        var pose = animatable.poseTorreVisual;
        // Fuera de transiciones y sin reloj local, el tick sigue el reloj de
        // la pose.
        if (pose != null && !relojLocal && getAnimationState() != AnimationController.State.TRANSITIONING) {
            // Pose seconds to ticks at 20 per second.
            return pose.segundos() * 20d;
        }
        return propio;
    }
}
