// Stand-in for Minecraft's AdvancementRequirements (the game cannot be had here): groups of criteria; every group needs one of its criteria done.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final Codec<AdvancementRequirements> CODEC =
            Codec.STRING.listOf().listOf().xmap(AdvancementRequirements::new, AdvancementRequirements::requirements);
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    /** Each criterion in a group of its own: all are needed. */
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        List<List<String>> groups = new ArrayList<>();
        for (String c : criteria) groups.add(List.of(c));
        return new AdvancementRequirements(groups);
    }

    /** One group with every criterion: any one is enough. */
    public static AdvancementRequirements anyOf(Collection<String> criteria) {
        return new AdvancementRequirements(List.of(List.copyOf(criteria)));
    }

    public int size() { return requirements.size(); }

    public boolean isEmpty() { return requirements.isEmpty(); }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(done)) return false;
        }
        return true;
    }

    public int count(Predicate<String> done) {
        int n = 0;
        for (List<String> group : requirements) if (group.stream().anyMatch(done)) n++;
        return n;
    }

    public Set<String> names() {
        Set<String> out = new LinkedHashSet<>();
        requirements.forEach(out::addAll);
        return out;
    }
}
