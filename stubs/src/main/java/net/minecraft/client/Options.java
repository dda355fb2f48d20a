// Stand-in for Minecraft's Options (the game cannot be had here): the settings the mod reads, with the
// game's defaults, and the key mappings (vanilla ones plus those registered).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Holds the settings and key mappings the mod reads, each as a field with its default.
 */
public class Options {
    public String languageCode = "en_us";
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keyInventory};
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private CloudStatus cloudStatus = CloudStatus.FANCY;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Double> guiScale = new OptionInstance<>(0.0);

    /** Adds mappings (RegisterKeyMappingsEvent). */
    public void anadirTeclas(KeyMapping... extra) {
        KeyMapping[] out = java.util.Arrays.copyOf(keyMappings, keyMappings.length + extra.length);
        System.arraycopy(extra, 0, out, keyMappings.length, extra.length);
        keyMappings = out;
    }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { this.cameraType = type; }

    /**
     * Returns the stored status at any render distance, while Minecraft gives OFF below render
     * distance 4.
     */
    public CloudStatus getCloudsType() { return cloudStatus; }

    public void setCloudsType(CloudStatus status) { this.cloudStatus = status; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /**
     * Returns the client setting alone, unlike Minecraft, which caps it by the server's render
     * distance when one is set.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    public OptionInstance<ParticleStatus> particles() { return particles; }

    public OptionInstance<Double> guiScale() { return guiScale; }
}
