// Stand-in for Iris's IrisApiConfig (Iris cannot be had here): the shaders switch.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApiConfig {
    public boolean areShadersEnabled() { return Iris.activados; }

    /** Turns shaders on or off and reloads: the selected pack's pipeline is made or dropped. */
    public void setShadersEnabledAndApply(boolean enabled) {
        Iris.activados = enabled;
        Iris.getPipelineManager().aplicar(enabled && !Iris.getCurrentPackName().isEmpty());
    }
}
