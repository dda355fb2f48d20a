// Stand-in for Minecraft's KeyMapping (with NeoForge's conflict-context constructor; the game cannot be
// had here): a named key whose presses are counted and consumed; the host or a test presses it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext context;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.context = context;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** A press (down) or release of a key: every mapping bound to it follows, if its context is live. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping k : List.copyOf(ALL)) if (k.key.equals(key) && k.context.isActive()) k.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping k : List.copyOf(ALL)) if (k.key.equals(key)) k.setDown(down && k.context.isActive());
    }

    public static void releaseAll() {
        for (KeyMapping k : List.copyOf(ALL)) k.release();
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public InputConstants.Key getKey() { return key; }

    /**
     * Here a new key takes effect for click and set at once, since they scan every mapping; in
     * Minecraft a rebind reaches input after KeyMapping.resetMapping.
     */
    public void setKey(InputConstants.Key key) { this.key = key; }

    public IKeyConflictContext getKeyConflictContext() { return context; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories and names are compared as raw strings here; Minecraft orders categories by a
        // fixed sort order and names by translated text.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
