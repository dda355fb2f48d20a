package com.velnevex.celestech.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Da acceso a la altura del ojo de la cámara, actual y anterior.
 */
@Mixin(Camera.class)
public interface CameraAccessor {
    /**
     * Current and previous eye heights, for interpolating by partial tick.
     */
    @Accessor("eyeHeight")
    float celestech$altura();

    @Accessor("eyeHeightOld")
    float celestech$alturaVieja();
}
