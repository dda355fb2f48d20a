// Stand-in for Minecraft's DamageType (the game cannot be had here): the message id and exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

/**
 * The game's record also has scaling, effects and death message fields.
 */
public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1f); }
}
