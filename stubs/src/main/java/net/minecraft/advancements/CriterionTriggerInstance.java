// Stand-in for Minecraft's CriterionTriggerInstance (the game cannot be had here): the conditions of one criterion.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
