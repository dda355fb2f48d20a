// Stand-in for Minecraft's BlockEntity (the game cannot be had here): data kept at a position, saved and loaded as NBT.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockEntity.class);
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;
    @Nullable
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    @Nullable
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    @Deprecated
    public void setBlockState(BlockState state) { this.blockState = state; }

    public BlockEntityType<?> getType() { return type; }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
    }

    /**
     * Minecraft also reads the tag's components entry into components here. This stub only runs
     * loadAdditional, so saved components are lost on load.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveMetadata(tag);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveId(tag);
        return tag;
    }

    /**
     * Minecraft also writes the non-empty components map into the tag. This stub writes only what
     * saveAdditional puts in.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new RuntimeException(getClass() + " is missing a mapping! This is a bug!");
        tag.putString("id", id.toString());
    }

    private void saveMetadata(CompoundTag tag) {
        saveId(tag);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
    }

    /** Creates the block entity named by the tag's id and loads it; null when the id is unknown. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        String id = tag.getString("id");
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Optional<BlockEntityType<?>> tipo = rl == null ? Optional.empty() : BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(rl);
        if (tipo.isEmpty()) {
            LOGGER.error("Skipped BlockEntity with id {}", id);
            return null;
        }
        BlockEntity be = tipo.get().create(pos, state);
        if (be == null) return null;
        try {
            be.loadWithComponents(tag, registries);
            return be;
        } catch (Exception e) {
            LOGGER.error("Failed to load data for block entity {}", id, e);
            return null;
        }
    }

    public void setChanged() {
        if (level != null) setChanged(level, worldPosition, blockState);
    }

    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        level.blockEntityChanged(pos);
        if (!state.isAir()) level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    /** NeoForge: the client applies an update tag it was sent. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    public boolean isRemoved() { return remove; }

    public void setRemoved() {
        this.remove = true;
        invalidateCapabilities();
    }

    public void clearRemoved() { this.remove = false; }

    /** NeoForge: run once the block entity is in a loaded level. */
    public void onLoad() {}

    /** NeoForge: run when the chunk holding it is unloaded. */
    public void onChunkUnloaded() {}

    /** NeoForge: drops the capabilities cached for this position. */
    public void invalidateCapabilities() {
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean triggerEvent(int id, int type) { return false; }

    public boolean onlyOpCanSetNbt() { return false; }

    // ---- data components (item <-> block entity) ----

    protected void applyImplicitComponents(DataComponentInput input) {}

    /** Hands the placed item's components to the block entity (the item's own ones are read through the stack). */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(new DataComponentInput() {
            @Nullable
            @Override
            public <T> T get(DataComponentType<T> type) { return stack.get(type); }

            @Override
            public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return stack.getOrDefault(type, fallback); }
        });
        // Minecraft keeps the stack's patch entries that applyImplicitComponents did not read.
        // This stub clears components, so collectComponents returns only what
        // collectImplicitComponents adds.
        this.components = DataComponentMap.EMPTY;
    }

    public final void applyComponents(DataComponentMap prototype, DataComponentPatch patch) {
        DataComponentMap conParche = net.minecraft.core.component.PatchedDataComponentMap.fromPatch(prototype, patch);
        applyImplicitComponents(new DataComponentInput() {
            @Nullable
            @Override
            public <T> T get(DataComponentType<T> type) { return conParche.get(type); }

            @Override
            public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return conParche.getOrDefault(type, fallback); }
        });
        // Minecraft stores only the added patch entries that applyImplicitComponents did not read.
        // Here the whole prototype-plus-patch map is kept, so collectComponents also returns
        // prototype defaults and entries already consumed.
        this.components = conParche;
    }

    protected void collectImplicitComponents(DataComponentMap.Builder builder) {}

    @Deprecated
    public void removeComponentsFromTag(CompoundTag tag) {}

    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        b.addAll(components);
        collectImplicitComponents(b);
        return b.build();
    }

    public DataComponentMap components() { return components; }

    public void setComponents(DataComponentMap components) { this.components = components; }

    public interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        <T> T getOrDefault(DataComponentType<? extends T> type, T fallback);
    }
}
