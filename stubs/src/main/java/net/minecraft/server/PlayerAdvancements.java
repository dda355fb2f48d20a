// Stand-in for Minecraft's PlayerAdvancements (the game cannot be had here): one player's progress on
// every advancement; criteria not yet done listen to their triggers, and granting or revoking posts
// NeoForge's advancement events.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent.AdvancementProgressEvent.ProgressType;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    /** The listener of each criterion not yet done, by advancement and criterion name. */
    private final Map<AdvancementHolder, Map<String, CriterionTrigger.Listener<?>>> listeners = new HashMap<>();

    /**
     * Minecraft's constructor reads the player's saved progress from a file and queues client
     * updates on each change; here progress starts empty, stays in memory and is never sent.
     */
    public PlayerAdvancements(ServerPlayer player, ServerAdvancementManager manager) {
        this.player = player;
        for (AdvancementHolder h : manager.getAllAdvancements()) registerListeners(h);
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value().requirements());
            return p;
        });
    }

    /** Grants one criterion; true if it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean antes = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        unregister(advancement, criterion);
        NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, advancement, p, criterion, ProgressType.GRANT));
        // Minecraft also grants the rewards here and may announce the advancement in chat.
        if (!antes && p.isDone()) NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        return true;
    }

    /** Takes one criterion back; true if it was granted. */
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        if (!p.revokeProgress(criterion)) return false;
        registerListeners(advancement);
        NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, advancement, p, criterion, ProgressType.REVOKE));
        return true;
    }

    /** The player leaves: no criterion of theirs listens any more. */
    public void stopListening() {
        listeners.forEach((h, m) -> m.keySet().forEach(c -> quitar(h.value().criteria().get(c), m.get(c))));
        listeners.clear();
    }

    private void registerListeners(AdvancementHolder advancement) {
        AdvancementProgress p = getOrStartProgress(advancement);
        Map<String, CriterionTrigger.Listener<?>> m = listeners.computeIfAbsent(advancement, h -> new HashMap<>());
        advancement.value().criteria().forEach((nombre, criterio) -> {
            // Minecraft stops listening to all criteria of a finished advancement; this keeps
            // listening to each criterion until that criterion itself is granted.
            if (!m.containsKey(nombre) && !p.getCriterion(nombre).isDone()) m.put(nombre, escuchar(criterio, advancement, nombre));
        });
    }

    private void unregister(AdvancementHolder advancement, String criterion) {
        Map<String, CriterionTrigger.Listener<?>> m = listeners.get(advancement);
        CriterionTrigger.Listener<?> l = m == null ? null : m.remove(criterion);
        if (l != null) quitar(advancement.value().criteria().get(criterion), l);
    }

    private <T extends CriterionTriggerInstance> CriterionTrigger.Listener<T> escuchar(Criterion<T> c, AdvancementHolder h, String nombre) {
        CriterionTrigger.Listener<T> l = new CriterionTrigger.Listener<>(c.triggerInstance(), h, nombre);
        c.trigger().addPlayerListener(this, l);
        return l;
    }

    @SuppressWarnings("unchecked")
    private <T extends CriterionTriggerInstance> void quitar(Criterion<T> c, CriterionTrigger.Listener<?> l) {
        c.trigger().removePlayerListener(this, (CriterionTrigger.Listener<T>) l);
    }
}
