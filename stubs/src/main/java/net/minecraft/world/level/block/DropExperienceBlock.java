// Stand-in for Minecraft's DropExperienceBlock (the game cannot be had here): an ore that may give experience when broken.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;

public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    public IntProvider xpRange() { return xpRange; }
}
