/*
 * Tracks the living entity the player is looking at while the visor is active and no screen is
 * open. Each client tick casts a ray from the eyes up to ALCANCE, cut short at the first solid
 * block, and takes the first matching entity along it. A hit replaces the target and refreshes its
 * timestamp. actual() checks lazily, dropping a target that died or has not been seen within
 * GRACIA_MS, so brief glances away keep it. fijar sets the target directly with the same
 * timestamp.
 */
package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.visor.VisorDatos;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/** El objetivo del visor: la entidad viva que el jugador mira dentro
 * del alcance, mientras lleva el visor activo y sin pantalla abierta. */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class ObjetivoVisor {

    /**
     * Reach in blocks; squared, it also bounds the entity pick distance.
     */
    public static final double ALCANCE = 24.0D;

    /** Cuánto dura fijado sin seguir mirándolo. */
    public static final long GRACIA_MS = 400L;

    @Nullable
    private static LivingEntity objetivo;
    /**
     * Millis of the last time the target was confirmed by a hit or by fijar.
     */
    private static long visto;

    private ObjetivoVisor() {
    }

    @Nullable
    public static LivingEntity actual() {
        if (objetivo == null) {
            return null;
        }
        // Cleared on read, so callers never get a dead or stale entity.
        if (!objetivo.isAlive() || Util.getMillis() - visto > GRACIA_MS) {
            objetivo = null;
            return null;
        }
        return objetivo;
    }

    /**
     * Passing null clears the target.
     */
    public static void fijar(@Nullable LivingEntity entidad) {
        objetivo = entidad;
        visto = Util.getMillis();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // These cases clear the target at once, with no grace period.
        if (mc.player == null || mc.level == null || mc.screen != null
                || !VisorDatos.activo(mc.player)) {
            objetivo = null;
            return;
        }
        /* Los bloques cortan el rayo: no se fija nada detrás de una pared. */
        Entity yo = mc.player;
        Vec3 ojos = yo.getEyePosition();
        Vec3 mirada = yo.getViewVector(1.0F);
        Vec3 fin = ojos.add(mirada.scale(ALCANCE));
        BlockHitResult bloque = mc.level.clip(new ClipContext(
                ojos, fin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, yo));
        if (bloque.getType() != HitResult.Type.MISS) {
            fin = bloque.getLocation();
        }
        // The search box is the player's box swept along the full look vector and widened by 1
        // block; entities outside it are not tested.
        AABB caja = yo.getBoundingBox().expandTowards(mirada.scale(ALCANCE)).inflate(1.0D);
        // Candidates must be living, not spectators, pickable and visible to the player.
        EntityHitResult golpe = ProjectileUtil.getEntityHitResult(
                yo, ojos, fin, caja,
                c -> c instanceof LivingEntity && !c.isSpectator() && c.isPickable()
                        && !c.isInvisibleTo(mc.player),
                ALCANCE * ALCANCE);
        // A miss leaves the old target in place; only the grace check in actual() expires it.
        if (golpe != null && golpe.getEntity() instanceof LivingEntity viva) {
            objetivo = viva;
            visto = Util.getMillis();
        }
    }
}
