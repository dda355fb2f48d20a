package com.velnevex.celestech.multibloque;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Pieza de un multibloque con un tier de carcasa. Los clics, la señal de
 * comparador y los cambios de vecinos se reenvían al controlador al que
 * pertenece.
 */
public class BloqueMiembro extends Block implements MiembroMultibloque {

    /** Con la pieza oculta no tapa luz ni caras vecinas y los pistones no la mueven. */
    public static final BooleanProperty OCULTO =
            BooleanProperty.create("oculto");

    /**
     * Casing tier reported through MiembroMultibloque and compared with the controller tier when
     * upgrading.
     */
    private final int tier;

    public BloqueMiembro(int tier, BlockBehaviour.Properties propiedades) {
        super(propiedades);
        this.tier = tier;
        // Pieces start visible; OCULTO is only switched on by code outside this class.
        registerDefaultState(stateDefinition.any().setValue(OCULTO, false));
    }

    @Override
    public int tierCarcasa() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OCULTO);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Oculta no tapa las caras vecinas. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OCULTO) ? Shapes.empty() : super.getOcclusionShape(state, level, pos);
    }

    /** Oculta deja pasar la luz del cielo. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OCULTO) || super.propagatesSkylightDown(state, level, pos);
    }

    /** Oculta no oscurece el sombreado de sus vecinos. */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OCULTO) ? 1.0F : super.getShadeBrightness(state, level, pos);
    }

    @Override
    @Nullable
    public PushReaction getPistonPushReaction(BlockState state) {
        // Oculta no se puede empujar; si no, vale el comportamiento por defecto.
        return state.getValue(OCULTO) ? PushReaction.BLOCK : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player jugador, InteractionHand mano, BlockHitResult golpe) {
        return ControladorBE.clicConItem(RegistroMultibloques.controladorDe(level, pos),
                level, stack, jugador, golpe);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player jugador, BlockHitResult golpe) {
        return ControladorBE.clicSinItem(RegistroMultibloques.controladorDe(level, pos),
                level, jugador, golpe);
    }

    /** La señal de comparador es la del controlador, limitada a 0–15. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
        // A missing controller gives 0; any value outside 0 to 15 from the controller is clamped,
        // e.g. 20 becomes 15.
        return c == null ? 0 : Mth.clamp(c.senalComparador(), 0, 15);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block vecino,
            BlockPos desde, boolean movido) {
        super.neighborChanged(state, level, pos, vecino, desde, movido);
        // The controller is only notified on the server.
        if (level.isClientSide) {
            return;
        }
        // Every neighbour change marks redstone for recheck, even when the changed neighbour does
        // not carry a signal.
        ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
        if (c != null) {
            c.marcarRedstone();
        }
    }
}
