// Stand-in for Minecraft's EntityRendererProvider (the game cannot be had here): makes an entity's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final ModelManager modelManager;
        private final Font font;

        /** The context of the client's own dispatchers. */
        public Context() {
            Minecraft mc = Minecraft.getInstance();
            this.entityRenderDispatcher = mc.getEntityRenderDispatcher();
            this.itemRenderer = mc.getItemRenderer();
            this.blockRenderDispatcher = mc.getBlockRenderer();
            this.resourceManager = mc.getResourceManager();
            this.modelSet = mc.getEntityModels();
            this.modelManager = mc.getModelManager();
            this.font = mc.font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

        public ItemRenderer getItemRenderer() { return itemRenderer; }

        public BlockRenderDispatcher getBlockRenderDispatcher() { return blockRenderDispatcher; }

        public ResourceManager getResourceManager() { return resourceManager; }

        public EntityModelSet getModelSet() { return modelSet; }

        public ModelManager getModelManager() { return modelManager; }

        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }

        public Font getFont() { return font; }
    }
}
