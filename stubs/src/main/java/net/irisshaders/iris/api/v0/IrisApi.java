// Stand-in for Iris's public API (Iris cannot be had here): there only while Iris counts as loaded (its
// class fails to initialise otherwise, as a missing class would); shader pack in use and shadow pass.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi(Iris.instalado());
    private final IrisApiConfig config = new IrisApiConfig();

    private IrisApi(boolean instalado) {
        if (!instalado) throw new NoClassDefFoundError("net/irisshaders/iris/api/v0/IrisApi (Iris is not installed)");
    }

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return Iris.getPipelineManager().getPipelineNullable() != null; }

    public boolean isRenderingShadowPass() { return Iris.sombras; }

    public IrisApiConfig getConfig() { return config; }
}
