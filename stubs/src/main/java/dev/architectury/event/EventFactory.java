// Stand-in for Architectury's EventFactory (Architectury cannot be had here): what the FTB Teams events CelesTech listens to need.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventFactory {
  private EventFactory() {}

  /** An event whose invoker hands the value to every listener in registration order. */
  public static <T> Event<Consumer<T>> createConsumerLoop() {
    List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
    Consumer<T> invoker = v -> listeners.forEach(l -> l.accept(v));
    return new Event<>() {
      @Override public Consumer<T> invoker() { return invoker; }
      @Override public void register(Consumer<T> l) { listeners.add(l); }
      @Override public void unregister(Consumer<T> l) { listeners.remove(l); }
      @Override public boolean isRegistered(Consumer<T> l) { return listeners.contains(l); }
      @Override public void clearListeners() { listeners.clear(); }
    };
  }
}
