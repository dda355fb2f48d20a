// Stand-in for Minecraft's CriterionProgress (the game cannot be had here): when a criterion was obtained, if it was.
package net.minecraft.advancements;

import java.time.Instant;
import org.jetbrains.annotations.Nullable;

public class CriterionProgress {
    @Nullable private Instant obtained;

    public CriterionProgress() { }

    public CriterionProgress(Instant obtained) { this.obtained = obtained; }

    public boolean isDone() { return obtained != null; }
    public void grant() { obtained = Instant.now(); }
    public void revoke() { obtained = null; }
    @Nullable public Instant getObtained() { return obtained; }
}
