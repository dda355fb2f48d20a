// Stand-in for Curios' SlotContext (Curios cannot be had here): only what CelesTech calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Which curio slot an item sits in. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {}
