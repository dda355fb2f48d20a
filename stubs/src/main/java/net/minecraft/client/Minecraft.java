// Stand-in for Minecraft's client (the game cannot be had here): the one client the host runs, holding the
// level, player, screen, settings, window and the renderer stand-ins; sounds are not played, frames not drawn.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.InputEvent;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /**
     * Fixed false here; Minecraft sets it true on macOS.
     */
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    private final SoundManager soundManager = new SoundManager();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final net.minecraft.client.color.item.ItemColors itemColors = new net.minecraft.client.color.item.ItemColors();
    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final DeltaTracker.Fijo timer = new DeltaTracker.Fijo(0.0F);
    private ResourceManager resourceManager;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final File gameDirectory = new File(".");
    /** The open screen; null while none is open. */
    @Nullable
    public Screen screen;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public HitResult hitResult;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private ClientPacketListener connection;
    private boolean paused;

    public static Minecraft getInstance() { return INSTANCE; }

    public SoundManager getSoundManager() { return soundManager; }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public ModelManager getModelManager() { return modelManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public net.minecraft.client.color.item.ItemColors getItemColors() { return itemColors; }

    public net.minecraft.client.color.block.BlockColors getBlockColors() { return blockColors; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public DeltaTracker getTimer() { return timer; }

    /** Sets the frame's partial tick (the host, each frame). */
    public void ponerParcial(float partialTick) { timer.poner(partialTick); }

    /**
     * Always the inactive profiler here, so profiling calls record nothing.
     */
    public ProfilerFiller getProfiler() { return InactiveProfiler.INSTANCE; }

    public ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = MultiPackResourceManager.ofClasspath(PackType.CLIENT_RESOURCES, Minecraft.class.getClassLoader());
        }
        return resourceManager;
    }

    public void ponerRecursos(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }

    /**
     * What NeoForge does when the screen changes (ScreenEvent.Closing/Opening): given the old and the new
     * screen, answers the screen to open (the new one, a replacement, or the old one to cancel). The host
     * plugs the events in; the default lets the new screen through.
     */
    public java.util.function.BinaryOperator<Screen> alCambiarPantalla = (old, nueva) -> nueva;

    /** Opens a screen (null closes the open one): the old one is removed, the new one initialised. */
    public void setScreen(@Nullable Screen newScreen) {
        // Unlike Minecraft, a null screen stays null here with no level or a dead player, where
        // Minecraft opens the title or death screen, and the mouse is not grabbed or released.
        newScreen = alCambiarPantalla.apply(screen, newScreen);
        if (newScreen == screen && newScreen != null) return;
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * The attack and use keys' pending clicks (each client tick, with no screen open): for each,
     * InputEvent.InteractionKeyMappingTriggered, then (unless cancelled) the attack or the use.
     */
    public void clicsDeInteraccion() {
        if (player == null || gameMode == null) return;
        while (options.keyAttack.consumeClick()) atacar();
        while (options.keyUse.consumeClick()) usar();
    }

    /** Attack: the block the crosshair is on starts breaking; the main hand swings. */
    private void atacar() {
        InputEvent.InteractionKeyMappingTriggered e = ClientHooks.onClickInput(InputConstants.MOUSE_BUTTON_LEFT, options.keyAttack,
                InteractionHand.MAIN_HAND);
        if (e.isCanceled()) {
            if (e.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        // Only block hits act here; Minecraft's attack also hits an entity under the crosshair and
        // sets a delay after a miss.
        if (hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK && !level.getBlockState(b.getBlockPos()).isAir()) {
            gameMode.startDestroyBlock(b.getBlockPos(), b.getDirection());
        }
        player.swing(InteractionHand.MAIN_HAND);
    }

    /** Use, main hand then off hand: on the block the crosshair is on, else the item in hand; the first hand that acts ends it. */
    private void usar() {
        for (InteractionHand mano : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered e = ClientHooks.onClickInput(InputConstants.MOUSE_BUTTON_RIGHT, options.keyUse, mano);
            if (e.isCanceled()) {
                if (e.shouldSwingHand()) player.swing(mano);
                return;
            }
            InteractionResult r = InteractionResult.PASS;
            // Entity hits are skipped here; Minecraft's use also interacts with an entity under
            // the crosshair and sets a four-tick delay before the next use.
            if (hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) r = gameMode.useItemOn(player, mano, b);
            if (r == InteractionResult.PASS && !player.getItemInHand(mano).isEmpty()) r = gameMode.useItem(player, mano);
            if (r.consumesAction() && r.shouldSwing() && e.shouldSwingHand()) player.swing(mano);
            if (r != InteractionResult.PASS) return;
        }
    }

    public boolean isPaused() { return paused; }

    public void ponerPausa(boolean paused) { this.paused = paused; }

    public boolean isSameThread() { return true; }

    /**
     * Runs the task at once here, as every thread counts as the client thread; Minecraft queues it
     * when called from another thread.
     */
    public void execute(Runnable task) { task.run(); }

    @Nullable
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(@Nullable Entity entity) { this.cameraEntity = entity; }

    @Nullable
    public ClientPacketListener getConnection() { return connection; }

    public void ponerConexion(@Nullable ClientPacketListener connection) { this.connection = connection; }

    /**
     * Both always true here; Minecraft answers true only while a singleplayer server runs.
     */
    public boolean isLocalServer() { return true; }

    public boolean hasSingleplayerServer() { return true; }
}
