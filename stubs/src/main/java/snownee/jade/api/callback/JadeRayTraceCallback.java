// Stand-in for Jade's JadeRayTraceCallback (Jade cannot be had here): may replace what the player is found looking at.
package snownee.jade.api.callback;

import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;
import snownee.jade.api.Accessor;

public interface JadeRayTraceCallback {
    @Nullable
    Accessor<?> onRayTrace(HitResult hitResult, @Nullable Accessor<?> accessor, @Nullable Accessor<?> originalAccessor);
}
