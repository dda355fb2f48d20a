// Stand-in for Jade's EnergyView (Jade cannot be had here): an energy bar, sent from the server as a CompoundTag.
package snownee.jade.api.view;

import net.minecraft.nbt.CompoundTag;
import org.jetbrains.annotations.Nullable;

public class EnergyView {
    public final long current;
    public final long max;
    public final String unit;
    public final float ratio;

    public EnergyView(long current, long max, String unit) {
        this.current = current;
        this.max = max;
        this.unit = unit;
        this.ratio = max <= 0 ? 0 : (float) current / max;
    }

    public static CompoundTag of(long current, long capacity) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Cur", current);
        tag.putLong("Max", capacity);
        return tag;
    }

    @Nullable
    public static EnergyView read(CompoundTag tag, String unit) {
        if (!tag.contains("Max")) return null;
        return new EnergyView(tag.getLong("Cur"), tag.getLong("Max"), unit);
    }
}
