// Stand-in for Jade's IWailaPlugin (Jade cannot be had here): the common and client registration hooks.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {}

    default void registerClient(IWailaClientRegistration registration) {}
}
