package com.velnevex.celestech.tanque;

import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Bloque de tanque: la FAMILIA define el modelo y el nivel fija la capacidad.
 * Orientable en horizontal; guarda el fluido en {@link TanqueBE}. Clic derecho
 * con un recipiente de fluido lo carga o descarga; agachado y sin item alterna
 * la EXPULSION; sin item abre su menu. El comparador lee la señal del tanque.
 */
public class TanqueBlock extends Block implements EntityBlock {

    /**
     * Horizontal facing only; the default state in the constructor is north, and placement sets
     * the opposite of the placer's view so the front faces the player.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final Familia familia;
    private final int nivel;

    public TanqueBlock(Familia familia, int nivel, BlockBehaviour.Properties propiedades) {
        super(propiedades);
        this.familia = familia;
        this.nivel = nivel;
        // The default state must carry FACING, which createBlockStateDefinition registers, or
        // setValue would throw.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public Familia familia() {
        return familia;
    }

    public int nivel() {
        return nivel;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext contexto) {
        // Opposite of the horizontal direction the player looks, so the block's front turns toward
        // whoever placed it.
        return defaultBlockState().setValue(FACING, contexto.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState estado, Rotation giro) {
        return estado.setValue(FACING, giro.rotate(estado.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState estado, Mirror espejo) {
        // Mirroring is expressed as the rotation the mirror implies for the current facing, so
        // rotate and mirror stay consistent.
        return estado.rotate(espejo.getRotation(estado.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TanqueBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> tipo) {
        // Ticks run only on the server, and only for the tank block entity type; any other type
        // gets no ticker, which also makes the cast below hold.
        if (level.isClientSide || tipo != ModBlockEntities.TANQUE.get()) {
            return null;
        }
        return (l, p, s, be) -> ((TanqueBE) be).tickServidor();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack pila, BlockState state, Level level, BlockPos pos,
                                              Player jugador, InteractionHand mano, BlockHitResult golpe) {
        // Uses the block entity's own fluid handler directly rather than the side capability, so
        // every face behaves the same.
        if (level.getBlockEntity(pos) instanceof TanqueBE be
                && FluidUtil.interactWithFluidHandler(jugador, mano, be.fluidos())) {
            // Llenar el item de fluido o vaciarlo (también con BUCKET). Si el
            // item no era de fluido, el tanque no toca nada y la mano sigue.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // When the held item holds no fluid, this falls through to useWithoutItem, which handles
        // the sneak toggle and the menu.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player jugador, BlockHitResult golpe) {
        // The client only reports success for the hand swing; the toggle and the menu happen on
        // the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof TanqueBE be) {
            if (jugador.isShiftKeyDown()) {
                // Agachado + clic deshabilita/habilita la EXPULSION. No abre su menu.
                boolean activa = be.alternarExpulsion();
                jugador.displayClientMessage(Component.translatable(activa
                        ? "tanque.celestech.expulsion.activa" : "tanque.celestech.expulsion.apagada")
                        .withStyle(ChatFormatting.AQUA), true);
            } else {
                // Sin un item en la mano el clic derecho ABRE su menu.
                if (jugador instanceof ServerPlayer sp) {
                    // The position is written into the buffer because the client-side TanqueMenu
                    // constructor reads it back with readBlockPos.
                    sp.openMenu(be, buf -> buf.writeBlockPos(pos));
                }
            }
        }
        // CONSUME is returned even when no tank entity is present, so the click never passes on.
        return InteractionResult.CONSUME;
    }

    @Override
    protected RenderShape getRenderShape(BlockState estado) {
        // Rendered by the block entity, not by a baked model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected void onRemove(BlockState estado, Level level, BlockPos pos, BlockState nuevo, boolean empujado) {
        // Skipped when the state changes to the same block (for example on rotation), so slot
        // items are dropped only when the block is really replaced.
        if (!estado.is(nuevo.getBlock()) && level.getBlockEntity(pos) instanceof TanqueBE be) {
            // Al romperlo suelta lo que tenga en sus ranuras; el fluido se pierde.
            for (int i = 0; i < be.ranuras().getSlots(); i++) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), be.ranuras().getStackInSlot(i));
            }
        }
        super.onRemove(estado, level, pos, nuevo, empujado);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    // El comparador lee la señal que calcula el tanque.
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Returns 0 when no tank entity is at the position.
        return level.getBlockEntity(pos) instanceof TanqueBE be ? be.senalComparador() : 0;
    }
}
