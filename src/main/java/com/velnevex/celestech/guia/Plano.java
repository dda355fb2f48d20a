/*
 * Catalog of the machines and multiblocks the guide documents. Each constant stores suppliers for
 * its shape and its controller block, so these are looked up only when forma() or controlador() is
 * called. Each also holds a tier, an optional star family, a reference model name, an animation
 * name and model offsets. Derived data such as the layer range, the wall count and the display
 * name is recomputed from forma() on each call. The static lookups scan values() in declaration
 * order and return null when nothing matches.
 */
package com.velnevex.celestech.guia;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.inyector.InyectorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Máquinas y multibloques documentados por la guía, como CATÁLOGO: cada entrada
 * sabe su forma, su bloque controlador, su tier, su modelo y su animación de
 * referencia.
 */
public enum Plano {

    /**
     * Eight-argument form: shape supplier, controller supplier, tier, family (null outside the
     * generators), model name, animation name, then the model's X and Z offset.
     */
    PANEL_SOLAR(() -> PanelSolarBE.ESTRUCTURA, () -> ModBloques.CONSOLA_SOLAR.get(),
        1, null, "panel_solar", "abierta", 0, 0),
    FORJA(() -> ForjaBE.ESTRUCTURA, () -> ModBloques.NUCLEO_FORJA.get(),
        4, null, "forja", "forjando", 0, 0),
    RADAR(() -> RadarBE.ESTRUCTURA, () -> ModBloques.CONSOLA_RADAR.get(),
        1, null, "radar_estelar", "analizando", 0, 0),
    /**
     * CANON is one of four entries with nonzero offsets, here 8 on X and 40 on Z; FUNDICION,
     * HANGAR and CONDENSADOR are the others.
     */
    CANON(() -> CanonBE.ESTRUCTURA, () -> ModBloques.MONTURA_CANON.get(),
        1, null, "canon_estelar", "reposo", 8, 40),

    // Generadores: una entrada por familia.
    REACTOR_ENANAS(FamiliaAstro.ENANAS, 2),
    /**
     * These tiers are catalog tiers only: tierMinimo() still returns 1 for CRISOL_GIGANTES and
     * ESTABILIZADOR_NEUTRONES despite their tier 4.
     */
    CRISOL_GIGANTES(FamiliaAstro.GIGANTES, 4),
    ESTABILIZADOR_NEUTRONES(FamiliaAstro.NEUTRONES, 4),
    MOTOR_PENROSE(FamiliaAstro.AGUJEROS, 5),

    // Los bancos tienen altura variable: una entrada por cada altura, de 3 a 6
    // capas.
    BANCO(() -> BancoBE.forma(3), () -> ModBloques.NUCLEO_BANCO.get(),
        1, null, "banco_energia", "cargando", 0, 0),
    /**
     * Uses the same controller block as BANCO, and only the layer count passed to BancoBE.forma
     * changes, so porControlador cannot tell the four bank entries apart and returns BANCO.
     */
    BANCO_4(() -> BancoBE.forma(4), () -> ModBloques.NUCLEO_BANCO.get(),
        1, null, "banco_energia", "cargando", 0, 0),
    BANCO_5(() -> BancoBE.forma(5), () -> ModBloques.NUCLEO_BANCO.get(),
        1, null, "banco_energia", "cargando", 0, 0),
    BANCO_6(() -> BancoBE.forma(6), () -> ModBloques.NUCLEO_BANCO.get(),
        1, null, "banco_energia", "cargando", 0, 0),
    FABRICADOR(() -> FabricadorBE.ESTRUCTURA, () -> ModBloques.NUCLEO_FABRICADOR.get(),
        1, null, "fabricador_celula", "reposo", 0, 0),
    FUNDICION(() -> FundicionBE.ESTRUCTURA, () -> ModBloques.NUCLEO_FUNDICION.get(),
        2, null, "fundicion_estelar", "reposo", 0, 64),
    HANGAR(() -> HangarBE.ESTRUCTURA, () -> ModBloques.NUCLEO_HANGAR.get(),
        3, null, "hangar_drones", "abierta", 8, 24),
    CONDENSADOR(() -> CondensadorBE.ESTRUCTURA, () -> ModBloques.NUCLEO_CONDENSADOR.get(),
        1, null, "condensador_nebulosas", "reposo", 8, 32),
    CAMARA_SUPERNOVA(() -> CamaraSupernovaBE.ESTRUCTURA, () -> ModBloques.NUCLEO_CAMARA_SUPERNOVA.get(),
        3, null, "camara_supernova", "reposo", 0, 0),

    COLAPSADOR(() -> ColapsadorBE.ESTRUCTURA, () -> ModBloques.NUCLEO_COLAPSADOR.get(),
        5, null, "colapsador_gravitatorio", "funcionando", 0, 0),
    COLECTOR(() -> ColectorOscuraBE.ESTRUCTURA, () -> ModBloques.NUCLEO_COLECTOR.get(),
        5, null, "colector_materia_oscura", "funcionando", 0, 0),
    COMPACTADOR(() -> CompactadorBE.ESTRUCTURA, () -> ModBloques.NUCLEO_COMPACTADOR.get(),
        5, null, "compactador_materia", "funcionando", 0, 0),
    INYECTOR(() -> InyectorBE.ESTRUCTURA, () -> ModBloques.NUCLEO_INYECTOR.get(),
        5, null, "inyector_materia", "funcionando", 0, 0),
    SILLA_CIRUGIA(() -> SillaCirugiaBE.ESTRUCTURA, () -> ModBloques.NUCLEO_SILLA_CIRUGIA.get(),
        1, null, "silla_cirugia", "reposo", 0, 0),

