// Stand-in for Jade's EntityAccessor (Jade cannot be had here): a looked-at entity.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Jade's EntityAccessor is an interface; this stub is a plain class.
 */
public class EntityAccessor implements Accessor<EntityHitResult> {
    private final Level level;
    private final Player player;
    private final EntityHitResult hit;

    public EntityAccessor(Level level, Player player, EntityHitResult hit) {
        this.level = level;
        this.player = player;
        this.hit = hit;
    }

    @Override public Level getLevel() { return level; }

    @Override public Player getPlayer() { return player; }

    @Override public EntityHitResult getHitResult() { return hit; }

    public Entity getEntity() { return hit.getEntity(); }
}
