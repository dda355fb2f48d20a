/*
 * Base block for a multiblock machine controller. It hands almost all behavior to the
 * ControladorBE it creates. The block state holds only the horizontal facing and the OCULTO flag.
 * Clicks, redstone changes, comparator output, ticking and teardown are forwarded to the entity
 * found at the position. A machine tier travels with the item: setPlacedBy reads the TIER_MAQUINA
 * component into the entity, and getDrops writes it back onto the dropped item.
 */
package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Bloque base del controlador de una máquina multibloque: orientación, clics,
 * tier guardado en el objeto, soltar el inventario, comparador y tics del BE.
 */
public class BloqueControlador<T extends ControladorBE> extends Block implements EntityBlock {

    /**
     * Held as a supplier and resolved in getTicker, so ticks are offered only for this
     * controller's own block entity type.
     */
    private final Supplier<BlockEntityType<T>> tipo;
    private final BlockEntityType.BlockEntitySupplier<T> fabrica;

    public BloqueControlador(BlockBehaviour.Properties props, Supplier<BlockEntityType<T>> tipo,
                             BlockEntityType.BlockEntitySupplier<T> fabrica) {
        super(props);
        this.tipo = tipo;
        this.fabrica = fabrica;
        // The default state faces north and is not hidden; placement then replaces the facing.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BloqueMiembro.OCULTO, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{BlockStateProperties.HORIZONTAL_FACING, BloqueMiembro.OCULTO});
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The controller faces the player: placing it while looking north gives a SOUTH facing.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
                ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    // No tapa la vista ni la luz del cielo.
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player jugador, InteractionHand mano, BlockHitResult golpe) {
        // When no ControladorBE is at pos, null is passed, and clicConItem decides how to handle
        // the missing entity.
        return ControladorBE.clicConItem(level.getBlockEntity(pos) instanceof ControladorBE c ? c : null,
                level, stack, jugador, golpe);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player jugador,
                                               BlockHitResult golpe) {
        return ControladorBE.clicSinItem(level.getBlockEntity(pos) instanceof ControladorBE c ? c : null,
                level, jugador, golpe);
    }

    // Al colocarla, la máquina toma el tier que traiga el objeto.
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity quien, ItemStack stack) {
        super.setPlacedBy(level, pos, state, quien, stack);
        // Runs only on the server. alColocar is called before the tier is applied, and an item
        // without the component skips aplicarTierDeItem entirely.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ControladorBE c) {
            c.alColocar(quien);
            Integer tier = stack.get(ModComponentes.TIER_MAQUINA.get());
            if (tier != null) c.aplicarTierDeItem(tier);
        }
    }

    // Y al romperla, el objeto soltado guarda el tier (desde 2, con tope 5).
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> botin = super.getDrops(state, params);
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof ControladorBE c) {
            int tier = c.tierParaItem();
            // Tiers below 2 leave the item unmarked, and higher tiers are capped: a tier-7 machine
            // drops an item carrying 5. Only stacks of this block's own item are tagged, so other
            // loot is left as it is.
            if (tier >= 2) for (ItemStack s : botin) {
                if (s.is(asItem())) s.set(ModComponentes.TIER_MAQUINA.get(), Math.min(5, tier));
            }
        }
        return botin;
    }

    // Deshacer el multibloque y soltar lo del inventario.
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState nuevo, boolean movidoPorPiston) {
        // Skips state changes that keep the same block, such as a facing or OCULTO update, so only
        // a real removal tears down the structure and drops items. deshacer runs before alRomper,
        // and both run before the inventory is dropped.
        if (!state.is(nuevo.getBlock()) && level.getBlockEntity(pos) instanceof ControladorBE c) {
            c.deshacer();
            c.alRomper();
            IItemHandler inv = c.inventarioParaSoltar();
            // Each slot's stack is dropped at the controller position; a null inventory drops
            // nothing.
            if (inv != null) for (int i = 0; i < inv.getSlots(); i++)
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), inv.getStackInSlot(i));
        }
        // Called last because the vanilla implementation can remove the block entity that the
        // steps above still read.
        super.onRemove(state, level, pos, nuevo, movidoPorPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    // La señal del comparador la da el BE, limitada a 0..15.
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Out-of-range values are clamped, so 20 becomes 15 and -3 becomes 0; no block entity
        // gives 0.
        return level.getBlockEntity(pos) instanceof ControladorBE c
                ? Mth.clamp(c.senalComparador(), 0, 15) : 0;
    }

    // Cada cambio de un vecino avisa al BE para que revise la redstone.
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block vecino, BlockPos desde, boolean movido) {
        super.neighborChanged(state, level, pos, vecino, desde, movido);
        // Only the server flags the redstone check, and which neighbor changed is not passed on.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ControladorBE c)
            c.marcarRedstone();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return fabrica.create(pos, state);
    }

    @Override
    public @Nullable <B extends BlockEntity> BlockEntityTicker<B> getTicker(Level level, BlockState state, BlockEntityType<B> tipoPedido) {
        // Any other block entity type gets no ticker, which keeps the casts below valid.
        if (tipoPedido != tipo.get()) return null;
        // The level side picks the tick method once per ticker request: tickCliente on the client,
        // tickEnServidor on the server.
        return level.isClientSide ? (l, p, s, be) -> ((ControladorBE) be).tickCliente()
                : (l, p, s, be) -> ((ControladorBE) be).tickEnServidor();
    }
}
