// Stand-in for Minecraft's Attribute (the game cannot be had here): a named value with a default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean s) { syncable = s; return this; }
    public double sanitizeValue(double v) { return v; }
}
