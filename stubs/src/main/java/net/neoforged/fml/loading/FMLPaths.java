// Stand-in for FML's FMLPaths (the loader cannot be had here): game folders under the host's anfitrion.dir.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String carpeta;

    FMLPaths(String carpeta) { this.carpeta = carpeta; }

    public Path get() {
        return Path.of(System.getProperty("anfitrion.dir", ".")).resolve(carpeta).toAbsolutePath();
    }
}
