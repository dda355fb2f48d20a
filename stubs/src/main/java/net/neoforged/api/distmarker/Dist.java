// Stand-in for NeoForge's Dist (the loader cannot be had here): the two sides a mod runs on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
