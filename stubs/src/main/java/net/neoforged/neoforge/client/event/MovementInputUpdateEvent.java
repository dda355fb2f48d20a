// Stand-in for NeoForge's MovementInputUpdateEvent (the loader cannot be had here): the local player's movement keys were read.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class MovementInputUpdateEvent extends PlayerEvent {
    private final Input input;

    public MovementInputUpdateEvent(Player player, Input input) {
        super(player);
        this.input = input;
    }

    /** The input just read; listeners may change it before the player moves. */
    public Input getInput() { return input; }
}
