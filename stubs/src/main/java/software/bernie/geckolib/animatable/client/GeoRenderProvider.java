// Stand-in for GeckoLib's GeoRenderProvider (GeckoLib cannot be had here): the client's renderer hand-off, no rendering.
package software.bernie.geckolib.animatable.client;

import javax.annotation.Nullable;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface GeoRenderProvider {
  GeoRenderProvider DEFAULT = new GeoRenderProvider() {};

  /** The renderer of a GeckoLib item (a GeoItemRenderer), if it has one. */
  @Nullable default BlockEntityWithoutLevelRenderer getGeoItemRenderer() { return null; }
  /** The armour model to draw for an entity wearing the stack (a GeoArmorRenderer), if any. */
  @Nullable default <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(@Nullable T livingEntity, ItemStack itemStack,
      @Nullable EquipmentSlot equipmentSlot, @Nullable HumanoidModel<T> original) {
    return null;
  }
}
