// Stand-in for Minecraft's AdvancementProgress (the game cannot be had here): a player's progress on one advancement's criteria.
package net.minecraft.advancements;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria;
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public AdvancementProgress() { this(new LinkedHashMap<>()); }

    /** Progress with the times already obtained (as saved), to be fitted to the requirements by update(). */
    public AdvancementProgress(Map<String, CriterionProgress> criteria) { this.criteria = new LinkedHashMap<>(criteria); }

    /** Fits the progress to the advancement's criteria: unknown ones dropped, missing ones added not done. */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) criteria.putIfAbsent(name, new CriterionProgress());
    }

    public boolean isDone() { return requirements.test(this::done); }

    public boolean hasProgress() {
        return criteria.values().stream().anyMatch(CriterionProgress::isDone);
    }

    private boolean done(String name) {
        CriterionProgress p = criteria.get(name);
        return p != null && p.isDone();
    }

    public boolean grantProgress(String name) {
        CriterionProgress p = criteria.get(name);
        if (p == null || p.isDone()) return false;
        p.grant();
        return true;
    }

    public boolean revokeProgress(String name) {
        CriterionProgress p = criteria.get(name);
        if (p == null || !p.isDone()) return false;
        p.revoke();
        return true;
    }

    @Nullable
    public CriterionProgress getCriterion(String name) { return criteria.get(name); }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (!v.isDone()) out.add(k); });
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (v.isDone()) out.add(k); });
        return out;
    }

    /** The obtained time of each done criterion (what is saved). */
    public Map<String, Instant> obtainedTimes() {
        Map<String, Instant> out = new LinkedHashMap<>();
        criteria.forEach((k, v) -> { if (v.isDone()) out.put(k, v.getObtained()); });
        return out;
    }

    public float getPercent() {
        return requirements.isEmpty() ? 0 : (float) requirements.count(this::done) / requirements.size();
    }

    @Nullable
    public Instant getFirstProgressDate() {
        return criteria.values().stream().map(CriterionProgress::getObtained).filter(java.util.Objects::nonNull)
                .min(Instant::compareTo).orElse(null);
    }
}
