// Stand-in for Iris's main class (Iris cannot be had here): the selected shader pack is the host setting
// anfitrion.iris.pack (none by default); with Iris loaded and a pack selected, its pipeline is made.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.neoforged.fml.ModList;

public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    /** The shaders switch (on by default, as Iris ships). */
    public static boolean activados = true;
    /** Whether the shadow pass is being drawn now (the frame that draws it sets it). */
    public static boolean sombras;

    static {
        PIPELINE_MANAGER.aplicar(instalado() && !getCurrentPackName().isEmpty());
    }

    /** Whether Iris counts as loaded. */
    public static boolean instalado() { return ModList.get().isLoaded("iris"); }

    public static PipelineManager getPipelineManager() { return PIPELINE_MANAGER; }

    public static String getCurrentPackName() { return System.getProperty("anfitrion.iris.pack", ""); }
}
