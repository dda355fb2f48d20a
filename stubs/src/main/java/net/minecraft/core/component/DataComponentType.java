// Stand-in for Minecraft's DataComponentType (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The key of one component of a stack: its codec when saved, its stream codec when sent. */
public interface DataComponentType<T> {
  @Nullable Codec<T> codec();
  StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

  default Codec<T> codecOrThrow() {
    Codec<T> c = codec();
    if (c == null) throw new IllegalStateException(this + " is not a persistent component");
    return c;
  }
  default boolean isTransient() { return codec() == null; }

  static <T> Builder<T> builder() { return new Builder<>(); }

  class Builder<T> {
    @Nullable private Codec<T> codec;
    @Nullable private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
    public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }
    /**
     * Ignored here; Minecraft wraps the built codec in a shared encoding cache, which changes
     * speed, not results.
     */
    public Builder<T> cacheEncoding() { return this; }

    public DataComponentType<T> build() {
      Codec<T> c = codec;
      StreamCodec<? super RegistryFriendlyByteBuf, T> sc = streamCodec != null ? streamCodec
          : ByteBufCodecs.fromCodecWithRegistries(Objects.requireNonNull(c, "Missing Codec for component"));
      return new SimpleType<>(c, sc);
    }
  }

  class SimpleType<T> implements DataComponentType<T> {
    @Nullable private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    SimpleType(@Nullable Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
      this.codec = codec; this.streamCodec = streamCodec;
    }
    @Override @Nullable public Codec<T> codec() { return codec; }
    @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
    /**
     * An unregistered type prints as null here, where Minecraft prints [unregistered].
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
  }
}
