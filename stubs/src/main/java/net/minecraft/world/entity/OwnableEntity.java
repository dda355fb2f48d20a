// Stand-in for Minecraft's OwnableEntity (the game cannot be had here): an entity with an owner's UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable UUID getOwnerUUID();

    @Nullable LivingEntity getOwner();
}
