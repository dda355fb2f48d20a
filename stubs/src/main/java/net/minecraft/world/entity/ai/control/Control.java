// Stand-in for Minecraft's Control (the game cannot be had here): shared helper of the mob controls.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float desde, float hacia, float maximo) {
        float d = net.minecraft.util.Mth.wrapDegrees(hacia - desde);
        return desde + Math.max(-maximo, Math.min(maximo, d));
    }
}
