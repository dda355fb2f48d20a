// Stand-in for Create's SimpleRegistry (Create cannot be had here): values by key, for the stress tables.
package com.simibubi.create.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

/** A value per key (e.g. a block's stress impact), registered by mods and packs. */
public interface SimpleRegistry<K, V> {
  void register(K key, V value);
  @Nullable V get(K key);

  static <K, V> SimpleRegistry<K, V> create() {
    Map<K, V> map = new ConcurrentHashMap<>();
    return new SimpleRegistry<>() {
      @Override public void register(K key, V value) { map.put(key, value); }
      @Override @Nullable public V get(K key) { return map.get(key); }
    };
  }
}
