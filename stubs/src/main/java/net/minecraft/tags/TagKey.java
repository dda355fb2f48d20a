// Stand-in for Minecraft's TagKey (the game cannot be had here): a tag's registry and id.
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Builds a new key on each call, whereas Minecraft interns tag keys so that equal keys are
        // also the same object.
        return new TagKey<>(registry, location);
    }

    /** The tag as its bare id. */
    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return ResourceLocation.CODEC.xmap(l -> create(registry, l), TagKey::location);
    }

    /** The tag as "#namespace:path". */
    public static <T> Codec<TagKey<T>> hashedCodec(ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(s -> s.startsWith("#")
                        ? ResourceLocation.read(s.substring(1)).map(l -> create(registry, l))
                        : DataResult.error(() -> "Not a tag id: " + s),
                t -> "#" + t.location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry.equals(other); }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
