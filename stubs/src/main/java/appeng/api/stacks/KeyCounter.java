// Stand-in for AE2's KeyCounter (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import java.util.Iterator;

/** Amounts by key; entries that reach zero are dropped. */
public class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
  private final Object2LongLinkedOpenHashMap<AEKey> map = new Object2LongLinkedOpenHashMap<>();

  public void add(AEKey key, long amount) {
    long n = map.getLong(key) + amount;
    if (n == 0) map.removeLong(key);
    else map.put(key, n);
  }
  public void remove(AEKey key, long amount) { add(key, -amount); }
  public long get(AEKey key) { return map.getLong(key); }
  public boolean isEmpty() { return map.isEmpty(); }
  public int size() { return map.size(); }
  public void clear() { map.clear(); }
  @Override public Iterator<Object2LongMap.Entry<AEKey>> iterator() { return map.object2LongEntrySet().iterator(); }
}
