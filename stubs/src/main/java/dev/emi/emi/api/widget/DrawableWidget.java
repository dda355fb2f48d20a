// Stand-in for EMI's DrawableWidget (EMI cannot be had here): a free drawing translated to its corner.
package dev.emi.emi.api.widget;

import net.minecraft.client.gui.GuiGraphics;

public class DrawableWidget extends Widget {
    public interface DrawableWidgetConsumer {
        void render(GuiGraphics draw, int mouseX, int mouseY, float delta);
    }

    private final Bounds bounds;
    private final DrawableWidgetConsumer consumer;

    public DrawableWidget(int x, int y, int width, int height, DrawableWidgetConsumer consumer) {
        this.bounds = new Bounds(x, y, width, height);
        this.consumer = consumer;
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        draw.pose().pushPose();
        draw.pose().translate(bounds.x(), bounds.y(), 0);
        consumer.render(draw, mouseX - bounds.x(), mouseY - bounds.y(), delta);
        draw.pose().popPose();
    }
}
