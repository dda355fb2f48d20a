// Stand-in for Minecraft's RegistryOps (the game cannot be had here): only what CelesTech calls.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/** Ops that also carry the registries, for codecs that refer to registry entries. */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        super(delegate);
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, registries);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>lookup(key).map(l -> (HolderGetter<E>) l);
    }

    public HolderLookup.Provider registries() { return registries; }

    public <U> RegistryOps<U> withParent(DynamicOps<U> other) { return other == delegate ? (RegistryOps<U>) this : create(other, registries); }
}
