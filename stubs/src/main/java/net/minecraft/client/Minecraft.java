// Stand-in for Minecraft's client (the game cannot be had here): the one client the host runs, holding the
// level, player, screen, settings, window and the renderer stand-ins; sounds are not played, frames not drawn.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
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
        newScreen = alCambiarPantalla.apply(screen, newScreen);
        if (newScreen == screen && newScreen != null) return;
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isPaused() { return paused; }

    public void ponerPausa(boolean paused) { this.paused = paused; }

    public boolean isSameThread() { return true; }

    public void execute(Runnable task) { task.run(); }

    @Nullable
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(@Nullable Entity entity) { this.cameraEntity = entity; }

    @Nullable
    public ClientPacketListener getConnection() { return connection; }

    public void ponerConexion(@Nullable ClientPacketListener connection) { this.connection = connection; }

    public boolean isLocalServer() { return true; }

    public boolean hasSingleplayerServer() { return true; }
}
