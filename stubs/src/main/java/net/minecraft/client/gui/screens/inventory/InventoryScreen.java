// Stand-in for Minecraft's InventoryScreen (the game cannot be had here): only the entity preview helper
// (entities are not drawn here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, @Nullable Quaternionf cameraOrientation, LivingEntity entity) {
        // Draws only an outline, never the entity, unlike Minecraft.
        int s = Math.max(1, Math.round(scale));
        g.renderOutline(Math.round(x - s / 2f), Math.round(y - s), s, 2 * s, 0x80FFFFFF);
    }
}
