// Stand-in for Minecraft's SimpleCriterionTrigger (the game cannot be had here): keeps each player's listening criteria and awards those whose player predicate and conditions pass when triggered.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new HashMap<>();

    @Override
    public final void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        players.computeIfAbsent(advancements, a -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        Set<Listener<T>> set = players.get(advancements);
        if (set != null) {
            set.remove(listener);
            if (set.isEmpty()) players.remove(advancements);
        }
    }

    @Override
    public final void removePlayerListeners(PlayerAdvancements advancements) {
        players.remove(advancements);
    }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<Listener<T>> set = players.get(advancements);
        if (set == null || set.isEmpty()) return;
        // Collected first: awarding may remove listeners from the set.
        List<Listener<T>> passed = new ArrayList<>();
        for (Listener<T> l : set) {
            T instance = l.trigger();
            Optional<ContextAwarePredicate> who = instance.player();
            // The player predicate is tested on the player entity alone here; Minecraft builds a
            // loot context for the player and tests the predicate on that.
            if ((who.isEmpty() || who.get().matches(player)) && test.test(instance)) passed.add(l);
        }
        for (Listener<T> l : passed) l.run(advancements);
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
