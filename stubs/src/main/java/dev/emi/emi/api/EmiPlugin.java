// Stand-in for EMI's EmiPlugin (EMI cannot be had here): the plugin's registration hook.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
