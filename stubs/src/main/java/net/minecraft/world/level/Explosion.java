// Stand-in for Minecraft's Explosion (the game cannot be had here): picks the blocks within reach that are weak enough, then breaks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /**
     * Gathers the blocks to blow: within the radius, a block goes when the blast left at its
     * distance beats its explosion resistance. Then listeners of the detonation may take some out.
     */
    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos centro = BlockPos.containing(x, y, z);
        // Every block centre in the radius is tested directly. The game casts rays of random
        // strength instead, so walls shield the blocks behind them there.
        for (BlockPos p : BlockPos.betweenClosed(centro.offset(-r, -r, -r), centro.offset(r, r, r))) {
            double d = Math.sqrt(p.distToCenterSqr(x, y, z));
            if (d > radius) continue;
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            float resistencia = s.getBlock().getExplosionResistance();
            float fuerza = radius * 1.3F * (float) (1.0 - d / radius);
            if (resistencia >= 0 && (resistencia + 0.3F) * 0.3F < fuerza) toBlow.add(p.immutable());
        }
        double alcance = radius * 2.0;
        List<Entity> entidades = level.getEntities(source, new AABB(x - alcance, y - alcance, z - alcance, x + alcance, y + alcance, z + alcance));
        // Entities in reach are only handed to the event here; none is hurt or pushed, unlike in
        // the game.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entidades));
    }

    /** Breaks the gathered blocks (with their drops) unless the explosion keeps blocks. */
    public void finalizeExplosion(boolean spawnParticles) {
        if (blockInteraction == BlockInteraction.KEEP || level.isClientSide()) return;
        for (BlockPos p : toBlow) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            BlockEntity be = s.hasBlockEntity() ? level.getBlockEntity(p) : null;
            if (blockInteraction == BlockInteraction.DESTROY) Block.dropResources(s, level, p, be, source, net.minecraft.world.item.ItemStack.EMPTY);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }

    public void clearToBlow() { toBlow.clear(); }

    @Nullable
    public Entity getDirectSourceEntity() { return source; }

    /** Who is behind the blast: a living source itself, or the owner of a projectile. */
    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity l) return l;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity l) return l;
        return null;
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean isFire() { return fire; }

    public BlockInteraction getBlockInteraction() { return blockInteraction; }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
