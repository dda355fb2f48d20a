// Stand-in for NeoForge's RenderTooltipEvent (the loader cannot be had here): an item tooltip is about to be drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event {
    protected final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) { this.itemStack = itemStack; }

    /** The item of the tooltip; empty when the tooltip is not an item's. */
    public ItemStack getItemStack() { return itemStack; }

    /** The lines are being gathered; listeners may set the width they wrap at (-1: the screen's). */
    public static class GatherComponents extends RenderTooltipEvent implements ICancellableEvent {
        private final int screenWidth;
        private final int screenHeight;
        private int maxWidth;

        public GatherComponents(ItemStack itemStack, int screenWidth, int screenHeight, int maxWidth) {
            super(itemStack);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.maxWidth = maxWidth;
        }

        public int getScreenWidth() { return screenWidth; }

        public int getScreenHeight() { return screenHeight; }

        public int getMaxWidth() { return maxWidth; }

        public void setMaxWidth(int maxWidth) { this.maxWidth = maxWidth; }
    }
}
