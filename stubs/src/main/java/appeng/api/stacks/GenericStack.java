// Stand-in for AE2's GenericStack (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.stacks;

/** A key with an amount. */
public record GenericStack(AEKey what, long amount) {}
