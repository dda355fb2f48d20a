// Stand-in for Jade's IWailaCommonRegistration (Jade cannot be had here): keeps the server-side energy providers by block entity class.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

public class IWailaCommonRegistration {
    public record Energia(IServerExtensionProvider<CompoundTag> provider, Class<? extends BlockEntity> clase) {}

    public final List<Energia> energyStorage = new ArrayList<>();

    public void registerEnergyStorage(IServerExtensionProvider<CompoundTag> provider, Class<? extends BlockEntity> clazz) {
        energyStorage.add(new Energia(provider, clazz));
    }

    /** The energy groups the server sends for a block, by provider id (as Jade gathers them). */
    public Map<ResourceLocation, List<ViewGroup<CompoundTag>>> energia(BlockAccessor accessor) {
        Map<ResourceLocation, List<ViewGroup<CompoundTag>>> out = new LinkedHashMap<>();
        for (Energia e : energyStorage) {
            if (e.clase().isInstance(accessor.getBlockEntity())) {
                List<ViewGroup<CompoundTag>> g = e.provider().getGroups(accessor);
                if (!g.isEmpty()) out.put(e.provider().getUid(), g);
            }
        }
        return out;
    }
}
