// Stand-in for NeoForge's IAttachmentHolder (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

/** Something that carries data attachments (entities, levels, block entities, chunks). */
public interface IAttachmentHolder {
  boolean hasAttachments();
  boolean hasData(AttachmentType<?> type);
  /** The attached value; the type's default is made and attached on first read. */
  <T> T getData(AttachmentType<T> type);
  /** Attaches the value; returns the previous one (or null). */
  <T> T setData(AttachmentType<T> type, T data);
  <T> T removeData(AttachmentType<T> type);
  <T> Optional<T> getExistingData(AttachmentType<T> type);

  default boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }
  default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
  default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }
  default <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
  default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }
}
