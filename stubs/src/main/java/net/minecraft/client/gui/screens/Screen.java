// Stand-in for Minecraft's Screen (the game cannot be had here): a GUI screen with its widgets, input
// routing and drawing into a GuiGraphics image.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.jetbrains.annotations.Nullable;

public abstract class Screen implements ContainerEventHandler, Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;
    @Nullable
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public Component getNarrationMessage() { return title; }

    // ---- life cycle ----

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    public void resize(Minecraft minecraft, int width, int height) { init(minecraft, width, height); }

    public void added() {}

    public void removed() {}

    public void tick() {}

    public void onClose() { if (minecraft != null) minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    // ---- widgets ----

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        narratables.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        if (listener instanceof NarratableEntry n) narratables.remove(n);
        children.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override public List<GuiEventListener> children() { return children; }

    @Override public boolean isDragging() { return dragging; }

    @Override public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Nullable
    @Override public GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    // ---- drawing ----

    /** Draws the screen and then the tooltip a widget asked for (Minecraft's frame calls this). */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            graphics.renderTooltip(font, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Minecraft draws the title panorama when there is no level, then a blur and its menu
        // background in either case; this stub draws only the dark gradient when a level exists
        // and a flat fill when none does.
        if (minecraft != null && minecraft.level != null) renderTransparentBackground(graphics);
        else renderMenuBackground(graphics);
    }

    public void renderTransparentBackground(GuiGraphics graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /**
     * A flat opaque fill stands in for Minecraft's menu background texture.
     */
    protected void renderMenuBackground(GuiGraphics graphics) { graphics.fill(0, 0, width, height, 0xFF202020); }

    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip) { this.deferredTooltip = tooltip; }

    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        Item.TooltipContext context = minecraft.level == null ? Item.TooltipContext.EMPTY : Item.TooltipContext.of(minecraft.level);
        return stack.getTooltipLines(context, minecraft.player, TooltipFlag.NORMAL);
    }

    // ---- input ----

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape is handled before the children here; Minecraft's Screen also moves focus
        // with Tab and the arrow keys, which this stub does not.
        return ContainerEventHandler.super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * All three checks pass window handle 0 to InputConstants, where Minecraft passes the game
     * window's handle.
     */
    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(0L, InputConstants.KEY_RSHIFT);
    }

    public static boolean hasControlDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LCONTROL) || InputConstants.isKeyDown(0L, InputConstants.KEY_RCONTROL);
    }

    public static boolean hasAltDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LALT) || InputConstants.isKeyDown(0L, InputConstants.KEY_RALT);
    }
}
