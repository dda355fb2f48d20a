// Stand-in for Minecraft's Particle (the game cannot be had here): position, motion and age, ticked by the
// ParticleEngine (simple motion, no block collisions); drawing goes to a consumer that is never shown.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;
    protected boolean speedUpWhenYMotionIsBlocked;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * Takes the speed exactly as given, whereas Minecraft's constructor adds random spread to it
     * and rescales it.
     */
    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle setPower(float multiplier) {
        xd *= multiplier;
        yd = (yd - 0.1F) * multiplier + 0.1F;
        zd *= multiplier;
        return this;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /**
     * Leaves the size as it is, where Minecraft resizes the particle's bounding box by the factor.
     */
    public Particle scale(float scale) { return this; }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setAlpha(float alpha) { this.alpha = alpha; }

    public void setLifetime(int lifetime) { this.lifetime = lifetime; }

    public int getLifetime() { return lifetime; }

    /**
     * onGround and speedUpWhenYMotionIsBlocked are never read here, while Minecraft's tick uses
     * them to change horizontal speed.
     */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public abstract void render(VertexConsumer consumer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Only adds the offset, with no block or entity collision and no change to onGround, unlike
     * Minecraft, which collides when hasPhysics is set.
     */
    public void move(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
    }

    /** The group that caps how many of these particles live at once. */
    public java.util.Optional<net.minecraft.core.particles.ParticleGroup> getParticleGroup() { return java.util.Optional.empty(); }

    public AABB getBoundingBox() { return new AABB(x - 0.1, y - 0.1, z - 0.1, x + 0.1, y + 0.1, z + 0.1); }

    public AABB getRenderBoundingBox(float partialTick) { return getBoundingBox().inflate(1.0); }
}
