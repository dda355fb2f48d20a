package com.velnevex.celestech.plataforma;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Controlador de animación del cohete: elige la animación según la fase de
 * la pose visual de la plataforma y la para si no hay pose visible.
 */
public class AnimacionCohete extends AnimationController<CoheteVisual> {

    private static final RawAnimation REPOSO = RawAnimation.begin()
            .thenLoop("animation.cohete_minero.reposo");
    private static final RawAnimation CUENTA = RawAnimation.begin()
            .thenPlayAndHold("animation.cohete_minero.cuenta_atras");
    private static final RawAnimation DESPEGUE = RawAnimation.begin()
            .thenPlayAndHold("animation.cohete_minero.despegue");
    private static final RawAnimation ASCENSO = RawAnimation.begin()
            .thenLoop("animation.cohete_minero.ascenso");
    private static final RawAnimation CAIDA = RawAnimation.begin()
            .thenLoop("animation.cohete_minero.vuelo_inercial");
    private static final RawAnimation ATERRIZAJE = RawAnimation.begin()
            .thenPlayAndHold("animation.cohete_minero.aterrizaje");

    public AnimacionCohete(CoheteVisual cohete) {
        // Transition length 0: phase changes snap without blending.
        super(cohete, "cohete", 0, e -> {
            var pose = cohete.plataforma().poseVisual;
            // STOP when there is no pose or the rocket is hidden.
            if (pose == null || !pose.visible()) {
                return PlayState.STOP;
            }
            RawAnimation animacion = switch (pose.fase()) {
                case CUENTA -> CUENTA;
                case DESPEGUE -> DESPEGUE;
                // Las quemas del regreso usan la animación del ascenso.
                case ASCENSO, ENTRY_BURN, HOVERSLAM -> ASCENSO;
                case CAIDA, DESCENSO -> CAIDA;
                case ATERRIZAJE -> ATERRIZAJE;
                // Any other phase falls back to the idle loop.
                default -> REPOSO;
            };
            return e.setAndContinue(animacion);
        });
        // Las instrucciones de keyframe se ignoran.
        setCustomInstructionKeyframeHandler(evento -> {
        });
    }

    @Override
    protected double adjustTick(double tick) {
        // Read before the super call, which can clear the flag.
        boolean reinicio = shouldResetTick;
        super.adjustTick(tick);
        var pose = animatable.plataforma().poseVisual;
        // El tick de la animación sigue el reloj de la pose, salvo al
        // reiniciar durante una transición o sin pose, en que vale 0.
        if (reinicio && getAnimationState() == State.TRANSITIONING || pose == null) {
            return 0d;
        }
        // The animation follows the pose clock, not game time. 20 ticks per second, e.g. 2.5 s →
        // tick 50.
        return pose.segundos() * 20d;
    }

}
