// Stand-in for Minecraft's InventoryChangeTrigger (the game cannot be had here): passes when every item predicate is met by some stack of the player's inventory.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() { return TriggerInstance.CODEC; }

    public void trigger(ServerPlayer player, Inventory inventory, ItemStack changed) {
        // The changed stack and slot counts are ignored here; Minecraft's trigger also checks slot
        // conditions and, with one item predicate, tests only the changed stack.
        trigger(player, instance -> instance.matches(inventory));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, List<ItemPredicate> items) implements SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                ItemPredicate.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(TriggerInstance::items))
                .apply(i, TriggerInstance::new));

        public boolean matches(Inventory inventory) {
            for (ItemPredicate p : items) {
                boolean found = false;
                for (int s = 0; s < inventory.getContainerSize() && !found; s++) {
                    ItemStack stack = inventory.getItem(s);
                    found = !stack.isEmpty() && p.test(stack);
                }
                if (!found) return false;
            }
            return true;
        }
    }
}
