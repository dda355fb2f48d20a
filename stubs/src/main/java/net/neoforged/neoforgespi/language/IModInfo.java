// Stand-in for NeoForge's IModInfo (the loader cannot be had here): only what CelesTech calls.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
