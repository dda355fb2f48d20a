// Stand-in for NeoForge's AttachmentType (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

/**
 * A kind of data that can be attached to a holder: its default, how it is saved (codec), whether
 * it survives a player's death and how it is sent to players (sync predicate and stream codec).
 */
public final class AttachmentType<T> {
  private final Function<IAttachmentHolder, T> defaultValueSupplier;
  private final Codec<T> serializer;
  private final boolean copyOnDeath;
  private final BiPredicate<IAttachmentHolder, ServerPlayer> syncTo;
  private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

  private AttachmentType(Builder<T> b) {
    this.defaultValueSupplier = b.defaultValueSupplier;
    this.serializer = b.serializer;
    this.copyOnDeath = b.copyOnDeath;
    this.syncTo = b.syncTo;
    this.syncCodec = b.syncCodec;
  }

  public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) { return new Builder<>(h -> defaultValueSupplier.get()); }
  public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) { return new Builder<>(defaultValueConstructor); }

  public T defaultValue(IAttachmentHolder holder) { return defaultValueSupplier.apply(holder); }
  /** Null when the attachment is not saved. */
  public Codec<T> serializer() { return serializer; }
  public boolean copyOnDeath() { return copyOnDeath; }
  /** Null when the attachment is not synced. */
  public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() { return syncCodec; }
  public boolean syncsTo(IAttachmentHolder holder, ServerPlayer player) { return syncCodec != null && syncTo.test(holder, player); }

  public static class Builder<T> {
    private final Function<IAttachmentHolder, T> defaultValueSupplier;
    private Codec<T> serializer;
    private boolean copyOnDeath;
    private BiPredicate<IAttachmentHolder, ServerPlayer> syncTo;
    private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) { this.defaultValueSupplier = defaultValueSupplier; }

    public Builder<T> serialize(Codec<T> codec) { this.serializer = codec; return this; }

    public Builder<T> copyOnDeath() {
      if (serializer == null) throw new IllegalStateException("copyOnDeath requires a serializer");
      this.copyOnDeath = true;
      return this;
    }

    /** Sent to every player the predicate accepts (for a player holder, usually itself). */
    public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> sendToPlayer, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
      this.syncTo = sendToPlayer;
      this.syncCodec = codec;
      return this;
    }

    public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { return sync((h, p) -> true, codec); }

    public AttachmentType<T> build() { return new AttachmentType<>(this); }
  }
}
