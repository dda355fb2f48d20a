// Stand-in for Minecraft's SynchedEntityData (the game cannot be had here): an entity's synced values by id, with dirty tracking and the update callback of its holder.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** A new id for a class: one past the last id of its nearest ancestor that defined any. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
                                                                  EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) {
                id = next;
                break;
            }
        }
        // Minecraft rejects an id above 254 here; this stub hands out any id.
        NEXT_ID.put(clazz, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        return (DataItem<T>) itemsById[key.id()];
    }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return isDirty; }

    /** The changed values since the last call, clearing their dirty marks; null if none. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        isDirty = false;
        return out;
    }

    /** Every value that differs from its initial one (what a new watcher must be told). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && !Objects.equals(item.value, item.initialValue)) out.add(item.value());
        }
        return out.isEmpty() ? null : out;
    }

    /** Applies values received from the other side, then tells the holder. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) assign(v);
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> v) {
        // Minecraft throws when the received serializer differs from the one defined for the id;
        // this assigns the value without that check.
        DataItem<T> item = (DataItem<T>) itemsById[v.id()];
        item.value = v.value();
        entity.onSyncedDataUpdated(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }

        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }

        public void write(RegistryFriendlyByteBuf buf) {
            // Minecraft writes the serializer's registered id as a VarInt between the id byte and
            // the value; this writes only the id byte and the value.
            buf.writeByte(id);
            serializer.codec().encode(buf, value);
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            items.add(new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            // Minecraft catches a duplicate in define and fails the build on any id left
            // undefined; here duplicates fail only at build, and gaps stay null slots.
            int size = 0;
            for (DataItem<?> item : items) size = Math.max(size, item.accessor.id() + 1);
            DataItem<?>[] byId = new DataItem<?>[size];
            for (DataItem<?> item : items) {
                if (byId[item.accessor.id()] != null) {
                    throw new IllegalStateException("Duplicate id value for " + item.accessor.id());
                }
                byId[item.accessor.id()] = item;
            }
            return new SynchedEntityData(entity, byId);
        }
    }
}
