// Stand-in for NeoForge's AttachmentHolder (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The attachment storage Entity, Level, BlockEntity and chunks extend. Saved under the attachment
 * type's registry id (only types with a serializer); a change to a synced type is told to the
 * {@link SyncListener} the host set.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
  public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

  /** Told when a synced attachment of a holder changes, so the host can send it to players. */
  public interface SyncListener {
    void changed(IAttachmentHolder holder, AttachmentType<?> type, Object value);
  }

  private static volatile SyncListener syncListener;
  private Map<AttachmentType<?>, Object> attachments;

  public static void setSyncListener(SyncListener listener) { syncListener = listener; }

  /** The object the attachments belong to (what sync predicates and defaults see). */
  protected IAttachmentHolder getExactHolder() { return this; }

  private Map<AttachmentType<?>, Object> map() {
    if (attachments == null) attachments = new IdentityHashMap<>(4);
    return attachments;
  }

  @Override public boolean hasAttachments() { return attachments != null && !attachments.isEmpty(); }
  @Override public boolean hasData(AttachmentType<?> type) { return attachments != null && attachments.containsKey(type); }

  @SuppressWarnings("unchecked")
  @Override public <T> T getData(AttachmentType<T> type) {
    // Unregistered types pass here; NeoForge's holder throws for them.
    T v = (T) map().get(type);
    if (v == null) {
      v = type.defaultValue(getExactHolder());
      map().put(type, v);
    }
    return v;
  }

  @SuppressWarnings("unchecked")
  @Override public <T> T setData(AttachmentType<T> type, T data) {
    // Null data is stored here; NeoForge rejects it.
    T old = (T) map().put(type, data);
    SyncListener l = syncListener;
    if (l != null && type.syncCodec() != null) l.changed(getExactHolder(), type, data);
    return old;
  }

  @SuppressWarnings("unchecked")
  @Override public <T> T removeData(AttachmentType<T> type) { return attachments == null ? null : (T) attachments.remove(type); }

  @SuppressWarnings("unchecked")
  @Override public <T> Optional<T> getExistingData(AttachmentType<T> type) {
    return attachments == null ? Optional.empty() : Optional.ofNullable((T) attachments.get(type));
  }

  /** The saved attachments, or null when none is saved. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
    if (attachments == null) return null;
    CompoundTag tag = new CompoundTag();
    for (var e : attachments.entrySet()) {
      Codec codec = e.getKey().serializer();
      ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
      if (codec == null || id == null) continue;
      codec.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), e.getValue()).result()
          .ifPresent(t -> tag.put(id.toString(), (Tag) t));
    }
    return tag.isEmpty() ? null : tag;
  }

  /** Reads what {@link #serializeAttachments} wrote; unknown or unreadable entries are skipped. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
    for (String key : tag.getAllKeys()) {
      AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.tryParse(key));
      if (type == null || type.serializer() == null) continue;
      Codec codec = type.serializer();
      codec.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.get(key)).result()
          .ifPresent(v -> map().put(type, v));
    }
  }

  /** Copies the attachments to another holder: on a death only the copyOnDeath ones. */
  public void copyAttachmentsTo(AttachmentHolder to, boolean isDeath) {
    if (attachments == null) return;
    for (var e : attachments.entrySet()) {
      // Both holders share each value object here; NeoForge stores one made by the type's copy
      // handler.
      if (!isDeath || e.getKey().copyOnDeath()) to.map().put(e.getKey(), e.getValue());
    }
  }

}
