// Stand-in for Minecraft's InputConstants (the game cannot be had here): key codes and keys; no input device.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_G = 71, KEY_H = 72, KEY_X = 88, KEY_Z = 90, KEY_E = 69, KEY_W = 87, KEY_A = 65,
            KEY_S = 83, KEY_D = 68;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_LSHIFT = 340,
            KEY_LCONTROL = 341, KEY_LALT = 342, KEY_RSHIFT = 344, KEY_RCONTROL = 345, KEY_RALT = 346;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keys held down now (the host or a test presses them). */
    private static final java.util.Set<Integer> PULSADAS = new java.util.HashSet<>();

    /**
     * Ignores the window and reads the pressed set; the game asks GLFW.
     */
    public static boolean isKeyDown(long window, int key) { return PULSADAS.contains(key); }

    public static void pulsar(int key, boolean abajo) {
        if (abajo) PULSADAS.add(key);
        else PULSADAS.remove(key);
    }

    /** Each window's cursor mode and position, and raw input, as last set (no GLFW window here). */
    private static final Map<Long, double[]> CURSORES = new HashMap<>();
    private static final java.util.Set<Long> CRUDA = new java.util.HashSet<>();

    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) { CURSORES.put(window, new double[] {cursorMode, x, y}); }

    public static void updateRawMouseInput(long window, boolean useRawInput) {
        if (useRawInput) CRUDA.add(window);
        else CRUDA.remove(window);
    }

    /** {mode, x, y} last set for the window, or null (the host or a test reads it). */
    public static double[] cursor(long window) { return CURSORES.get(window); }

    public static boolean entradaCruda(long window) { return CRUDA.contains(window); }

    /**
     * Ignores scanCode: -1 gives UNKNOWN here, where the game makes a SCANCODE key.
     */
    public static Key getKey(int keyCode, int scanCode) { return keyCode == -1 ? UNKNOWN : Type.KEYSYM.getOrCreate(keyCode); }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        public Component getDisplayName() { return Component.literal(name); }

        @Override public String toString() { return name; }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(prefix + "." + c, this, c));
        }
    }
}
