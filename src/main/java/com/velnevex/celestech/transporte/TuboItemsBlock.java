package com.velnevex.celestech.transporte;

import com.velnevex.celestech.bloque.BloqueConducto;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.bloque.TuberiaBlock.Union;
import com.velnevex.celestech.energia.GestorRedes;
import com.velnevex.celestech.item.LlaveInglesaItem;
import com.velnevex.celestech.item.Multimetro;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Tubo de objetos: une sus caras con otros tubos y con los inventarios. Los viajes
 * los lleva su {@link RedTubos}. El tinte colorea el tubo, la llave cambia el modo
 * de una cara (o quita el clasificador del nudo), agachado con un objeto se fija el
 * filtro de la cara (con la mano vacía se quita) y la mano vacía abre el clasificador.
 */
public class TuboItemsBlock extends BloqueConducto {

	/** La unión de cada cara: las mismas propiedades que la tubería, que el clasificador lee. */
	public static final Map<Direction, EnumProperty<Union>> LADOS = TuberiaBlock.LADOS;

	private final int cantidad;
	private final int velocidad;

	public TuboItemsBlock(int cantidad, int velocidad, BlockBehaviour.Properties props) {
		super(props);
		this.cantidad = cantidad;
		this.velocidad = velocidad;
		BlockState s = stateDefinition.any();
		// Every face starts unconnected; unir sets the real unions.
		for (Direction d : Direction.values()) s = s.setValue(LADOS.get(d), Union.NADA);
		registerDefaultState(s);
	}

	/** Objetos que saca cada vez una cara que saca. */
	public int cantidad() {
		return cantidad;
	}

	/** Velocidad de los viajes, de 0 a 100. */
	public int velocidad() {
		return velocidad;
	}

	private static Union conexion(LevelAccessor level, BlockPos p, Direction d) {
		// A face removed on this tube never connects, whatever is next to it.
		if (level.getBlockEntity(p) instanceof TuboItemsBE be && be.modo(d) == CableBE.Modo.QUITADO) return Union.NADA;
		BlockPos v = p.relative(d);
		if (level.getBlockState(v).getBlock() instanceof TuboItemsBlock) {
			// Two tubes join only if neither side has its touching face removed.
			return level.getBlockEntity(v) instanceof TuboItemsBE vb && vb.modo(d.getOpposite()) == CableBE.Modo.QUITADO
					? Union.NADA : Union.TUBERIA;
		}
		// Capabilities can only be queried on a full Level; in any other accessor, machine faces
		// read as NADA. The query asks for the neighbour's face that looks back at this tube.
		if (level instanceof Level l && l.getCapability(Capabilities.ItemHandler.BLOCK, v, d.getOpposite()) != null) {
			return Union.MAQUINA;
		}
		return Union.NADA;
	}

	@Override
	protected BlockState unir(BlockState s, LevelAccessor level, BlockPos p) {
		for (Direction d : Direction.values()) s = s.setValue(LADOS.get(d), conexion(level, p, d));
		return s;
	}

	/** Rehace la red del tubo y las de los tubos de alrededor, como al cargarse. */
	@Override
	protected void rehacerRedes(Level level, BlockPos pos) {
		// This tube plus its six neighbours. Each old network is invalidated before the rebuild is
		// queued, so it is not used meanwhile.
		for (BlockPos p : new BlockPos[] {pos, pos.north(), pos.south(), pos.east(), pos.west(), pos.above(), pos.below()}) {
			if (!(level.getBlockEntity(p) instanceof TuboItemsBE be)) continue;
			if (be.red() != null) be.red().invalidar();
			GestorRedes.pendiente(level, p);
		}
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		LADOS.values().forEach(b::add);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new TuboItemsBE(pos, state);
	}

	/** Al romperse suelta lo que lleva en camino y su clasificador, y sale de su red. */
	@Override
	protected void alQuitar(BlockState s, Level level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof TuboItemsBE be)) return;
		// Items in transit are dropped before leaving the network, so they are not lost with the
		// tube.
		for (ItemStack pila : be.soltar()) Block.popResource(level, pos, pila);
		ClasificadorItem.soltar(level, pos, be);
		if (be.red() != null) GestorRedes.roto(level, pos, be.red());
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player jugador, BlockHitResult golpe) {
		if (jugador.isShiftKeyDown() && level.getBlockEntity(pos) instanceof TuboItemsBE be) {
			// Sneaking with an empty hand clears the filter of the clicked face, on the server
			// only.
			if (!level.isClientSide) be.setFiltro(TuberiaBlock.ladoPulsado(pos, golpe), null);
			return InteractionResult.sidedSuccess(level.isClientSide);
		}
		return ClasificadorItem.abrir(level, pos, jugador)
				? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack pila, BlockState s, Level level, BlockPos pos,
											  Player jugador, InteractionHand mano, BlockHitResult golpe) {
		if (!(level.getBlockEntity(pos) instanceof TuboItemsBE be))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		Direction d = TuberiaBlock.ladoPulsado(pos, golpe);
		// A wrench in multimeter mode does not count as a wrench here.
		if (pila.getItem() instanceof LlaveInglesaItem && !Multimetro.activo(pila)) {
			// The wrench first tries to remove the sorter; only if there is none does it cycle the
			// face's mode.
			if (ClasificadorItem.quitarConLlave(level, pos, jugador, golpe)) return ItemInteractionResult.SUCCESS;
			if (level.isClientSide) return ItemInteractionResult.SUCCESS;
			// Steps to the next mode in declaration order, wrapping from the last back to the
			// first.
			CableBE.Modo modo = CableBE.Modo.values()[(be.modo(d).ordinal() + 1) % CableBE.Modo.values().length];
			be.setModo(d, modo);
			// Runs after setModo so the connections see the new mode.
			modoCambiado(s, level, pos);
			jugador.displayClientMessage(Component.literal(d.getName() + ": " + modo.nombre()), true);
			return ItemInteractionResult.SUCCESS;
		}
		if (pila.getItem() instanceof DyeItem tinte) {
			// El mismo tinte otra vez le quita el color.
			if (!level.isClientSide) be.setColor(be.color() == tinte.getDyeColor() ? null : tinte.getDyeColor());
			return ItemInteractionResult.sidedSuccess(level.isClientSide);
		}
		// A sorter item is excluded so that sneaking with one does not set it as a filter.
		if (jugador.isShiftKeyDown() && !(pila.getItem() instanceof ClasificadorItem)) {
			if (!level.isClientSide) be.setFiltro(d, pila.getItem());
			return ItemInteractionResult.sidedSuccess(level.isClientSide);
		}
		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		boolean[] unido = new boolean[6];
		// Indexed by the 3D data value, as forma expects; any face other than NADA counts as
		// joined.
		for (Direction d : Direction.values()) unido[d.get3DDataValue()] = s.getValue(LADOS.get(d)) != Union.NADA;
		return TuberiaBlock.forma(4, unido);
	}
}
