// Stand-in for Minecraft's EntityDimensions (the game cannot be had here): size and eye height of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's record also holds entity attachments; this stub's record has no such component.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, h * 0.85f, false); }
    public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, h * 0.85f, true); }

    public EntityDimensions withEyeHeight(float eye) { return new EntityDimensions(width, height, eye, fixed); }
    public EntityDimensions scale(float f) { return fixed || f == 1f ? this : new EntityDimensions(width * f, height * f, eyeHeight * f, false); }

    public AABB makeBoundingBox(Vec3 v) { return makeBoundingBox(v.x, v.y, v.z); }
    public AABB makeBoundingBox(double x, double y, double z) {
        double r = width / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
}
