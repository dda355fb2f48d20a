// Stand-in for FML's FMLEnvironment (the loader cannot be had here): the side the host runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the host before loading mods; a server with no client is a dedicated server. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
