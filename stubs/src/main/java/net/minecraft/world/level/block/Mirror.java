// Stand-in for Minecraft's Mirror (the game cannot be had here): flips across the X or Z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** LEFT_RIGHT swaps north and south; FRONT_BACK swaps east and west. */
    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }

    public Rotation getRotation(Direction d) {
        return mirror(d) != d ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
