package com.velnevex.celestech.implantes;

import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Módulos de extracción implantados. El modo de extracción (NORMAL/SEDA/VETA/TÚNEL) se guarda
 * en los datos persistentes de cada jugador y se alterna entre los modos instalados.
 *
 * <p>VETA y TÚNEL amplían la rotura dentro del mismo evento de romper con su propio
 * {@code destroyBlock}; la bandera {@link #enCurso} evita que esas roturas vuelvan a
 * disparar la mecánica. La energía se cobra bloque a bloque ANTES de romperlo: sin energía
 * la ampliación se detiene.</p>
 */
@EventBusSubscriber(modid = "celestech")
public final class EventosExtraccion {

    /**
     * Default mode, value 0: also what getInt returns when the player has never stored a mode, so
     * a fresh player starts here.
     */
    public static final int NORMAL = 0;
    /** Selector de extracción: cada bloque cae como su propio ítem. */
    public static final int SEDA = 1;
    /** Arranca la veta y labra de una pasada el mismo material contiguo. */
    public static final int VETA = 2;
    /** Labra el túnel plano que define el módulo. */
    public static final int TUNEL = 3;

    /**
     * Key in the player's persistent data; changing it makes every stored mode read back as
     * NORMAL.
     */
    private static final String CLAVE_MODO = "celestech_modo_extraccion";

    /** Activa mientras se rompen los bloques extra, para no reentrar en {@link #romper}. */
    private static boolean enCurso;

    private EventosExtraccion() {
    }

    /** Los modos instalados, NORMAL primero y en orden de alternado. */
    public static List<Integer> modos(ServerPlayer p) {
        // The list order is the cycling order, and a mode's position here has nothing to do with
        // its numeric value.
        List<Integer> l = new ArrayList<>();
        l.add(NORMAL);
        if (UtilImplantes.tiene(p, FamiliaImplante.SELECTOR_EXTRACCION)) l.add(SEDA);
        if (UtilImplantes.tiene(p, FamiliaImplante.VETA)) l.add(VETA);
        if (UtilImplantes.tiene(p, FamiliaImplante.TUNEL)) l.add(TUNEL);
        return l;
    }

    /** Modo vigente; uno persistido que ya no tenga su módulo cae a NORMAL sin reescribir. */
    public static int modo(ServerPlayer p) {
        // A missing key reads as 0 (NORMAL); a stored mode whose module has been removed is
        // ignored here but stays written.
        int m = p.getPersistentData().getInt(CLAVE_MODO);
        return modos(p).contains(m) ? m : NORMAL;
    }

    /** Pasa al siguiente modo disponible, suena y anuncia el nuevo en la barra de acción. */
    public static void alternarModo(ServerPlayer p) {
        List<Integer> l = modos(p);
        // If the current mode is not in the list, indexOf gives -1; max keeps it at 0 so the next
        // mode is the one after NORMAL.
        int i = Math.max(0, l.indexOf(modo(p)));
        // With only NORMAL installed the size is 1 and the mode stays NORMAL; e.g. with 3 modes at
        // index 2, (2+1)%3 brings it back to NORMAL.
        int nuevo = l.get((i + 1) % l.size());
        p.getPersistentData().putInt(CLAVE_MODO, nuevo);
        Activos.sonar(p, ModSonidos.IMPLANTE_MODO, 0.7f);
        p.displayClientMessage(Component.translatable("mensaje.celestech.implante.modo." + nuevo), true);
    }

    @SubscribeEvent
    static void romper(BlockEvent.BreakEvent e) {
        // destroyBlock below fires this same event for every extra block; without this guard each
        // one would start its own vein or tunnel.
        if (enCurso) return;
        if (!(e.getPlayer() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel nivel)) return;
        // Creative mode breaks blocks without spending anything, so the extended break is not
        // applied there.
        if (UtilImplantes.sinImplantes(p) || p.isCreative()) return;
        int modo = modo(p);
        if (modo != VETA && modo != TUNEL) return;
        BlockPos origen = e.getPos();
        BlockState estado = e.getState();
        List<BlockPos> extra;
        double costePorBloque;
        if (modo == VETA) {
            Mejora m = UtilImplantes.activa(p, FamiliaImplante.VETA);
            if (m == null || !esVeta(estado)) return;
            extra = veta(nivel, origen, estado, (int) m.param("veta"));
            costePorBloque = 1.0;
        } else {
            Mejora m = UtilImplantes.activa(p, FamiliaImplante.TUNEL);
            if (m == null) return;
            // Depth is at least 1 so the tunnel has at least the plane of the origin block.
            extra = tunel(nivel, p, origen, (int) m.param("plano"), (int) Math.max(1, m.param("profundidad")));
            costePorBloque = 3.0;
        }
        // Records whether the player started with something in hand, so that an empty hand at the
        // start does not count as a broken tool.
        boolean herramienta = !p.getMainHandItem().isEmpty();
        // The flag is set only around the loop and cleared in finally, so an exception in
        // destroyBlock cannot leave the mechanic disabled.
        enCurso = true;
        try {
            for (BlockPos pos : extra) {
                // Si la herramienta que se llevaba al empezar se ha roto, se detiene.
                if (herramienta && p.getMainHandItem().isEmpty()) break;
                BlockState s = nivel.getBlockState(pos);
                // Negative hardness means unbreakable (e.g. bedrock); air or blocks already
                // removed by an earlier break are skipped at no cost.
                if (s.isAir() || s.getDestroySpeed(nivel, pos) < 0f) continue;
                // En modo túnel se saltan los bloques que exigen una herramienta que no se lleva.
                if (modo == TUNEL && s.requiresCorrectToolForDrops() && !p.hasCorrectToolForDrops(s)) continue;
                // Coste por bloque: factor del modo × dureza (mínimo 1) × 5; sin energía se detiene.
                if (!EnergiaCuerpo.gastar(p, costePorBloque * Math.max(1f, s.getDestroySpeed(nivel, pos)) * 5.0)) break;
                // Breaks through the player's game mode, so tool wear, drops and the events of
                // each block apply; the energy was already charged above.
                p.gameMode.destroyBlock(pos);
            }
        } finally {
            enCurso = false;
        }
    }

    /** Bloques que admite el modo VETA: menas y troncos. */
    static boolean esVeta(BlockState s) {
        // Both the NeoForge ore tag and the vanilla logs tag.
        return s.is(Tags.Blocks.ORES) || s.is(BlockTags.LOGS);
    }

    /** Familia del bloque: su id sin los prefijos {@code deepslate_}, {@code nether_} ni
     *  {@code stripped_}, de modo que las variantes cuentan como el mismo material. */
    private static String familia(BlockState s) {
        // Textual replace anywhere in the path: "deepslate_iron_ore" and "iron_ore" share a
        // family, and so do "stripped_oak_log" and "oak_log".
        return BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath()
                .replace("deepslate_", "").replace("nether_", "").replace("stripped_", "");
    }

    /** Hasta {@code max} bloques contiguos (26-vecindad, en anchura desde el origen) de la
     *  misma familia que el bloque picado; el origen no se incluye. */
    public static List<BlockPos> veta(ServerLevel nivel, BlockPos origen, BlockState estado, int max) {
        String clave = familia(estado);
        List<BlockPos> r = new ArrayList<>();
        Set<BlockPos> vistos = new HashSet<>();
        ArrayDeque<BlockPos> cola = new ArrayDeque<>();
        // The origin is marked as seen so it is never added to the result, because the original
        // event breaks it.
        vistos.add(origen);
        cola.add(origen);
        // The size check is repeated in every loop so the search stops exactly at max; with max <=
        // 0 the list comes back empty.
        while (!cola.isEmpty() && r.size() < max) {
            BlockPos c = cola.poll();
            for (int dx = -1; dx <= 1 && r.size() < max; dx++)
            for (int dy = -1; dy <= 1 && r.size() < max; dy++)
            for (int dz = -1; dz <= 1 && r.size() < max; dz++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                BlockPos v = c.offset(dx, dy, dz);
                // add returns false if it was already visited; this avoids reading the same
                // position twice among neighbouring cells.
                if (!vistos.add(v)) continue;
                BlockState s = nivel.getBlockState(v);
                // A neighbour from another family is not queued, so the search does not cross it
                // even if more of the same material lies beyond.
                if (s.isAir() || !esVeta(s) || !familia(s).equals(clave)) continue;
                r.add(v);
                cola.add(v);
            }
        }
        return r;
    }

    /** El plano que labra el módulo de Túnel: cuadrado de {@code lado} centrado en el bloque
     *  picado, perpendicular a la cara picada, que avanza {@code profundidad} bloques hacia
     *  dentro; el bloque de origen no se incluye. */
    public static List<BlockPos> tunel(ServerLevel nivel, ServerPlayer p, BlockPos origen, int lado, int profundidad) {
        Direction cara = caraPicada(p, origen);
        Direction.Axis eje = cara.getAxis();
        Direction dentro = cara.getOpposite();
        // Half the side, rounded down: side 3 gives r=1 (3×3); an even side 4 gives r=2 (5×5);
        // side 0 or negative is treated as 1 (just the line).
        int r = Math.max(1, lado) / 2;
        List<BlockPos> l = new ArrayList<>();
        for (int d = 0; d < profundidad; d++)
        for (int a = -r; a <= r; a++)
        for (int b = -r; b <= r; b++) {
            // Only the origin is skipped, at depth 0; at later depths the centre of the plane is
            // included.
            if (a == 0 && b == 0 && d == 0) continue;
            BlockPos pos = switch (eje) {
                // d advances along the face axis towards the inside of the block; a and b sweep
                // the other two axes.
                case X -> origen.offset(dentro.getStepX() * d, a, b);
                case Y -> origen.offset(a, dentro.getStepY() * d, b);
                default -> origen.offset(a, b, dentro.getStepZ() * d);
            };
            l.add(pos);
        }
        return l;
    }

    /** Cara del bloque picado según el raycast; si no da en el origen, la opuesta a la
     *  dirección más cercana a la mirada. */
    private static Direction caraPicada(ServerPlayer p, BlockPos origen) {
        // Range plus 1 so the ray still reaches the origin block at the edge of the interaction
        // range; the last argument excludes fluids.
        HitResult hit = p.pick(p.blockInteractionRange() + 1, 1f, false);
        if (hit instanceof BlockHitResult b && b.getBlockPos().equals(origen)) return b.getDirection();
        Vec3 mira = p.getLookAngle();
        // Fallback when the ray hits another block: the direction the player looks at is taken,
        // reversed to turn it into the face facing them.
        return Direction.getNearest(mira.x, mira.y, mira.z).getOpposite();
    }

    /** En modo SEDA el bloque cae como su propio ítem; en otro modo, la fortuna implantada se
     *  suma a la de la herramienta y el botín se recalcula. Ambos cobran energía antes. */
    @SubscribeEvent
    static void botin(BlockDropsEvent e) {
        if (!(e.getBreaker() instanceof ServerPlayer p) || UtilImplantes.sinImplantes(p)) return;
        BlockState estado = e.getState();
        ServerLevel nivel = e.getLevel();
        BlockPos pos = e.getPos();
        int modo = modo(p);
        // Requires an existing drop so that blocks that drop nothing do not charge energy or give
        // themselves as an item.
        if (modo == SEDA && UtilImplantes.tiene(p, FamiliaImplante.SELECTOR_EXTRACCION) && !e.getDrops().isEmpty()) {
            // Blocks with no item form give an empty stack; in that case the normal drop stays and
            // nothing is charged.
            ItemStack propio = new ItemStack(estado.getBlock().asItem());
            if (!propio.isEmpty()
                    && EnergiaCuerpo.gastar(p, 5f * Math.max(1f, estado.getDestroySpeed(nivel, pos)) * 1.5)) {
                e.getDrops().clear();
                e.getDrops().add(new ItemEntity(nivel, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, propio));
            }
            // In SEDA mode it never falls through to fortune, even if the silk-touch charge
            // failed.
            return;
        }
        double fortuna = UtilImplantes.param(p, "fortuna");
        // The use cost is charged once per block broken, not per item.
        if (fortuna > 0 && !e.getDrops().isEmpty() && EnergiaCuerpo.gastar(p, UtilImplantes.param(p, "_uso"))) {
            // Copy so that the fortune added only changes the drop calculation and not the
            // player's real tool.
            ItemStack herramienta = e.getTool().copy();
            HolderLookup.RegistryLookup<Enchantment> encantamientos = nivel.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT);
            Holder.Reference<Enchantment> fortunaHolder = encantamientos.getOrThrow(Enchantments.FORTUNE);
            int actual = EnchantmentHelper.getItemEnchantmentLevel(fortunaHolder, herramienta);
            // Fortune from the data is truncated to an integer: 1.7 adds 1 to the tool's level.
            int nuevo = actual + (int) fortuna;
            EnchantmentHelper.updateEnchantments(herramienta, mut -> mut.set(fortunaHolder, nuevo));
            // The drop is recalculated from scratch with the modified tool; whatever other
            // listeners had put into the list is replaced.
            List<ItemStack> botin = Block.getDrops(estado, nivel, pos, e.getBlockEntity(), p, herramienta);
            e.getDrops().clear();
            for (ItemStack s : botin) {
                e.getDrops().add(new ItemEntity(nivel, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s));
            }
        }
    }
}