    // El par espacial.
    PLATAFORMA_LANZAMIENTO(() -> PlataformaBE.forma(), () -> ModBloques.PLATAFORMA.get(),
        1, null, "plataforma_lanzamiento", "reposo", 0, 0),
    ASTILLERO_COHETES(() -> AstilleroBE.forma(), () -> ModBloques.ASTILLERO_COHETES.get(),
        1, null, "astillero_cohetes", "reposo", 0, 0);

    /**
     * Suppliers rather than values, so enum initialization never reads the structure or block
     * fields; each call to forma() or controlador() evaluates them again.
     */
    private final Supplier<Multibloque> forma;
    private final Supplier<Block> controlador;
    private final int tier;
    /** Solo los generadores tienen familia. */
    @Nullable
    private final FamiliaAstro familia;
    private final String modelo;
    private final String animacion;
    /** Desplazamiento del modelo de referencia. */
    private final float modeloX;
    private final float modeloZ;

    Plano(Supplier<Multibloque> forma, Supplier<Block> controlador, int tier,
            @Nullable FamiliaAstro familia, String modelo, String animacion,
            float modeloX, float modeloZ) {
        this.forma = forma;
        this.controlador = controlador;
        this.tier = tier;
        this.familia = familia;
        this.modelo = modelo;
        this.animacion = animacion;
        this.modeloX = modeloX;
        this.modeloZ = modeloZ;
    }

    /**
     * Generator constructor: the shape comes from the family's estructura, the controller from the
     * family's entry in ModBloques.GENERADORES and the model from familia.modelo(); the animation
     * is always "funcionando" and both offsets are zero.
     */
    Plano(FamiliaAstro familia, int tier) {
        this(familia::estructura,
            () -> ModBloques.GENERADORES.get(familia).get(),
            tier, familia, familia.modelo(), "funcionando", 0, 0);
    }

    public String id() {
        // Locale.ROOT keeps lowercasing independent of the system locale, so MOTOR_PENROSE always
        // becomes motor_penrose, which porId and descripcion rely on.
        return name().toLowerCase(Locale.ROOT);
    }

    public Multibloque forma() {
        return forma.get();
    }

    public Block controlador() {
        return controlador.get();
    }

    public int tier() {
        return tier;
    }

    /**
     * El tier que hace falta para LEVANTAR la máquina, que no es lo mismo que
     * {@link #tier}.
     */
    public int tierMinimo() {
        // Independent of tier: REACTOR_ENANAS has tier 2 but falls to the default of 1, and FORJA
        // has tier 4 but needs 1, while CAMARA_SUPERNOVA needs 3 and the four listed tier-5
        // machines plus MOTOR_PENROSE need 5.
        return switch (this) {
            case CAMARA_SUPERNOVA -> 3;
            case COLAPSADOR, COLECTOR, COMPACTADOR, INYECTOR -> 5;
            case MOTOR_PENROSE -> 5;
            default -> 1;
        };
    }

    @Nullable
    public FamiliaAstro familia() {
        return familia;
    }

    public String modelo() {
        return modelo;
    }

    public String animacion() {
        return animacion;
    }

    public float modeloX() {
        return modeloX;
    }

    public float modeloZ() {
        return modeloZ;
    }

    /**
     * The prefix match covers BANCO and BANCO_4 through BANCO_6; the height shown is hi - lo + 1
     * from capas(), so layers 0 to 2 give 3.
     */
    public Component nombre() {
        // Los bancos llevan su altura en capas en el nombre.
        if (name().startsWith("BANCO"))
            return Component.translatable("plano.celestech.banco_altura",
                controlador().getName(), capas()[1] - capas()[0] + 1);
        return controlador().getName();
    }

    public Component descripcion() {
        // The key is built from id(), for example guia.celestech.plano.motor_penrose.
        return Component.translatable("guia.celestech.plano." + id());
    }

    /** Cuántas piezas de la forma llevan bloque. */
    public int paredes() {
        int n = 0;
        // Counts only the pieces whose role carries a block; a role without one still occupies a
        // position in piezas() but adds nothing.
        for (Multibloque.Rol rol : forma().piezas().values())
            if (rol.llevaBloque()) n++;
        return n;
    }

    /** Capa más baja y más alta de la forma. */
    public int[] capas() {
        // Both bounds start at 0, so the returned range always includes layer 0: pieces only at Y
        // 1 to 3 give {0, 3}, and an empty shape gives {0, 0}.
        int lo = 0;
        int hi = 0;
        for (Map.Entry<BlockPos, Multibloque.Rol> e : forma().piezas().entrySet()) {
            lo = Math.min(lo, e.getKey().getY());
            hi = Math.max(hi, e.getKey().getY());
        }
        return new int[] { lo, hi };
    }

    @Nullable
    public static Plano porControlador(Block controlador) {
        // The first match in declaration order wins; the result is null when no constant uses this
        // block.
        for (Plano plano : values())
            if (plano.controlador() == controlador) return plano;
        return null;
    }

    @Nullable
    public static Plano porId(String id) {
        // Exact, case-sensitive match against id(): "banco_4" finds BANCO_4, while "BANCO_4"
        // returns null.
        for (Plano plano : values())
            if (plano.id().equals(id)) return plano;
        return null;
    }
}
