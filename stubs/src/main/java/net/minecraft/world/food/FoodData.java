// Stand-in for Minecraft's FoodData (the game cannot be had here): a player's food, saturation and exhaustion.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;
    private float exhaustionLevel;
    private int tickTimer;

    public void eat(int food, float saturationMod) {
        foodLevel = Math.max(0, Math.min(20, foodLevel + food));
        saturationLevel = Math.max(0f, Math.min(saturationLevel + food * saturationMod * 2f, foodLevel));
    }

    /** Un tick: el cansancio gasta saturación y luego comida; comida alta cura, a cero hace daño. */
    public void tick(Player player) {
        if (exhaustionLevel > 4f) {
            exhaustionLevel -= 4f;
            if (saturationLevel > 0f) saturationLevel = Math.max(saturationLevel - 1f, 0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Unlike Minecraft, this ignores difficulty and the natural regeneration rule and has no
        // faster saturation healing at full food; starving also stops above 10 health on every
        // difficulty.
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1f);
                addExhaustion(6f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.getHealth() > 10f) player.hurt(player.damageSources().starve(), 1f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void addExhaustion(float e) { exhaustionLevel = Math.min(exhaustionLevel + e, 40f); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int f) { foodLevel = f; }
    public boolean needsFood() { return foodLevel < 20; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float s) { saturationLevel = s; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float e) { exhaustionLevel = e; }

    public void readAdditionalSaveData(CompoundTag t) {
        if (t.contains("foodLevel", 99)) {
            foodLevel = t.getInt("foodLevel");
            tickTimer = t.getInt("foodTickTimer");
            saturationLevel = t.getFloat("foodSaturationLevel");
            exhaustionLevel = t.getFloat("foodExhaustionLevel");
        }
    }

    public void addAdditionalSaveData(CompoundTag t) {
        t.putInt("foodLevel", foodLevel);
        t.putInt("foodTickTimer", tickTimer);
        t.putFloat("foodSaturationLevel", saturationLevel);
        t.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
