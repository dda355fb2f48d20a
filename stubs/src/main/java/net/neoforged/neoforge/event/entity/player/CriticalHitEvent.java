// Stand-in for NeoForge's CriticalHitEvent (the loader cannot be had here): whether an attack is a critical hit.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private float dmgMultiplier;
    private boolean isCriticalHit;

    /**
     * Keeps no copy of the vanilla multiplier or verdict; NeoForge's event also reports both.
     */
    public CriticalHitEvent(Player player, Entity target, float dmgMultiplier, boolean isCriticalHit) {
        super(player);
        this.target = target;
        this.dmgMultiplier = dmgMultiplier;
        this.isCriticalHit = isCriticalHit;
    }

    public Entity getTarget() { return target; }

    public float getDamageMultiplier() { return dmgMultiplier; }

    public void setDamageMultiplier(float dmgMultiplier) { this.dmgMultiplier = dmgMultiplier; }

    public boolean isCriticalHit() { return isCriticalHit; }

    public void setCriticalHit(boolean isCriticalHit) { this.isCriticalHit = isCriticalHit; }
}
