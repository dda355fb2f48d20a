/*
 * A client-side particle takes its colour and size from a ColorParticleOption, and one of eight
 * styles fixed by its provider sets how it moves and draws. The constructor sets lifetime,
 * friction, size and spin for the style. tick then moves it: LLAMARADA is pulled back toward its
 * spawn point, MATERIA spirals inward, VAPOR drifts upward and CHISPA falls under gravity. render
 * heats the colour toward white and fades it over its age, drawing either camera-facing quads or
 * quads stretched along the motion. Additive styles switch the blend to SRC_ALPHA, ONE, and a
 * level-stage handler puts the default blend back after particles.
 */
package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.medicion.Medicion;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Partícula de color con ocho estilos. Los estilos VAPOR y PIXEL se dibujan
 * translúcidos; el resto usa el tipo propio {@link #ADITIVA} con luz plena.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public class ParticulaEstelar extends TextureSheetParticle {

    /** Estilos disponibles. */
    public enum Estilo { VIENTO, CHISPA, LLAMARADA, MATERIA, CHORRO, FULGOR, VAPOR, PIXEL }

    /** Mezcla aditiva; usa {@link #shaderLuz} si existe y no hay un pack de shaders activo. */
    public static final ParticleRenderType ADITIVA = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager texturas) {
            // The light shader is bound only when it has been assigned and no shader pack is
            // active; otherwise no shader is set here.
            if (shaderLuz != null && !CompatShaders.packActivo()) {
                RenderSystem.setShader(() -> shaderLuz);
            }
            // Depth writes are turned off so overlapping glowing quads blend into each other
            // instead of hiding one another.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            // Source colour times alpha is added to the frame, so overlaps get brighter and low
            // alpha fades to nothing rather than to dark.
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "celestech:aditiva";
        }
    };

    /**
     * Stays null until assigned outside this class; begin reads it on every additive batch.
     */
    public static ShaderInstance shaderLuz;

    /** Restaura el blend por defecto tras dibujar las partículas. */
    @SubscribeEvent
    static void restaurarMezcla(RenderLevelStageEvent e) {
        // begin leaves the additive blend enabled, so it is reset at this stage to keep later
        // rendering from drawing additively.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            RenderSystem.defaultBlendFunc();
        }
    }

    private final Estilo estilo;
    private final float rojo;
    private final float verde;
    private final float azul;
    /**
     * Size scale read from the option's alpha channel rather than used as opacity.
     */
    private final float tam;
    /**
     * The spawn point is kept: LLAMARADA springs back toward it and MATERIA spirals into it.
     */
    private final double ox;
    private final double oy;
    private final double oz;
    /**
     * Initial velocity, which MATERIA uses as its starting offset from the origin instead of as
     * motion.
     */
    private final float dx;
    private final float dy;
    private final float dz;
    /**
     * Spiral angle for MATERIA, accumulated each tick.
     */
    private float angulo;
    /**
     * Roll added per tick; only FULGOR and VAPOR give it a value.
     */
    private float giro;
    private float fase;

    protected ParticulaEstelar(ClientLevel level, double x, double y, double z,
                               double vx, double vy, double vz,
                               ColorParticleOption o, Estilo estilo, SpriteSet sprites) {
        super(level, x, y, z);
        this.estilo = estilo;
        this.rojo = o.getRed();
        this.verde = o.getGreen();
        this.azul = o.getBlue();
        // Alpha times 255/64: an alpha byte of 64 gives 1.0, 128 gives 2.0 and full alpha gives
        // about 3.98.
        this.tam = o.getAlpha() * 255f / 64f;
        this.ox = x;
        this.oy = y;
        this.oz = z;
        this.dx = (float) vx;
        this.dy = (float) vy;
        this.dz = (float) vz;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // Block collision is off by default; only CHISPA turns it on below.
        this.hasPhysics = false;
        this.gravity = 0f;
        // A random flicker phase in 0..2π keeps neighbouring particles from pulsing in step.
        this.fase = random.nextFloat() * Mth.TWO_PI;
        this.pickSprite(sprites);
        switch (estilo) {
            case VIENTO -> vida(20, 16, 0.92f, 0.07f);
            case CHISPA -> {
                vida(8, 9, 0.94f, 0.028f);
                this.gravity = 0.45f;
                this.hasPhysics = true;
            }
            case LLAMARADA -> vida(28, 16, 0.96f, 0.05f);
            // MATERIA does not move by velocity: it starts at origin plus offset, and the previous
            // position is set there too so the first frame does not interpolate from the origin.
            case MATERIA -> {
                vida(32, 22, 1.0f, 0.04f);
                this.xd = this.yd = this.zd = 0;
                this.setPos(x + vx, y + vy, z + vz);
                this.xo = this.x;
                this.yo = this.y;
                this.zo = this.z;
            }
            case CHORRO -> vida(14, 8, 0.985f, 0.05f);
            case FULGOR -> {
                vida(10, 8, 0.85f, 0.14f);
                this.roll = this.oRoll = random.nextFloat() * Mth.TWO_PI;
                this.giro = (random.nextFloat() - 0.5f) * 0.12f;
            }
            case VAPOR -> {
                vida(40, 25, 0.96f, 0.12f);
                this.roll = this.oRoll = random.nextFloat() * Mth.TWO_PI;
                this.giro = (random.nextFloat() - 0.5f) * 0.03f;
            }
            case PIXEL -> vida(5, 5, 0.9f, 0.034f);
        }
    }

    private void vida(int base, int azar, float friccion, float tamano) {
        // nextInt(azar + 1) yields 0..azar inclusive, so CHISPA's (8, 9) gives 8 to 17 ticks.
        this.lifetime = base + random.nextInt(azar + 1);
        this.friction = friccion;
        // Quad size is the style's base times tam, e.g. CHISPA with tam 2.0 gets 0.056.
        this.quadSize = tamano * this.tam;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return estilo == Estilo.VAPOR || estilo == Estilo.PIXEL
                ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT : ADITIVA;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved before any change so render can interpolate across
        // this tick.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        // The post-increment compares the old age, so the particle is updated lifetime times and
        // removed on the following tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        switch (estilo) {
            case LLAMARADA -> {
                // A spring toward the spawn point adds 1.4% of the offset to velocity each tick;
                // with friction 0.96 it swings back and settles.
                this.xd += (ox - this.x) * 0.014;
                this.yd += (oy - this.y) * 0.014;
                this.zd += (oz - this.z) * 0.014;
            }
            case MATERIA -> {
                // k = (1 − t)^1.3 falls from 1 to 0, shrinking the rotated horizontal offset by k
                // and the vertical one by k² so the particle spirals into the origin.
                float t = (float) this.age / this.lifetime;
                float k = (float) Math.pow(1.0f - t, 1.3);
                // The angle step is 0.05/k^1.5, 0.05 at the start, and grows as k shrinks; the
                // 0.12 floor caps it at about 1.2 radians per tick.
                angulo += 0.05f / (float) Math.pow(Math.max(0.12f, k), 1.5);
                float c = Mth.cos(angulo);
                float s = Mth.sin(angulo);
                this.setPos(ox + (dx * c - dz * s) * k,
                        oy + dy * k * k,
                        oz + (dx * s + dz * c) * k);
                // Returning here skips move, gravity and friction, since the position was set
                // directly.
                return;
            }
            case FULGOR, VAPOR -> this.roll += giro;
            default -> {}
        }
        if (estilo == Estilo.VAPOR) {
            // Vapour gets a horizontal jitter of up to ±0.0015 per tick on each axis plus a steady
            // upward push.
            this.xd += (random.nextFloat() - 0.5f) * 0.003f;
            this.zd += (random.nextFloat() - 0.5f) * 0.003f;
            this.yd += 0.0015; // el vapor sube
        }
        // Gravity is zero except for CHISPA, which loses 0.04 × 0.45 = 0.018 of vertical speed per
        // tick.
        this.yd -= 0.04 * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
        if (this.onGround) {
            this.xd *= 0.6;
            this.zd *= 0.6;
            // A grounded spark ages three ticks per tick, so landed sparks die about three times
            // faster.
            if (estilo == Estilo.CHISPA) this.age += 2;
        }
    }

    @Override
    protected int getLightColor(float pt) {
        // 0xF000F0 is full block and sky light, so every style except VAPOR glows regardless of
        // world lighting.
        return estilo == Estilo.VAPOR ? super.getLightColor(pt) : 0xF000F0;
    }

    @Override
    public void render(VertexConsumer vc, Camera camara, float pt) {
        if (Medicion.activa) {
            Medicion.particula();
        }
        // Progress uses the partial tick for smooth fades and is clamped because age + pt can pass
        // lifetime on the last frame.
        float t = Mth.clamp((this.age + pt) / this.lifetime, 0f, 1f);
        Vec3 cam = camara.getPosition();
        // Vertices are built relative to the camera, so the interpolated position has the camera
        // position subtracted.
        Vector3f p = new Vector3f(
                (float) (Mth.lerp(pt, this.xo, this.x) - cam.x),
                (float) (Mth.lerp(pt, this.yo, this.y) - cam.y),
                (float) (Mth.lerp(pt, this.zo, this.z) - cam.z));
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        int luz = getLightColor(pt);

        if (estilo == Estilo.VAPOR) {
            // Nubecilla: aparece, se desvanece y crece hacia fuera.
            float a = 0.6f * (float) Math.pow(1f - t, 1.2) * Math.min(1f, t * 6f);
            // Half-size grows with √t, reaching 3.6× at the end; at t = 0.25 it is 2.3×.
            float s = this.quadSize * (1f + 2.6f * (float) Math.sqrt(t));
            cuadro(vc, p, izq, arriba, Mth.lerp(pt, this.oRoll, this.roll), s,
                    rojo, verde, azul, a, luz);
            return;
        }
        if (estilo == Estilo.PIXEL) {
            // Un pixel que se encoge y se desvanece, con un núcleo claro al principio.
            float a = Math.min(1f, (1f - t) / 0.35f);
            float s = this.quadSize * (1f - 0.35f * t);
            cuadro(vc, p, izq, arriba, 0f, s,
                    rojo, verde, azul, a, luz);
            // For the first 40% of life a core at 30% size, 78% of the way to white, is drawn on
            // top.
            if (t < 0.4f) {
                cuadro(vc, p, izq, arriba, 0f, s * 0.3f,
                        Mth.lerp(0.78f, rojo, 1f), Mth.lerp(0.78f, verde, 1f),
                        Mth.lerp(0.78f, azul, 1f), a, luz);
            }
            return;
        }

        // Estilos aditivos: se funden hacia el blanco-incandescente y se desvanecen.
        float s = this.quadSize;
        // calor is how far the colour is blended toward white (0 = own colour, 1 = white).
        float calor;
        float a;
        switch (estilo) {
            case CHISPA -> {
                // Sparks start 80% white and cool down; MATERIA heats toward white as it falls
                // inward.
                calor = 0.8f * (1f - t);
                a = 1f - t * t;
            }
            case MATERIA -> {
                calor = 0.75f * t * t;
                a = Math.min(1f, t * 5f) * Math.min(1f, (1f - t) * 8f);
            }
            case FULGOR -> {
                calor = 0.6f;
                // A sine envelope peaks at mid-life, and a fast flicker scales it between 0.5 and
                // 1.
                a = Mth.sin(t * Mth.PI)
                        * (0.75f + 0.25f * Mth.sin((this.age + pt) * 1.7f + fase));
                // Size pulses between 0.6 and 1.0 of quadSize along the same envelope.
                s *= 0.6f + 0.4f * Mth.sin(t * Mth.PI);
            }
            default -> {
                // Other styles fade in over the first eighth of life, decay as (1 − t)^1.4 and
                // flicker by ±12%.
                calor = 0.6f * (1f - t);
                a = Math.min(1f, t * 8f) * (float) Math.pow(1f - t, 1.4)
                        * (0.88f + 0.12f * Mth.sin((this.age + pt) * 0.9f + fase));
            }
        }
        float r = Mth.lerp(calor, rojo, 1f);
        float g = Mth.lerp(calor, verde, 1f);
        float b = Mth.lerp(calor, azul, 1f);

        // Multiplicador de estela: las partículas rápidas se estiran a lo largo de su movimiento.
        float estela = switch (estilo) {
            // Trail length multipliers applied to last tick's displacement; 0 means a style never
            // stretches.
            case CHISPA -> 2.2f;
            case LLAMARADA -> 1.6f;
            case MATERIA -> 2.5f;
            case CHORRO -> 3.0f;
            default -> 0f;
        };
        Vector3f mov = new Vector3f((float) (this.x - this.xo),
                (float) (this.y - this.yo), (float) (this.z - this.zo)).mul(estela);
        // Draws round when the scaled motion is short: for CHORRO with s = 0.05, a 0.01-per-tick
        // move scales to 0.03 = 0.6 × s and stays round, while anything faster becomes a trail.
        if (estela <= 0f || mov.length() <= s * 0.6f) {
            // Cuadro con giro: dos pasadas (halo + núcleo caliente encima).
            float giroActual = Mth.lerp(pt, this.oRoll, this.roll);
            // The halo is drawn at 75% alpha, then a core at 38% size and 65% toward white at full
            // alpha on top.
            cuadro(vc, p, izq, arriba, giroActual, s, r, g, b, 0.75f * a, luz);
            cuadro(vc, p, izq, arriba, giroActual, s * 0.38f,
                    Mth.lerp(0.65f, rojo, 1f), Mth.lerp(0.65f, verde, 1f),
                    Mth.lerp(0.65f, azul, 1f), a, luz);
        } else {
            // Estela orientada al movimiento: halo y núcleo estirados.
            estirado(vc, p, mov, s, r, g, b, 0.75f * a, luz);
            estirado(vc, p, mov, s * 0.38f,
                    Mth.lerp(0.65f, rojo, 1f), Mth.lerp(0.65f, verde, 1f),
                    Mth.lerp(0.65f, azul, 1f), a, luz);
        }
    }

    /** Cuadrilátero de estela: ancho s perpendicular, alargado hacia atrás según el movimiento. */
    private void estirado(VertexConsumer vc, Vector3f p, Vector3f mov, float s,
                          float r, float g, float b, float a, int luz) {
        // mov has non-zero length here because the caller only takes this path when its length
        // exceeds 0.6 × s ≥ 0.
        Vector3f dir = new Vector3f(mov).normalize();
        // p is relative to the camera, so p × dir is perpendicular to both the motion and the view
        // line. That keeps the trail facing the camera, wound like the round quads so it is not culled.
        Vector3f lado = new Vector3f(p).cross(dir);
        // When motion runs along the view line the cross product vanishes, so world up is used as
        // the side axis.
        if (lado.lengthSquared() < 1e-8f) {
            lado.set(0, 1, 0);
        }
        lado.normalize().mul(s);
        Vector3f cabeza = new Vector3f(dir).mul(s).add(p);
        // The head extends s ahead of the current position and the tail sits mov plus s behind it,
        // making the quad |mov| + 2s long and 2s wide.
        Vector3f cola = new Vector3f(p).sub(mov).sub(new Vector3f(dir).mul(s));
        vertice(vc, new Vector3f(cola).sub(lado), getU0(), getV1(), r, g, b, a, luz);
        vertice(vc, new Vector3f(cola).add(lado), getU0(), getV0(), r, g, b, a, luz);
        vertice(vc, new Vector3f(cabeza).add(lado), getU1(), getV0(), r, g, b, a, luz);
        vertice(vc, new Vector3f(cabeza).sub(lado), getU1(), getV1(), r, g, b, a, luz);
    }

    /** Cuadrilátero de cara a la cámara con giro, color y alfa explícitos. */
    private void cuadro(VertexConsumer vc, Vector3f p, Vector3f izq, Vector3f arriba,
                        float giro, float s, float r, float g, float b, float a, int luz) {
        // The camera's left and up axes are rotated by giro and scaled by s, giving half-size axes
        // u and w for the corners p ± u ± w.
        float c = Mth.cos(giro) * s;
        float sn = Mth.sin(giro) * s;
        Vector3f u = new Vector3f(izq).mul(c).add(new Vector3f(arriba).mul(sn));
        Vector3f w = new Vector3f(arriba).mul(c).sub(new Vector3f(izq).mul(sn));
        vertice(vc, new Vector3f(p).sub(u).sub(w), getU1(), getV1(), r, g, b, a, luz);
        vertice(vc, new Vector3f(p).sub(u).add(w), getU1(), getV0(), r, g, b, a, luz);
        vertice(vc, new Vector3f(p).add(u).add(w), getU0(), getV0(), r, g, b, a, luz);
        vertice(vc, new Vector3f(p).add(u).sub(w), getU0(), getV1(), r, g, b, a, luz);
    }

    private static void vertice(VertexConsumer vc, Vector3f v, float u, float t,
                                float r, float g, float b, float a, int luz) {
        vc.addVertex(v.x, v.y, v.z).setUv(u, t)
                .setColor(r, g, b, Mth.clamp(a, 0f, 1f)).setLight(luz);
    }

    @Override
    public AABB getRenderBoundingBox(float pt) {
        // Inflates the box by 3 × quadSize + 0.5 on each side, e.g. 0.8 for quadSize 0.1, so
        // enlarged or stretched quads near the edge are still drawn.
        return super.getRenderBoundingBox(pt).inflate(this.quadSize * 3 + 0.5);
    }

    /** Proveedor que crea la partícula con un estilo fijo. */
    public record Proveedor(SpriteSet sprites, Estilo estilo)
            implements ParticleProvider<ColorParticleOption> {
        @Override
        public ParticulaEstelar createParticle(ColorParticleOption o, ClientLevel nivel,
                                               double x, double y, double z,
                                               double vx, double vy, double vz) {
            // Each provider instance always creates particles of the one style it was built with.
            return new ParticulaEstelar(nivel, x, y, z, vx, vy, vz, o, estilo, sprites);
        }
    }
}
