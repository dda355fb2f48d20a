// Stand-in for Minecraft's ProjectileUtil (the game cannot be had here): the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** Entidad más cercana a {@code desde} cuya caja (inflada por {@code margen}) corta el segmento. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity proyectil, Vec3 desde, Vec3 hasta, AABB caja,
                                                     Predicate<Entity> filtro, float margen) {
        double mejor = Double.MAX_VALUE;
        Entity elegida = null;
        Vec3 punto = null;
        for (Entity e : level.getEntities(proyectil, caja, filtro)) {
            AABB c = e.getBoundingBox().inflate(margen);
            // Unlike Minecraft, which only uses clip, a segment that starts inside the box counts
            // here, and the result carries the hit point rather than the entity's position.
            Optional<Vec3> corte = c.contains(desde) ? Optional.of(desde) : c.clip(desde, hasta);
            if (corte.isPresent()) {
                double d = desde.distanceToSqr(corte.get());
                if (d < mejor) {
                    mejor = d;
                    elegida = e;
                    punto = corte.get();
                }
            }
        }
        return elegida == null ? null : new EntityHitResult(elegida, punto);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity proyectil, Vec3 desde, Vec3 hasta, AABB caja,
                                                     Predicate<Entity> filtro) {
        return getEntityHitResult(level, proyectil, desde, hasta, caja, filtro, 0.3f);
    }

    /** Como la anterior, con la distancia máxima al cuadrado; la entidad que mira no cuenta. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity mira, Vec3 desde, Vec3 hasta, AABB caja,
                                                     Predicate<Entity> filtro, double maxDist2) {
        double mejor = maxDist2;
        Entity elegida = null;
        Vec3 punto = null;
        for (Entity e : mira.level().getEntities(mira, caja, filtro)) {
            AABB c = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> corte = c.contains(desde) ? Optional.of(desde) : c.clip(desde, hasta);
            if (corte.isPresent()) {
                double d = desde.distanceToSqr(corte.get());
                // Minecraft treats an entity that shares mira's root vehicle specially; this stub
                // does not.
                if (d < mejor || mejor == 0) {
                    mejor = d;
                    elegida = e;
                    punto = corte.get();
                }
            }
        }
        return elegida == null ? null : new EntityHitResult(elegida, punto);
    }
}
