// Stand-in for Minecraft's EditBox (the game cannot be had here): a one-line text field taking typed characters.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Predicate<String> filter = s -> true;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(Component hint) { this.hint = hint; }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /**
     * Always appends at the end in this stub, which keeps no cursor. The game inserts at the
     * cursor and replaces any selection.
     */
    public void insertText(String text) { setValue(value + text); }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) setValue(value.substring(0, length));
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setTextColor(int color) { this.textColor = color; }

    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(c)) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Backspace only drops the last character in this stub. The game deletes at the cursor,
        // and this stub handles no other editing keys such as Delete, arrows or clipboard
        // shortcuts.
        if (keyCode == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return keyCode != 256;
    }

    @Override
    public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int tx = bordered ? getX() + 4 : getX(), ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) g.drawString(font, hint, tx, ty, 0x707070);
        else g.drawString(font, font.plainSubstrByWidth(value, width - 8, true), tx, ty, textColor);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(value));
    }
}
