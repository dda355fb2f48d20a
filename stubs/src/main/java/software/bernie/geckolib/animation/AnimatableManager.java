// Stand-in for GeckoLib's AnimatableManager (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** The controllers an animatable registered, by name. */
public class AnimatableManager<T extends GeoAnimatable> {
  /**
   * GeckoLib's manager also keeps per-object data tickets and update timing; this stub holds only
   * the controllers.
   */
  private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  public AnimatableManager(GeoAnimatable animatable) {
    ControllerRegistrar r = new ControllerRegistrar(new ArrayList<>());
    animatable.registerControllers(r);
    for (AnimationController<?> c : r.controllers()) controllers.put(c.getName(), (AnimationController<T>) c);
  }

  public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }
  public void addController(AnimationController<T> c) { controllers.put(c.getName(), c); }
  public void removeController(String name) { controllers.remove(name); }

  /** Triggers the named animation on the named controller, or on every controller that has it. */
  public void tryTriggerAnimation(@Nullable String controllerName, String animName) {
    for (AnimationController<T> c : controllers.values())
      if ((controllerName == null || c.getName().equals(controllerName)) && c.tryTriggerAnimation(animName) && controllerName == null) return;
  }
  public void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
    for (AnimationController<T> c : controllers.values())
      if (controllerName == null || c.getName().equals(controllerName)) c.stopTriggeredAnimation(animName);
  }

  public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
    public ControllerRegistrar add(AnimationController<?>... cs) {
      controllers.addAll(List.of(cs));
      return this;
    }
    public ControllerRegistrar remove(String name) {
      controllers.removeIf(c -> c.getName().equals(name));
      return this;
    }
  }
}
