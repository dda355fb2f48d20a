// Stand-in for Minecraft's player Abilities (the game cannot be had here): flags set by the game mode.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05f, walkingSpeed = 0.1f;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float v) { flyingSpeed = v; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float v) { walkingSpeed = v; }

    public void addSaveData(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("invulnerable", invulnerable);
        t.putBoolean("flying", flying);
        t.putBoolean("mayfly", mayfly);
        t.putBoolean("instabuild", instabuild);
        t.putBoolean("mayBuild", mayBuild);
        t.putFloat("flySpeed", flyingSpeed);
        t.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", t);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities", 10)) return;
        CompoundTag t = tag.getCompound("abilities");
        invulnerable = t.getBoolean("invulnerable");
        flying = t.getBoolean("flying");
        mayfly = t.getBoolean("mayfly");
        instabuild = t.getBoolean("instabuild");
        if (t.contains("mayBuild")) mayBuild = t.getBoolean("mayBuild");
        if (t.contains("flySpeed")) flyingSpeed = t.getFloat("flySpeed");
        if (t.contains("walkSpeed")) walkingSpeed = t.getFloat("walkSpeed");
    }
}
