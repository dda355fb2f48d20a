// Stand-in for FML's FMLLoader (the loader cannot be had here): the versions of the stand-in platform.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static final VersionInfo VERSIONES = new VersionInfo("21.1", "4.0", "1.21.1", "1.21.1");

    private FMLLoader() {}

    public static VersionInfo versionInfo() { return VERSIONES; }
}
