// Stand-in for Minecraft's Camera (the game cannot be had here): position and orientation; the client
// places it at the camera entity's eyes each frame.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    @Nullable
    private Entity entity;
    @Nullable
    private BlockGetter level;
    private boolean detached;
    private float eyeHeight;
    private float eyeHeightOld;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        eyeHeightOld = eyeHeight;
        eyeHeight = entity.getEyeHeight();
        setRotation(entity.getYRot(), entity.getXRot());
        // Here a detached camera stays at the eyes and mirror is unused; Minecraft's camera moves
        // back from the entity, or in front of it if mirrored.
        setPosition(entity.getEyePosition(partialTick));
    }

    /** NeoForge's: the angles ViewportEvent.ComputeCameraAngles settled on. */
    public void setAnglesInternal(float yaw, float pitch) { setRotation(yaw, pitch); }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
        blockPosition.set(pos.x, pos.y, pos.z);
    }

    public Vec3 getPosition() { return position; }

    public BlockPos getBlockPos() { return blockPosition; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    @Nullable
    public Entity getEntity() { return entity; }

    public boolean isDetached() { return detached; }

    public boolean isInitialized() { return level != null; }

    /**
     * Always NONE here; Minecraft reports the fluid the camera is in.
     */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
