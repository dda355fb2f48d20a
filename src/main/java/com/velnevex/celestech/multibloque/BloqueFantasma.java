package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.bloque.CableBlock;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.registro.ModBloques;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloque invisible que ocupa huecos de un multibloque. No se ve ni se rompe;
 * su forma la da el registro de fantasmas y los clics se reenvían al
 * controlador al que pertenece.
 */
public class BloqueFantasma extends Block {

    /** Radio en bloques cuyos chunks deben estar cargados para retirar un fantasma huérfano. */
    private static final int RADIO_HUERFANO = 32;

    public BloqueFantasma(BlockBehaviour.Properties propiedades) {
        super(propiedades);
    }

    /**
     * The shape comes from the ghost registry, so it is only known with a full Level; any other
     * BlockGetter, or an unregistered position, gives an empty shape.
     */
    private static VoxelShape forma(BlockGetter nivel, BlockPos pos) {
        if (nivel instanceof Level l) {
            RegistroMultibloques.Fantasma f = RegistroMultibloques.fantasmaDe(l, pos);
            return f == null ? Shapes.empty() : f.forma();
        }
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext contexto) {
        return forma(level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext contexto) {
        return forma(level, pos);
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext contexto) {
        return forma(level, pos);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Always empty, so neighbouring faces are still drawn even where the registered shape is
        // solid.
        return Shapes.empty();
    }

    /** Deja pasar la luz del cielo. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType tipo) {
        // Mobs never plan a path through a ghost, whatever shape it has.
        return false;
    }

    /** ¿Es este estado un bloque fantasma? */
    public static boolean esFantasma(BlockState estado) {
        // Compares against the registered block, so it is only valid once registration has
        // finished.
        return estado.is(ModBloques.FANTASMA.get());
    }

    /** ¿Es un conducto (tubería o cable)? Solo estos pueden sustituir al fantasma. */
    public static boolean esConducto(BlockState estado) {
        return estado.getBlock() instanceof TuberiaBlock
                || estado.getBlock() instanceof CableBlock;
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext contexto) {
        // Al apuntar directamente al fantasma no se sustituye; colocando desde
        // un bloque vecino, solo lo sustituye un conducto.
        if (contexto.replacingClickedOnBlock()) {
            return false;
        }
        // Only a block item whose default state is a pipe or cable replaces the ghost; any other
        // item, including an empty hand, leaves it in place.
        return contexto.getItemInHand().getItem() instanceof BlockItem item
                && esConducto(item.getBlock().defaultBlockState());
    }

    /** Al elegir el bloque se da el del controlador. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        if (level instanceof Level l) {
            RegistroMultibloques.Fantasma f = RegistroMultibloques.fantasmaDe(l, pos);
            // The controller position is checked for loading first so that picking the block never
            // forces a chunk load.
            if (f != null && l.isLoaded(f.controlador())) {
                return new ItemStack(l.getBlockState(f.controlador()).getBlock());
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player jugador, InteractionHand mano, BlockHitResult golpe) {
        // The controller may be null when the ghost is orphaned; the null case is left to
        // ControladorBE.
        return ControladorBE.clicConItem(
                RegistroMultibloques.controladorDeFantasma(level, pos), level, stack, jugador, golpe);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player jugador, BlockHitResult golpe) {
        return ControladorBE.clicSinItem(
                RegistroMultibloques.controladorDeFantasma(level, pos), level, jugador, golpe);
    }

    /** Retira los fantasmas que ya no pertenecen a ningún multibloque. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A registered ghost is never removed here, whether or not its controller is loaded.
        if (RegistroMultibloques.fantasmaDe(level, pos) != null) {
            return;
        }
        // Solo con los chunks cercanos cargados: si no, su controlador podría
        // no haberse cargado todavía.
        if (chunksCercanosCargados(level, pos)) {
            // Drops are suppressed and neighbours are not updated, so clearing an orphan gives no
            // items and triggers no redstone or shape updates around it.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    /** ¿Están cargados todos los chunks a RADIO_HUERFANO bloques alrededor? */
    private static boolean chunksCercanosCargados(Level level, BlockPos pos) {
        // Subtracting before shifting keeps negative coordinates right: x=-5 gives (-37)>>4 = -3
        // and (27)>>4 = 1, so chunks -3 to 1 are checked, five per axis.
        int x0 = pos.getX() - RADIO_HUERFANO >> 4;
        int x1 = pos.getX() + RADIO_HUERFANO >> 4;
        int z0 = pos.getZ() - RADIO_HUERFANO >> 4;
        int z1 = pos.getZ() + RADIO_HUERFANO >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static BlockBehaviour.Properties propiedades() {
        // Strength -1 makes it unbreakable by hand and the huge resistance survives explosions;
        // dynamicShape is required because the shape changes with the registry, not the block
        // state.
        return BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .noOcclusion()
                .dynamicShape()
                .forceSolidOn()
                // Los ticks aleatorios limpian los fantasmas huérfanos.
                .randomTicks()
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((s, l, p, e) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .lightLevel(s -> 0);
    }
}
