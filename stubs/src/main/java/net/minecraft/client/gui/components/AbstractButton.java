// Stand-in for Minecraft's AbstractButton (the game cannot be had here): a widget pressed by click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Fills flat colours in this stub, where the game draws the button's textured sprite.
        g.fill(getX(), getY(), getX() + width, getY() + height, !active ? 0xFF303030 : isHoveredOrFocused() ? 0xFF7F7FB0 : 0xFF6F6F6F);
        g.renderOutline(getX(), getY(), width, height, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF000000);
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.getInstance().font;
        g.drawCenteredString(f, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
