// Stand-in for FML's VersionInfo (the loader cannot be had here): NeoForge, FML, Minecraft and NeoForm versions.
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion, String fmlVersion, String mcVersion, String neoFormVersion) {
}
