/*
 * Registers an operator-only command tree under "celestech" and carries it out: "dismantle" finds
 * the closest formed machine around the player and starts its animated teardown, while "build"
 * turns a typed name into an internal id and places a working machine in front of the player.
 * Building takes one of three paths in this order: processing machines (a controller plus one part
 * block), rocket annexes (platform or shipyard), and blueprint multiblocks. For annexes and
 * blueprint multiblocks, the controller is placed facing the player, the shape is built from the
 * tier's structure block, the structure is checked, and then the machine is stocked with cells,
 * items, fluids or energy. The public placement and stocking methods can also be called
 * separately, and nombre maps ids back to command names.
 */
package com.velnevex.celestech.comando;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /celestech build <maquina> [tier]}: monta una máquina multibloque ya
 * formada y cargada delante del jugador. {@code /celestech dismantle} desmonta
 * la máquina formada más cercana.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoConstruir {

    /**
     * Holds only static members and is never instantiated.
     */
    private ComandoConstruir() {}

    /** Nombre que se escribe en el comando → id interno de la máquina. */
    private static final Map<String, String> NOMBRES = new LinkedHashMap<>();
    static {
        // The map is a LinkedHashMap, so tab suggestions and the reverse lookup in nombre both
        // follow the order of this table.
        for (String[] p : new String[][]{
                {"solar_panel", "panel_solar"}, {"forge", "forja"}, {"radar", "radar"},
                {"cannon", "canon"}, {"dwarf_reactor", "reactor_enanas"},
                {"giant_crucible", "crisol_gigantes"},
                {"neutron_stabilizer", "estabilizador_neutrones"},
                {"penrose_engine", "motor_penrose"},
                {"energy_bank", "banco"}, {"energy_bank_4", "banco_4"},
                {"energy_bank_5", "banco_5"}, {"energy_bank_6", "banco_6"},
                {"fabricator", "fabricador"}, {"foundry", "fundicion"},
                {"hangar", "hangar"}, {"condenser", "condensador"},
                {"supernova_chamber", "camara_supernova"}, {"collapser", "colapsador"},
                {"collector", "colector"}, {"compactor", "compactador"},
                {"injector", "inyector"}, {"surgery_chair", "silla_cirugia"},
                {"launch_platform", "plataforma"}, {"rocket_shipyard", "astillero"},
                {"arc_furnace", "horno_arco"}, {"crusher", "triturador"},
                {"compressor", "compresor"}, {"electrolyzer", "electrolizador"}}) {
            // The first element is the command name and the second is the internal id; a repeated
            // command name would overwrite the earlier pair.
            NOMBRES.put(p[0], p[1]);
        }
    }

    /** Nombre del comando a partir del id interno de la máquina. */
    public static String nombre(String idInterno) {
        // Los ids largos de los anexos de cohete equivalen a los cortos.
        if (idInterno.equals("plataforma_lanzamiento")) idInterno = "plataforma";
        // After this normalization the long annex ids resolve like the short ones, so
        // "plataforma_lanzamiento" comes back as "launch_platform".
        if (idInterno.equals("astillero_cohetes")) idInterno = "astillero";
        // Linear reverse scan that returns the first command name whose id matches; for example,
        // "forja" yields "forge".
        for (Map.Entry<String, String> e : NOMBRES.entrySet()) {
            if (e.getValue().equals(idInterno)) return e.getKey();
        }
        // Ids not in the table come back unchanged, so "xyz" returns "xyz".
        return idInterno;
    }

    /**
     * The class-level EventBusSubscriber annotation lets NeoForge call this when commands are
     * registered.
     */
    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // Permission level 2 gates the whole tree. When the tier is omitted, construir receives
        // -1, meaning "use the default". Brigadier limits an explicit tier to 1..5, so tier - 1
        // indexes ESTRUCTURAS from 0 to 4. Suggestions offer only the table keys, but any single
        // word is accepted and validated in construir.
        d.register(Commands.literal("celestech")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("dismantle").executes(ComandoConstruir::desmontar))
                .then(Commands.literal("build")
                        .then(Commands.argument("machine", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(NOMBRES.keySet(), b))
                                .executes(c -> construir(c, -1))
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                                        .executes(c -> construir(c, IntegerArgumentType.getInteger(c, "tier")))))));
    }

    /** Desmonta, con animación, la máquina formada más cercana al jugador. */
    private static int desmontar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // getPlayerOrException throws when the source is not a player, so running this from the
        // console fails with a command error.
        ServerPlayer jugador = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        BlockPos o = jugador.blockPosition();
        ControladorBE mejor = null;
        double mejorDist = Double.MAX_VALUE;
        // Solo cuentan las formadas, con plano y que no estén en construcción.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-16, -8, -16), o.offset(16, 8, 16))) {
            if (level.getBlockEntity(p) instanceof ControladorBE m && m.isFormado()
                    && !m.enConstruccion() && m.planoDeMaquina() != null
                    && p.distSqr(o) < mejorDist) {
                mejor = m;
                mejorDist = p.distSqr(o);
            }
        }
        if (mejor == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.construir.sin_maquina"));
            return 0;
        }
        mejor.desmontarAnimado();
        // Copied into a local that is never reassigned, because the message lambda cannot capture
        // the reassigned variable mejor.
        ControladorBE desmontada = mejor;
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.construir.desmontando",
                desmontada.getBlockPos().toShortString()), false);
        // Brigadier treats the return value as a result count: 1 here, 0 on the failure path.
        return 1;
    }

    private static int construir(CommandContext<CommandSourceStack> c, int tierPedido)
            throws CommandSyntaxException {
        String nombre = StringArgumentType.getString(c, "machine");
        String id = NOMBRES.get(nombre);
        if (id == null) {
            c.getSource().sendFailure(Component.translatable(
                    "comando.celestech.construir.desconocida", nombre));
            return 0;
        }
        // Processing types are checked first, so an id matching a TipoProcesado never reaches the
        // annex or blueprint lookups, and the tier argument is ignored for them.
        for (TipoProcesado t : TipoProcesado.values()) {
            if (t.id().equals(id)) return construirProcesado(c, t);
        }
        // Los anexos de cohete se montan aparte.
        if (id.equals("plataforma") || id.equals("astillero")) {
            // An omitted tier (-1) becomes 1 for annexes.
            return construirAnexo(c, id.equals("plataforma"),
                    tierPedido > 0 ? tierPedido : 1);
        }
        // Unknown blueprints are reported using the internal id rather than the typed name.
        Plano m = Plano.porId(id);
        if (m == null) {
            c.getSource().sendFailure(Component.translatable(
                    "comando.celestech.construir.desconocida", id));
            return 0;
        }
        ServerPlayer jugador = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        // An omitted tier falls back to the blueprint's own tier.
        int tier = tierPedido > 0 ? tierPedido : m.tier();

        // Example: a player facing north gets the controller placed to the north, with its front
        // turned south toward them. If the shape's reach toward the front is 2, the controller
        // ends up 5 blocks away.
        Direction mira = jugador.getDirection();                   // a dónde mira
        Direction frente = mira.getOpposite();                     // y la cara que da hacia él
        // El controlador se aleja lo que la forma se extiende hacia el jugador,
        // más tres bloques.
        BlockPos controlador = jugador.blockPosition()
                .relative(mira, m.forma().alcance(frente, frente) + 3);

        // cargar runs only when montar found a ControladorBE at the placed position. The success
        // message is sent either way.
        ControladorBE montada = montar(level, controlador, frente, m, tier);
        if (montada != null) cargar(montada, level, m, tier, jugador);

        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.construir.hecho", m.nombre(), tier), true);
        return 1;
    }

    /**
     * Monta la máquina con su forma, sin cargarla. El controlador queda en
     * {@code controlador} mirando hacia {@code frente}; si allí había otra
     * máquina, se deshace antes.
     */
    @Nullable
    public static ControladorBE montar(ServerLevel level, BlockPos controlador, Direction frente,
            Plano m, int tier) {
        // Any controller already standing at the spot is undone before its block is overwritten.
        if (level.getBlockEntity(controlador) instanceof ControladorBE vieja) vieja.deshacer();
        BlockState estado = m.controlador().defaultBlockState();
        // Controllers without a horizontal facing keep their default state.
        if (estado.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            estado = estado.setValue(BlockStateProperties.HORIZONTAL_FACING, frente);
        }
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(controlador, estado, 3);
        // The structure block comes from ESTRUCTURAS at index tier - 1, so tier 1 uses the first
        // entry. The tier must be at least 1 for this index to exist.
        m.forma().construir(level, controlador, frente,
                ModBloques.ESTRUCTURAS.get(tier - 1).get().defaultBlockState());
        // The structure check runs only after the whole shape is in place, so it sees the complete
        // multiblock.
        if (level.getBlockEntity(controlador) instanceof ControladorBE be) {
            be.comprobarEstructura();
            return be;
        }
        return null;
    }

    /**
     * Llena {@code be} con lo que necesita para funcionar según su tipo: celdas,
     * materiales, energía u objetivo.
     */
    public static void cargar(ControladorBE be, ServerLevel level, Plano m, int tier,
            @Nullable ServerPlayer jugador) {
            // These are independent checks rather than an else-if chain, so a block entity
            // matching several types is stocked by each matching loader, and one matching none is
            // left empty. Only the hangar uses jugador, which may be null.
            if (be instanceof GeneradorBE g) cargarGenerador(g, m.familia(), tier);
            if (be instanceof ForjaBE f) cargarForja(f, tier);
            if (be instanceof CamaraSupernovaBE cs) cargarCamara(cs, tier);
            if (be instanceof ColapsadorBE co) cargarColapsador(co);
            if (be instanceof FundicionBE f) cargarFundicion(f, tier);
            if (be instanceof FabricadorBE fb) cargarFabricador(fb);
            if (be instanceof BancoBE bb) cargarBanco(bb);
            if (be instanceof HangarBE hb) cargarHangar(hb, jugador);
            if (be instanceof CondensadorBE cn) cargarCondensador(cn, level);
            if (be instanceof CanonBE cb) cargarCanon(cb, level);
    }

    /**
     * Monta la plataforma de lanzamiento o el astillero delante del jugador. La
     * plataforma sale con energía, cuatro partes de cohete e hidrógeno y oxígeno
     * líquidos; el astillero, solo con energía.
     */
    private static int construirAnexo(CommandContext<CommandSourceStack> c, boolean plataforma,
            int tier) throws CommandSyntaxException {
        ServerPlayer jugador = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        Direction mira = jugador.getDirection();
        Direction frente = mira.getOpposite();
        // Both annexes share one flow and differ only in their shape and controller block.
        var forma = plataforma ? PlataformaBE.forma() : AstilleroBE.forma();
        var controlador = plataforma ? ModBloques.PLATAFORMA.get() : ModBloques.ASTILLERO_COHETES.get();
        // Misma distancia que las máquinas.
        BlockPos pos = jugador.blockPosition().relative(mira, forma.alcance(frente, frente) + 3);
        // As in montar, an existing controller at the target is undone before replacement.
        if (level.getBlockEntity(pos) instanceof ControladorBE vieja) vieja.deshacer();
        // Unlike montar, the facing is set without checking for the property, so both annex blocks
        // must have HORIZONTAL_FACING or setValue throws.
        BlockState estado = controlador.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, frente);
        level.setBlock(pos, estado, 3);
        // The tier defaults to 1 in construir, so this uses index 0 unless a tier was given.
        forma.construir(level, pos, frente,
                ModBloques.ESTRUCTURAS.get(tier - 1).get().defaultBlockState());
        if (level.getBlockEntity(pos) instanceof ControladorBE be) {
            be.comprobarEstructura();
            if (be instanceof PlataformaBE p) {
                // receiveEnergy returns the amount accepted. Repeating until it accepts nothing
                // fills the store even when a single call is capped.
                while (p.almacen().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
                    // hasta que no admita más
                }
                p.fijarModulosParaPruebas(0);
                // Four mining parts, built with indices 0 through 3.
                for (int i = 0; i < 4; i++) p.almacenarParte(ParteCoheteItem.minero(i));
                // NeoForge fluid amounts are in millibuckets, so this is 192 buckets of hydrogen
                // against 64 of oxygen, a 3:1 ratio. fill accepts only what the tank can hold.
                p.hidrogeno().fill(new FluidStack(ModFluidos.HIDROGENO_LIQUIDO.fuente().get(),
                        192000),
                        IFluidHandler.FluidAction.EXECUTE);
                p.oxigeno().fill(new FluidStack(ModFluidos.OXIGENO_LIQUIDO.fuente().get(),
                        64000),
                        IFluidHandler.FluidAction.EXECUTE);
            } else if (be instanceof AstilleroBE a) {
                while (a.almacen().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
                    // hasta que no admita más
                }
            }
        }
        // The message shows the controller block's name and the tier actually used.
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.construir.hecho", controlador.getName(), tier), true);
        return 1;
    }

    /**
     * The two combat drones go into drone slots 0 and 1, and energy is filled with the same loop
     * used by the other loaders.
     */
    private static void cargarHangar(HangarBE h, @Nullable ServerPlayer jugador) {
        // Bahías, antena, dos drones de combate y la energía llena.
        h.ponerBahias(15);
        h.ponerAntena(3);
        h.guardarDron(0, new ItemStack(ModItems.DRON_COMBATE.get()));
        h.guardarDron(1, new ItemStack(ModItems.DRON_COMBATE.get()));
        while (h.almacen().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
            // hasta que no admita más
        }
        // alColocar is called only when a player is supplied, since cargar allows null.
        if (jugador != null) h.alColocar(jugador);
    }

    /**
     * Math.min guards banks with fewer than two slots; a bank with zero slots gets no cells.
     */
    private static void cargarBanco(BancoBE b) {
        // Un par de celdas y media carga para que tenga algo que mover.
        for (int s = 0; s < Math.min(2, b.huecos()); s++) {
            b.celdas().setStackInSlot(s, new ItemStack(ModItems.CELDA_BATERIA_1.get()));
        }
        // A single offer of half the capacity, for example 500,000 for a 1,000,000 store. The
        // amount actually stored may be lower if intake per call is limited.
        b.almacen().receiveEnergy(b.almacen().getMaxEnergyStored() / 2, false);
    }

    /**
     * Slots 0 through 3 receive redstone, copper, steel plates and nickel plates, in that order.
     */
    private static void cargarFabricador(FabricadorBE f) {
        // Energía llena y materiales con los que fabricar.
        while (f.energia().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
            // hasta que no admita más
        }
        var inv = f.inventario();
        inv.setStackInSlot(0, new ItemStack(Items.REDSTONE, 32));
        inv.setStackInSlot(1, new ItemStack(Items.COPPER_INGOT, 32));
        inv.setStackInSlot(2, new ItemStack(ModItems.PLACA_ACERO.get(), 16));
        inv.setStackInSlot(3, new ItemStack(ModItems.PLACA_NIQUEL.get(), 8));
    }

    /**
     * Processing machines are always placed 3 blocks ahead. Their footprint is just the controller
     * plus one part, so no shape reach is computed.
     */
    private static int construirProcesado(CommandContext<CommandSourceStack> c, TipoProcesado tipo)
            throws CommandSyntaxException {
        ServerPlayer jugador = c.getSource().getPlayerOrException();
        Direction mira = jugador.getDirection();
        // A tres bloques, mirando hacia el jugador.
        BlockState estado = ModBloques.PROCESADO.get(tipo).get().defaultBlockState();
        montarProcesado(c.getSource().getLevel(), jugador.blockPosition().relative(mira, 3),
                mira.getOpposite(), tipo);
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.construir.hecho", estado.getBlock().getName(), 1), true);
        return 1;
    }

    /**
     * Monta una máquina de procesado con su parte, la llena de energía y le pone
     * material según el tipo. Si allí había otra máquina, se deshace antes.
     */
    public static void montarProcesado(ServerLevel level, BlockPos controlador, Direction frente,
            TipoProcesado tipo) {
        // Any previous controller at the target is undone before the new block is placed.
        if (level.getBlockEntity(controlador) instanceof ControladorBE vieja) vieja.deshacer();
        var b = ModBloques.PROCESADO.get(tipo).get();
        level.setBlock(controlador,
                b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, frente),
                3);
        // posParte works out where the single part block goes from the controller position and
        // facing. It is placed before the structure check below.
        level.setBlock(b.posParte(controlador, frente),
                ModBloques.PARTE_MAQUINA.get().defaultBlockState(),
                3);
        if (level.getBlockEntity(controlador) instanceof ProcesadoBE p) {
            p.comprobarEstructura();
            // Energy is filled before materials, using the same loop that repeats until the store
            // refuses more.
            while (p.energia().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
                // hasta que no admita más
            }
            var inv = p.inventario();
            // Each type gets its own input: slots 0 and 1 for the arc furnace, slot 0 for the
            // crusher and compressor, and 8 buckets of water for the electrolyzer. Any other type
            // gets energy only.
            switch (tipo) {
                case HORNO_ARCO -> {
                    inv.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 32));
                    inv.setStackInSlot(1, new ItemStack(Items.COAL, 32));
                }
                case TRITURADOR -> inv.setStackInSlot(0, new ItemStack(Items.RAW_IRON, 32));
                case COMPRESOR -> inv.setStackInSlot(0, new ItemStack(ModItems.LINGOTE_ACERO.get(), 32));
                case ELECTROLIZADOR -> p.agua().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE);
                default -> {
                }
            }
        }
    }

    /**
     * Energy is filled first, then the target tablet is chosen.
     */
    private static void cargarCanon(CanonBE c, ServerLevel level) {
        while (c.energia().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
            // hasta que no admita más
        }
        // Tableta con la estrella de tier permitido que está más alta ahora en el cielo.
        float hora = level.getTimeOfDay(1);
        EstrellaCielo mejor = null;
        // Starting at -90 means any star with an altitude above that can win the comparison.
        float alturaMejor = -90;
        for (EstrellaCielo e : Firmamento.de(level.getServer()).estrellas()) {
            float alt = Cielo.altura(Cielo.direccion(hora, e));
            // Only stars whose type tier does not exceed the cannon's tier qualify. On equal
            // altitudes the first one wins.
            if (e.tipo().tier() <= c.getTier() && alt > alturaMejor) {
                mejor = e;
                alturaMejor = alt;
            }
        }
        // When no star qualifies, slot 0 is left untouched.
        if (mejor == null) return;
        ItemStack tableta = new ItemStack(ModItems.TABLETA_ESTELAR.get());
        // The tablet records the chosen star together with the current game time.
        tableta.set(ModComponentes.ESTRELLA.get(), DatosEstrella.de(mejor, level.getGameTime()));
        c.inventario().setStackInSlot(0, tableta);
    }

    /**
     * Fills energy, then aims at whichever nebula ObjetoProfundo reports as highest at the current
     * sky angle.
     */
    private static void cargarCondensador(CondensadorBE c, ServerLevel level) {
        while (c.energia().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
            // hasta que no admita más
        }
        // Apunta a la nebulosa más alta en este momento.
        c.fijarObjetivo(ObjetoProfundo.nebulosaMasAlta(level.getTimeOfDay(1)));
    }

    private static void cargarCamara(CamaraSupernovaBE c, int tier) {
        // Supergigante roja desde el tier 4, estrella azul por debajo, con la celda
        // que la cámara pide para ese astro.
        TipoAstro a = tier >= 4 ? TipoAstro.SUPERGIGANTE_ROJA : TipoAstro.ESTRELLA_AZUL;
        // Cells are indexed by astro tier minus one, so an astro of tier 3 uses CELDAS entry 2.
        ItemStack estrella = new ItemStack(ModItems.CELDAS.get(a.tier() - 1).get());
        estrella.set(ModComponentes.ASTRO.get(), a);
        c.inventario().setStackInSlot(0, estrella);
        // Slot 1 takes the cell tier the chamber requires for that astro, as reported by
        // CamaraSupernovaBE.
        c.inventario().setStackInSlot(1,
                new ItemStack(ModItems.CELDAS.get(CamaraSupernovaBE.tierCeldaNecesario(a) - 1).get()));
        // Offers at most 20 × 50,000 = 1,000,000 energy in fixed chunks, and each call stores only
        // what fits.
        for (int i = 0; i < 20; i++) c.energia().receiveEnergy(50_000, false);
    }

    private static void cargarColapsador(ColapsadorBE c) {
        // Un púlsar, materia oscura y una celda de tier 5.
        ItemStack pulsar = new ItemStack(ModItems.CELDAS.get(TipoAstro.PULSAR.tier() - 1).get());
        pulsar.set(ModComponentes.ASTRO.get(), TipoAstro.PULSAR);
        c.inventario().setStackInSlot(0, pulsar);
        c.inventario().setStackInSlot(4, new ItemStack(ModItems.MATERIA_OSCURA.get(), 16));
        // CELDAS index 4 is the tier-5 cell. Materials go in slots 0, 4 and 5, leaving the slots
        // in between empty.
        c.inventario().setStackInSlot(5, new ItemStack(ModItems.CELDAS.get(4).get()));
        // Offers at most 12 × 40,000 = 480,000 energy.
        for (int i = 0; i < 12; i++) c.energia().receiveEnergy(40_000, false);
    }

    private static void cargarForja(ForjaBE f, int tier) {
        // Núcleo de nebulosa con el último astro cuyo tier no pase del de la
        // máquina ni de 4, y su celda.
        TipoAstro elegido = null;
        // Keeps the last astro in enum order whose tier is at most min(tier, 4). For example, a
        // tier-6 machine is capped at 4.
        for (TipoAstro a : TipoAstro.values()) if (a.tier() <= Math.min(tier, 4)) elegido = a;
        // If no astro is low enough, nothing is loaded, not even energy.
        if (elegido == null) return;
        ItemStack nucleo = new ItemStack(ModItems.NUCLEO_NEBULOSA.get());
        nucleo.set(ModComponentes.ASTRO.get(), elegido);
        f.inventario().setStackInSlot(0, nucleo);
        f.inventario().setStackInSlot(1,
                new ItemStack(ModItems.CELDAS.get(elegido.tier() - 1).get()));
        while (f.energia().receiveEnergy(Integer.MAX_VALUE, false) > 0) {
            // hasta que no admita más
        }
    }

    /**
     * Pone una celda según el tier y material en cada crisol usable, y lo
     * reparte. Los crisoles que no caben en la lista se quedan vacíos.
     */
    public static void cargarFundicion(FundicionBE f, int tier) {
        // The result maps tier ≤1 to ENANA_ROJA through the override below, 2 to ENANA_AMARILLA, 3
        // to ESTRELLA_AZUL, and 4 or higher to HIPERGIGANTE.
        TipoAstro astro = tier <= 2 ? TipoAstro.ENANA_AMARILLA
                : tier == 3 ? TipoAstro.ESTRELLA_AZUL : TipoAstro.HIPERGIGANTE;
        if (tier < 2) astro = TipoAstro.ENANA_ROJA;
        // The cell matches the astro's tier and carries the astro as a component.
        ItemStack celda = new ItemStack(ModItems.CELDAS.get(astro.tier() - 1).get());
        celda.set(ModComponentes.ASTRO.get(), astro);
        f.inventario().setStackInSlot(0, celda);
        // Hierro con carbón, y según el tier pentlandita, oro, amatista o
        // chatarra de netherita.
        ItemStack acero = new ItemStack(Items.IRON_INGOT, 4);
        ItemStack carbon = new ItemStack(Items.COAL, 4);
        // Each row is one crucible: a primary input for slot 1+i and a secondary input for slot
        // 10+i, where EMPTY means none.
        ItemStack[][] cosas;
        if (tier <= 1) {
            cosas = new ItemStack[][]{
                    {acero, carbon},
                    {new ItemStack(ModItems.PENTLANDITA.get(), 4), ItemStack.EMPTY}};
        } else if (tier == 2) {
            cosas = new ItemStack[][]{
                    {acero, carbon},
                    {new ItemStack(Items.GOLD_INGOT, 4), ItemStack.EMPTY},
                    {new ItemStack(Items.AMETHYST_SHARD, 8), ItemStack.EMPTY},
                    {acero, carbon}};
        } else {
            cosas = new ItemStack[][]{
                    {acero, carbon},
                    {new ItemStack(Items.GOLD_INGOT, 4), ItemStack.EMPTY},
                    {new ItemStack(Items.NETHERITE_SCRAP, 4), ItemStack.EMPTY},
                    {acero, carbon}};
        }
        // Stops at whichever is smaller, the usable crucibles or the rows. Tier 1 has two rows, so
        // at most two crucibles are filled.
        for (int i = 0; i < f.crisolesUsables() && i < cosas.length; i++) {
            // Copies are needed because the iron and coal stacks are shared between rows; without
            // them several slots would hold the same stack object.
            f.inventario().setStackInSlot(1 + i, cosas[i][0].copy());
            f.inventario().setStackInSlot(10 + i, cosas[i][1].copy());
            // After a crucible's inputs are set, accion is called for it with index i.
            f.accion(null, 1, i);
        }
    }

    private static void cargarGenerador(GeneradorBE g, FamiliaAstro familia, int tier) {
        // El último astro de la familia cuyo tier permita la máquina.
        TipoAstro elegido = null;
        // Keeps the last astro in the family's list whose tier fits the machine, so the list order
        // decides which one is chosen.
        for (TipoAstro a : familia.astros()) if (a.tier() <= tier) elegido = a;
        // If no astro in the family fits, the generator gets nothing.
        if (elegido == null) return;
        ItemStack celda = new ItemStack(ModItems.CELDAS.get(elegido.tier() - 1).get());
        celda.set(ModComponentes.ASTRO.get(), elegido);
        g.inventario().setStackInSlot(0, celda);
        // Families that need matter also receive a full stack of 64 coal blocks in slot 1.
        if (familia.necesitaMateria()) {
            g.inventario().setStackInSlot(1,
                    new ItemStack(Items.COAL_BLOCK, 64));
        }
    }

}
