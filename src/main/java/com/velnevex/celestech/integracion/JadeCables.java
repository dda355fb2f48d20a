package com.velnevex.celestech.integracion;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.energia.RedCables;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

/** Energía en los cables: Jade muestra la reserva de la red del cable en el contrato
 *  estándar de energía, acotada a su capacidad.
 *
 *  Proveedor de servidor y de cliente a la vez: el servidor envía los datos y el cliente
 *  los lee como energía en FE. */
public enum JadeCables
        implements IServerExtensionProvider<CompoundTag>,
                   IClientExtensionProvider<CompoundTag, EnergyView> {

    INSTANCE;

    /**
     * Jade identifies this provider by this id; the common and client registrations must use the
     * same instance.
     */
    private static final ResourceLocation UID = CelesTech.id("cable_energy");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public List<ViewGroup<CompoundTag>> getGroups(Accessor<?> accessor) {
        // Anything that is not a cable block gives no energy group.
        if (!(accessor instanceof BlockAccessor b)
                || !(b.getBlockEntity() instanceof CableBE cable)) {
            return List.of();
        }
        RedCables red = cable.red();
        // A missing or invalid network shows nothing instead of a zero bar.
        if (red == null || !red.esValida()) return List.of();

        // The capacity is raised to at least 1 and the stored amount is clamped to it, so the bar
        // never divides by zero or overfills; for example, a reserve of 900 with capacity 500
        // shows 500/500.
        long tope = Math.max(1L, red.capacidad());
        return List.of(new ViewGroup<>(List.of(
                EnergyView.of(Math.min(red.deposito(), tope), tope))));
    }

    @Override
    public List<ClientViewGroup<EnergyView>> getClientGroups(Accessor<?> accessor,
                                                             List<ViewGroup<CompoundTag>> grupos) {
        // The reader unit is FE; the merge step is a no-op, so groups are not combined.
        return ClientViewGroup.map(grupos,
                tag -> EnergyView.read(tag, "FE"), (a, b) -> {});
    }
}
