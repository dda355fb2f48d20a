// Stand-in for GeckoLib's GeoModel (GeckoLib cannot be had here): the model's resources and animation step, no rendering.
package software.bernie.geckolib.model;

import java.util.List;
import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
  private final AnimationProcessor<T> processor = new AnimationProcessor<>();
  private BakedGeoModel currentModel;

  public abstract ResourceLocation getModelResource(T animatable);
  public abstract ResourceLocation getTextureResource(T animatable);
  public abstract ResourceLocation getAnimationResource(T animatable);

  /** The baked model for a geo file; one without art (none loaded) is empty. */
  public BakedGeoModel getBakedModel(ResourceLocation location) {
    // A location not in the cache is stored and returned as an empty model here; GeckoLib throws
    // instead.
    BakedGeoModel model = GeckoLibCache.getBakedModels().computeIfAbsent(location, l -> new BakedGeoModel(List.of()));
    if (model != currentModel) {
      processor.setActiveModel(model);
      currentModel = model;
    }
    return model;
  }

  /** The render type cubes of this model are drawn with by default. */
  public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }

  public AnimationProcessor<T> getAnimationProcessor() { return processor; }
  public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(processor.getBone(name)); }

  /** Hook to move bones by code after the controllers ran. */
  public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}

  /** Runs every controller of this instance at the animatable's tick, then setCustomAnimations. */
  public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
    AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
    double tick = animatable.getTick(animatable) + partialTick;
    for (AnimationController<T> c : manager.getAnimationControllers().values()) c.process(animationState, tick);
    setCustomAnimations(animatable, instanceId, animationState);
  }
}
