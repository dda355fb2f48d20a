// Stand-in for GeckoLib's PlayState (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
