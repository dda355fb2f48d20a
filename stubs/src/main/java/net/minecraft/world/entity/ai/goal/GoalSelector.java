// Stand-in for Minecraft's GoalSelector (the game cannot be had here): runs the usable goals by priority, one per flag.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
    });

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeGoal(Goal goal) {
        availableGoals.stream().filter(w -> w.getGoal() == goal && w.isRunning()).forEach(WrappedGoal::stop);
        availableGoals.removeIf(w -> w.getGoal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filtro) {
        availableGoals.stream().filter(w -> filtro.test(w.getGoal()) && w.isRunning()).forEach(WrappedGoal::stop);
        availableGoals.removeIf(w -> filtro.test(w.getGoal()));
    }

    private boolean goalContainsAnyFlags(WrappedGoal g, EnumSet<Goal.Flag> f) {
        for (Goal.Flag x : g.getFlags()) if (f.contains(x)) return true;
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal g) {
        for (Goal.Flag f : g.getFlags()) if (!lockedFlags.getOrDefault(f, NO_GOAL).canBeReplacedBy(g)) return false;
        return true;
    }

    /** Para los que ya no siguen, arranca los que pueden (por prioridad y banderas) y los hace avanzar. */
    public void tick() {
        for (WrappedGoal g : availableGoals) {
            if (g.isRunning() && (goalContainsAnyFlags(g, disabledFlags) || !g.canContinueToUse())) g.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        // Candidates are tried in priority order here, but the game tries them in insertion order.
        // With goals added out of priority order, a lower-priority goal may there start and be
        // replaced within the same tick.
        for (WrappedGoal g : availableGoals.stream().sorted((a, b) -> Integer.compare(a.getPriority(), b.getPriority())).toList()) {
            if (!g.isRunning() && !goalContainsAnyFlags(g, disabledFlags) && goalCanBeReplacedForAllFlags(g) && g.canUse()) {
                for (Goal.Flag f : g.getFlags()) {
                    WrappedGoal previa = lockedFlags.getOrDefault(f, NO_GOAL);
                    previa.stop();
                    lockedFlags.put(f, g);
                }
                g.start();
            }
        }
        tickRunningGoals(true);
    }

    /** Tick de los objetivos en marcha; con {@code todos} false solo los que piden cada tick. */
    public void tickRunningGoals(boolean todos) {
        for (WrappedGoal g : availableGoals) if (g.isRunning() && (todos || g.requiresUpdateEveryTick())) g.tick();
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public Stream<WrappedGoal> getRunningGoals() { return availableGoals.stream().filter(WrappedGoal::isRunning); }
    public void disableControlFlag(Goal.Flag f) { disabledFlags.add(f); }
    public void enableControlFlag(Goal.Flag f) { disabledFlags.remove(f); }
}
