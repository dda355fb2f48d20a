package com.velnevex.celestech.cliente.astro;

import com.velnevex.celestech.astro.TipoAstro;

import java.util.EnumMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/**
 * El estado de animación de un astro dibujado: qué {@link TipoAstro} es (de ahí el
 * modelo/textura/animación GeckoLib) y un tinte opcional con la velocidad a la que corre
 * esa animación.
 */
public class AstroAnimable implements GeoAnimatable {

    /**
     * One looping animation per type, built on first use and shared by every instance; the key
     * includes the model name, so all types with the same model get the same loop.
     */
    private static final Map<TipoAstro, RawAnimation> ANIMACIONES = new EnumMap<>(TipoAstro.class);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private TipoAstro tipo = TipoAstro.ENANA_AMARILLA;
    /** Multiplicador de color 0xRRGGBB; en blanco deja el color del modelo tal cual. */
    private int tinte = 0xFFFFFF;
    /** Multiplicador de la velocidad de la animación (1 = el ritmo del modelo). */
    private double velocidad = 1.0;

    public int tinte() {
        return tinte;
    }

    /**
     * Both values are read on every frame, so the caller sets them right before each draw; a white
     * colour and speed 1 leave the model unchanged.
     */
    public void setDanza(int color, double velocidad) {
        this.tinte = color;
        this.velocidad = velocidad;
    }

    public TipoAstro tipo() {
        return tipo;
    }

    public void setTipo(TipoAstro tipo) {
        this.tipo = tipo;
    }

    // Un solo bucle "idle" por tipo, cacheado y compartido por todas las instancias.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Zero transition ticks, so a type change switches the loop immediately, with no blend
        // from the previous animation.
        controladores.add(new AnimationController<>(this, "astro", 0,
                        estado -> estado.setAndContinue(ANIMACIONES.computeIfAbsent(tipo,
                                t -> RawAnimation.begin().thenLoop("animation." + t.modelo() + ".idle"))))
                .setAnimationSpeedHandler(estado -> velocidad));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // Reloj de render de GeckoLib en lugar del tick del objeto.
    @Override
    public double getTick(Object objeto) {
        return RenderUtil.getCurrentTick();
    }
}
