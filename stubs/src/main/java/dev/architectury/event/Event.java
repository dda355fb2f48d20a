// Stand-in for Architectury's Event (Architectury cannot be had here): what the FTB Teams events CelesTech listens to need.
package dev.architectury.event;

/** Listeners of one event; invoker() calls them all. */
public interface Event<T> {
  T invoker();
  void register(T listener);
  void unregister(T listener);
  boolean isRegistered(T listener);
  void clearListeners();
}
