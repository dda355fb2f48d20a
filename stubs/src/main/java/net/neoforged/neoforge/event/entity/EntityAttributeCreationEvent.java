// Stand-in for NeoForge's EntityAttributeCreationEvent (the loader cannot be had here): default attributes of mod entities.
package net.neoforged.neoforge.event.entity;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // Rejects only a type already put in this event, keeping the first supplier; NeoForge
        // checks vanilla's default attributes instead.
        if (this.map.putIfAbsent(entity, map) != null) {
            throw new IllegalStateException("Duplicate attributes for " + entity);
        }
    }
}
