// Stand-in for Jade's IWailaClientRegistration (Jade cannot be had here): keeps client providers and callbacks and runs them as Jade does.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;
import snownee.jade.api.callback.JadeRayTraceCallback;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.ui.IBoxElement;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.ViewGroup;

public class IWailaClientRegistration {
    public record ConPrioridad<T>(int priority, T callback) {}

    public final List<IClientExtensionProvider<CompoundTag, EnergyView>> energyStorage = new ArrayList<>();
    public final List<ConPrioridad<JadeRayTraceCallback>> rayTraceCallbacks = new ArrayList<>();
    public final List<ConPrioridad<JadeTooltipCollectedCallback>> tooltipCollectedCallbacks = new ArrayList<>();

    public void registerEnergyStorageClient(IClientExtensionProvider<CompoundTag, EnergyView> provider) {
        energyStorage.add(provider);
    }

    public void addRayTraceCallback(int priority, JadeRayTraceCallback callback) {
        rayTraceCallbacks.add(new ConPrioridad<>(priority, callback));
        rayTraceCallbacks.sort(Comparator.comparingInt(ConPrioridad::priority));
    }

    public void addTooltipCollectedCallback(int priority, JadeTooltipCollectedCallback callback) {
        tooltipCollectedCallbacks.add(new ConPrioridad<>(priority, callback));
        tooltipCollectedCallbacks.sort(Comparator.comparingInt(ConPrioridad::priority));
    }

    public BlockAccessor.Builder blockAccessor() {
        return new BlockAccessor.Builder();
    }

    /** Passes the target through the ray-trace callbacks in priority order; null = no tooltip. */
    public Accessor<?> apuntar(HitResult hit, Accessor<?> original) {
        Accessor<?> a = original;
        for (ConPrioridad<JadeRayTraceCallback> c : rayTraceCallbacks) a = c.callback().onRayTrace(hit, a, original);
        return a;
    }

    /** Lets the tooltip-collected callbacks see (and trim) a collected tooltip. */
    public void recoger(IBoxElement box, Accessor<?> accessor) {
        tooltipCollectedCallbacks.forEach(c -> c.callback().onTooltipCollected(box, accessor));
    }

    /** Reads the server's energy groups with the client provider of the same id. */
    public List<ClientViewGroup<EnergyView>> energia(Accessor<?> accessor,
            Map<ResourceLocation, List<ViewGroup<CompoundTag>>> servidor) {
        List<ClientViewGroup<EnergyView>> out = new ArrayList<>();
        for (IClientExtensionProvider<CompoundTag, EnergyView> p : energyStorage) {
            List<ViewGroup<CompoundTag>> g = servidor.get(p.getUid());
            if (g != null) out.addAll(p.getClientGroups(accessor, g));
        }
        return out;
    }
}
