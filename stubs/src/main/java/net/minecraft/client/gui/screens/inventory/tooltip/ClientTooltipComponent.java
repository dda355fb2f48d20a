// Stand-in for Minecraft's ClientTooltipComponent (the game cannot be had here): one line of a tooltip.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTooltipComponent() {
            @Override public int getHeight() { return 10; }

            @Override public int getWidth(Font font) { return font.width(text); }

            @Override
            public void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
                font.drawInBatch(text, x, y, -1, true, matrix, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
            }
        };
    }

    int getHeight();

    int getWidth(Font font);

    default void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {}

    default void renderImage(Font font, int x, int y, GuiGraphics g) {}
}
