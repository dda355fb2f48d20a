// Stand-in for Minecraft's SingleQuadParticle (the game cannot be had here): a camera-facing quad.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public float getQuadSize(float partialTick) { return quadSize; }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        // This uses x, not the xo-to-x blend by partialTick, and an unturned quad; Minecraft faces
        // it to the camera with roll.
        float px = (float) (x - camera.getPosition().x()), py = (float) (y - camera.getPosition().y()), pz = (float) (z - camera.getPosition().z());
        float s = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        consumer.addVertex(px - s, py - s, pz).setUv(u1, v1).setColor(rCol, gCol, bCol, alpha).setLight(light);
        consumer.addVertex(px - s, py + s, pz).setUv(u1, v0).setColor(rCol, gCol, bCol, alpha).setLight(light);
        consumer.addVertex(px + s, py + s, pz).setUv(u0, v0).setColor(rCol, gCol, bCol, alpha).setLight(light);
        consumer.addVertex(px + s, py - s, pz).setUv(u0, v1).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
