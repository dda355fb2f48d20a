// Stand-in for Minecraft's IntProvider (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int drawn at random from some range. */
public abstract class IntProvider {
    public abstract int sample(RandomSource random);
    public abstract int getMinValue();
    public abstract int getMaxValue();
}
