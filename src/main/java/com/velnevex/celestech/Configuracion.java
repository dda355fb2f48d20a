/*
 * Declares every option of the mod in one NeoForge ModConfigSpec and exposes static getters that
 * the rest of the mod calls. The static block builds the spec section by section. Each push/pop
 * pair makes one named section, and RUTA carries that section's name into the translation keys of
 * the per-tier lists. Scalar getters read through valor, and per-tier getters read through
 * Lista.de. Both return the literal defaults written here until SPEC reports it is loaded, so they
 * can be called before the config file is read. alCargar reacts only to load events for this SPEC
 * and migrates the solar panel list from its earlier defaults.
 */
package com.velnevex.celestech;

import com.velnevex.celestech.util.MigracionConfig;

import java.util.List;

import net.minecraft.world.level.Level;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Configuracion del mod: maquinas, generadores, multibloques, dron y hangar. */
public final class Configuracion {

    /**
     * Assigned once at the end of the static block. Its isLoaded() decides whether every getter
     * returns stored values or the hardcoded defaults.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Lista fields hold one integer per tier, read through Lista.de. The other fields are single
     * NeoForge values read through valor.
     */
    private static final Lista FORJA_CONSUMO;
    private static final Lista FORJA_SEGUNDOS;
    private static final Lista RADAR_CONSUMO;
    private static final ModConfigSpec.IntValue RADAR_SEGUNDOS_POR_TIER;
    private static final ModConfigSpec.DoubleValue RADAR_FACTOR_DESCUBRIR;
    private static final Lista CANON_CONSUMO;
    private static final Lista CANON_MINUTOS;
    private static final Lista CANON_MATERIA_MIN;
    private static final Lista CANON_MATERIA_MAX;
    private static final ModConfigSpec.DoubleValue CANON_ALTURA_MINIMA;
    private static final ModConfigSpec.DoubleValue GENERADOR_MULTIPLICADOR;
    private static final ModConfigSpec.IntValue GENERADOR_TICKS_MATERIA;
    private static final ModConfigSpec.DoubleValue GENERADOR_MULTIPLICADOR_VIDA;
    private static final ModConfigSpec.BooleanValue GENERADOR_VIDA_ASTROS;
    private static final ModConfigSpec.IntValue FUNDICION_MINUTOS_VIDA;
    private static final ModConfigSpec.IntValue CONDENSADOR_CONSUMO;
    private static final ModConfigSpec.DoubleValue CONDENSADOR_CAUDAL;
    private static final Lista PANEL_SOLAR_PRODUCCION;
    private static final ModConfigSpec.IntValue PROCESADO_CAPACIDAD;
    private static final ModConfigSpec.DoubleValue PROCESADO_VELOCIDAD;
    private static final ModConfigSpec.IntValue HORNO_CALOR_ALEACIONES;
    private static final ModConfigSpec.BooleanValue PUNTERIA_MANUAL;
    private static final ModConfigSpec.BooleanValue PUNTERIA_ASISTENCIA;
    private static final ModConfigSpec.BooleanValue CONSTRUCCION_ACTIVA;
    private static final ModConfigSpec.BooleanValue HITBOX_FANTASMA;
    private static final ModConfigSpec.BooleanValue TABLETA_AL_ENTRAR;
    private static final ModConfigSpec.BooleanValue CARGADOR_SOLAR_CURIOS;
    private static final ModConfigSpec.IntValue DRON_VIDA;
    private static final ModConfigSpec.IntValue DRON_ALTURA;
    private static final ModConfigSpec.IntValue DRON_ENERGIA;
    private static final ModConfigSpec.IntValue DRON_COSTE_DISPARO;
    private static final ModConfigSpec.IntValue DRON_RECARGA;
    private static final ModConfigSpec.IntValue DRON_DETECCION;
    private static final ModConfigSpec.DoubleValue DRON_VELOCIDAD;
    private static final ModConfigSpec.DoubleValue DRON_ACELERACION;
    private static final ModConfigSpec.DoubleValue DRON_DECELERACION;
    private static final ModConfigSpec.DoubleValue DRON_DANO_CRIATURA;
    private static final ModConfigSpec.DoubleValue DRON_DANO_JUGADOR;
    private static final ModConfigSpec.DoubleValue DRON_REPARACION;
    private static final ModConfigSpec.BooleanValue DRON_ATACAR_JUGADORES;
    private static final ModConfigSpec.BooleanValue DRON_SACUDIDA;
    private static final ModConfigSpec.BooleanValue HANGAR_AURA;
    private static final ModConfigSpec.IntValue HANGAR_CAPACIDAD;
    private static final ModConfigSpec.IntValue HANGAR_ENTRADA;
    private static final ModConfigSpec.IntValue HANGAR_RECARGA;
    private static final ModConfigSpec.IntValue HANGAR_REPARACION_COSTE;
    private static final ModConfigSpec.IntValue HANGAR_CICLO;
    private static final ModConfigSpec.DoubleValue HANGAR_REPARACION_VIDA;
    private static final Lista HANGAR_ANTENA;

    /** Prefijo de las claves de traduccion de cada entrada. */
    private static final String CLAVE_CONFIG = "celestech.configuration.";

    /**
     * Ruta de la seccion que se esta construyendo, para las claves de traduccion de cada Lista.
     */
    private static String RUTA = "";

    static {
        // Every define call below goes through this one builder in order. Entries land in
        // whichever section was most recently pushed and not yet popped.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // comment and translation apply to the section itself, because they come before push. The
        // section's translation key ends in the same name as the pushed path.
        b.comment("Stellar Forge: nebula core -> star")
            .translation(CLAVE_CONFIG + "forja").push("forja");
        // Set after push and before any Lista, because the Lista constructor reads RUTA at
        // construction time. Here that gives keys such as celestech.configuration.forja.consumo.
        RUTA = "forja.";
        // Arguments after the description are the upper bound each element may reach (30000) and
        // the five defaults for tiers 1 to 5.
        FORJA_CONSUMO = new Lista(b, "consumo",
            "FE/t while forging, per tier of the star",
            30000, 20, 80, 250, 1000, 4000);
        FORJA_SEGUNDOS = new Lista(b, "segundos",
            "Seconds it takes to forge, per tier of the star",
            30000, 600, 900, 1200, 1800, 2700);
        // Closes the forja section. Every push has a matching pop, otherwise the following
        // sections would be nested inside this one.
        b.pop();
        // Cleared after each section so a Lista defined outside any section gets a key with no
        // section prefix.
        RUTA = "";

        b.comment("Star Radar: analyses stars in the sky and saves them in a Stellar Tablet")
            .translation(CLAVE_CONFIG + "radar").push("radar");
        RUTA = "radar.";
        // Tiers 4 and 5 share the default 1000 FE/t.
        RADAR_CONSUMO = new Lista(b, "consumo",
            "FE/t while analysing, per tier of the star",
            30000, 20, 80, 250, 1000, 1000);
        // Not a list: radarTicks multiplies this single value by the tier, so analysis time grows
        // linearly with tier.
        RADAR_SEGUNDOS_POR_TIER = b.comment("Seconds of analysis for each tier of the star")
            .translation(CLAVE_CONFIG + "radar.segundosPorTier")
            .defineInRange("segundosPorTier", 30, 1, 3600);
        // Applied by radarTicks only when the star type is new. The range keeps it at 1.0 or
        // above, so discovery never speeds analysis up.
        RADAR_FACTOR_DESCUBRIR = b.comment("Time multiplier the first time a type of star is analysed")
            .translation(CLAVE_CONFIG + "radar.factorDescubrir")
            .defineInRange("factorDescubrir", 2.0, 1.0, 10.0);
        b.pop();
        RUTA = "";

        b.comment("Stellar Cannon: breaks up a star with a beam and gives stellar matter")
            .translation(CLAVE_CONFIG + "canon").push("canon");
        RUTA = "canon.";
        CANON_CONSUMO = new Lista(b, "consumo",
            "FE/t with the beam on, per tier of the star",
            30000, 40, 120, 400, 1500, 1500);
        // Stored in minutes; canonTicks converts to ticks at 1200 per minute.
        CANON_MINUTOS = new Lista(b, "minutos",
            "Minutes of beam needed to break up the star, per tier",
            500, 5, 8, 12, 15, 15);
        // Paired with CANON_MATERIA_MAX. Each element is validated separately, so a file can set a
        // minimum above the maximum; canonMateriaMaxima handles that case.
        CANON_MATERIA_MIN = new Lista(b, "materiaMinima",
            "Minimum stellar matter it gives, per tier",
            64, 4, 4, 3, 2, 2);
        CANON_MATERIA_MAX = new Lista(b, "materiaMaxima",
            "Maximum stellar matter it gives, per tier",
            64, 6, 6, 5, 4, 4);
        // Read back as a float by canonAlturaMinima. The range is 0 to 80 degrees.
        CANON_ALTURA_MINIMA = b.comment("Altitude (degrees) below which the beam pauses")
            .translation(CLAVE_CONFIG + "canon.alturaMinima")
            .defineInRange("alturaMinima", 12.0, 0.0, 80.0);
        b.pop();
        RUTA = "";

        b.comment("Star generators: dwarf reactor, giant crucible, neutron stabilizer and Penrose motor")
            .translation(CLAVE_CONFIG + "generadores").push("generadores");
        RUTA = "generadores.";
        // The range includes 0.0, which lets the energy of every star be multiplied down to
        // nothing.
        GENERADOR_MULTIPLICADOR = b.comment(
            "Multiplies the energy each star gives (its base FE/t is in the code, per type of star)")
            .translation(CLAVE_CONFIG + "generadores.multiplicadorEnergia")
            .defineInRange("multiplicadorEnergia", 1.0, 0.0, 100.0);
        // Range 1 to 72000 ticks per item, so a fed item always yields at least one tick.
        GENERADOR_TICKS_MATERIA = b.comment("Ticks a black hole produces for each item of matter it is fed")
            .translation(CLAVE_CONFIG + "generadores.ticksPorMateria")
            .defineInRange("ticksPorMateria", 200, 1, 72000);
        // Unlike the energy multiplier, the lower bound is 0.01, so lifetime cannot be set to zero
        // this way; vidaAstros is the separate switch for endless stars.
        GENERADOR_MULTIPLICADOR_VIDA = b.comment(
            "Multiplies how long each star lasts while producing before it dies (its base lifetime is in the code, per type of star)")
            .translation(CLAVE_CONFIG + "generadores.multiplicadorVida")
            .defineInRange("multiplicadorVida", 1.0, 0.01, 1000.0);
        GENERADOR_VIDA_ASTROS = b.comment("If false, stars never wear out: they last forever and never die")
            .translation(CLAVE_CONFIG + "generadores.vidaAstros")
            .define("vidaAstros", true);
        b.pop();
        RUTA = "";

        b.comment("Stellar Foundry: melts materials with the heat of a star and uses up its life")
            .translation(CLAVE_CONFIG + "fundicion").push("fundicion");
        RUTA = "fundicion.";
        // Minimum 1 keeps the divisor in fundicionGastoPorTick above zero.
        FUNDICION_MINUTOS_VIDA = b.comment(
            "Minutes a star lasts with a single crucible at the edge of the machine "
                + "(the closer, the faster it burns: (T / T_edge)²)")
            .translation(CLAVE_CONFIG + "fundicion.minutosVida")
            .defineInRange("minutosVida", 30, 1, 100000);
        b.pop();
        RUTA = "";

        b.comment("Nebula Condenser: extracts gas from a nebula in the sky and condenses it into cores")
            .translation(CLAVE_CONFIG + "condensador").push("condensador");
        RUTA = "condensador.";
        // Range starts at 0, allowing extraction with no power cost.
        CONDENSADOR_CONSUMO = b.comment("FE/t while the cannon extracts gas")
            .translation(CLAVE_CONFIG + "condensador.consumoExtraccion")
            .defineInRange("consumoExtraccion", 60, 0, 1000000);
        CONDENSADOR_CAUDAL = b.comment(
            "Multiplies the gas each nebula gives per tick (its base flow is in the code)")
            .translation(CLAVE_CONFIG + "condensador.multiplicadorCaudal")
            .defineInRange("multiplicadorCaudal", 1.0, 0.0, 100.0);
        b.pop();
        RUTA = "";

        b.comment("Solar panel: energy from the sun, no stars (follows the sun by day and is stored at night)")
            .translation(CLAVE_CONFIG + "panelSolar").push("panelSolar");
        RUTA = "panelSolar.";
        // conAntiguo records the five defaults this list had before. alCargar later hands both
        // sets to the migration so files still holding the old numbers can be updated.
        PANEL_SOLAR_PRODUCCION = new Lista(b, "produccion",
            "FE/t at full midday sun, per tier of the machine (drops with a low sun and rain)",
            30000, 300, 1000, 3000, 8000, 20000)
            .conAntiguo(240, 600, 1440, 3600, 9600);
        b.pop();
        RUTA = "";

        b.comment("Tier 1 processing machines: arc furnace, pulverizer, roller and electrolyzer")
            .translation(CLAVE_CONFIG + "procesado").push("procesado");
        RUTA = "procesado.";
        // Capacity of each tier 1 processing machine, between 1000 and ten million FE.
        PROCESADO_CAPACIDAD = b.comment("FE each machine stores")
            .translation(CLAVE_CONFIG + "procesado.capacidad")
            .defineInRange("capacidad", 40000, 1000, 10000000);
        // Lower bound 0.1 keeps the multiplier positive, so recipes can be slowed at most tenfold.
        PROCESADO_VELOCIDAD = b.comment(
            "Multiplies the speed of recipes (2: they take half the time; power use per tick does not change)")
            .translation(CLAVE_CONFIG + "procesado.velocidad")
            .defineInRange("velocidad", 1.0, 0.1, 100.0);
        // Expressed per thousand, so the range 0 to 1000 covers no preheat up to full heat; the
        // default 800 means 80 %.
        HORNO_CALOR_ALEACIONES = b.comment(
            "Heat (per thousand) the arc furnace needs for expensive alloys (60 FE/t or more): it has to be preheated")
            .translation(CLAVE_CONFIG + "procesado.calorAleaciones")
            .defineInRange("calorAleaciones", 800, 0, 1000);
        b.pop();
        RUTA = "";

        b.comment("Aiming of the radar, the cannon and the condenser from their camera")
            .translation(CLAVE_CONFIG + "punteria").push("punteria");
        RUTA = "punteria.";
        // Read by punteriaManual. Like every boolean here, it defaults to true before the config
        // loads.
        PUNTERIA_MANUAL = b.comment(
            "Without an automatic aiming module, machines only aim by hand from the camera; "
                + "false: they aim on their own as before")
            .translation(CLAVE_CONFIG + "punteria.manual")
            .define("manual", true);
        PUNTERIA_ASISTENCIA = b.comment(
            "In the camera, the crosshair is slightly drawn to the target when it is close")
            .translation(CLAVE_CONFIG + "punteria.asistencia")
            .define("asistencia", true);
        b.pop();
        RUTA = "";

        b.comment("Multiblocks")
            .translation(CLAVE_CONFIG + "multibloques").push("multibloques");
        RUTA = "multibloques.";
        // Read by construccionActiva; the default true matches the literal passed to valor in that
        // getter.
        CONSTRUCCION_ACTIVA = b.comment(
            "When formed, the machine builds itself in front of the player (about 5 s, not working meanwhile); "
                + "false: it appears at once")
            .translation(CLAVE_CONFIG + "multibloques.construccion")
            .define("construccion", true);
        // Read by hitboxFantasma; false turns off both the invisible blocks and the free-volume
        // requirement they bring.
        HITBOX_FANTASMA = b.comment(
            "When formed, a multiblock places invisible blocks (selection and collision) on the parts of "
                + "its model outside its blocks, and requires that volume to be free; "
                + "false: those parts can be walked through and no ghosts are formed")
            .translation(CLAVE_CONFIG + "multibloques.hitboxFantasma")
            .define("hitboxFantasma", true);
        b.pop();
        RUTA = "";

        b.comment("Player guide")
            .translation(CLAVE_CONFIG + "guia").push("guia");
        RUTA = "guia.";
        // Read by tabletaAlEntrar; the default true matches the literal in that getter.
        TABLETA_AL_ENTRAR = b.comment(
            "The first time a player enters this world they receive the Holotablet (the mod guide); "
                + "false: they have to craft it")
            .translation(CLAVE_CONFIG + "guia.tabletaAlEntrar")
            .define("tabletaAlEntrar", true);
        b.pop();
        RUTA = "";

        b.comment("Gear")
            .translation(CLAVE_CONFIG + "equipo").push("equipo");
        RUTA = "equipo.";
        // Read by cargadorSolarCurios; false limits charging to the inventory and off hand.
        CARGADOR_SOLAR_CURIOS = b.comment(
            "The foldable solar charger also charges what you wear in Curios slots "
                + "(the Neural Visor, tools...); false: only the inventory and the off hand, "
                + "so the Visor has to be taken out of its slot to charge")
            .translation(CLAVE_CONFIG + "equipo.cargadorSolarCurios")
            .define("cargadorSolarCurios", true);
        b.pop();
        RUTA = "";

        b.comment("Combat drone: flight and combat")
            .translation(CLAVE_CONFIG + "dron").push("dron");
        RUTA = "dron.";
        // Range 1 to 2000, so the drone always has at least one hit point.
        DRON_VIDA = b.comment("Drone hit points (armor 8, fixed)")
            .translation(CLAVE_CONFIG + "dron.vida")
            .defineInRange("vida", 80, 1, 2000);
        // Blocks per tick; 0.45 at 20 ticks per second gives the 9 blocks per second named in the
        // description.
        DRON_VELOCIDAD = b.comment("Top cruise speed, in blocks per tick (0.45 = 9 blocks per second)")
            .translation(CLAVE_CONFIG + "dron.velocidadCrucero")
            .defineInRange("velocidadCrucero", 0.45, 0.05, 2.0);
        DRON_ACELERACION = b.comment(
            "How much speed it gains per tick when accelerating, in blocks per tick squared")
            .translation(CLAVE_CONFIG + "dron.aceleracion")
            .defineInRange("aceleracion", 0.04, 0.005, 0.5);
        DRON_DECELERACION = b.comment(
            "How much speed it loses per tick when braking (more than when accelerating: the engines push backwards)")
            .translation(CLAVE_CONFIG + "dron.deceleracion")
            .defineInRange("deceleracion", 0.06, 0.005, 0.5);
        DRON_ALTURA = b.comment("Patrol altitude above the ground, in blocks")
            .translation(CLAVE_CONFIG + "dron.alturaPatrulla")
            .defineInRange("alturaPatrulla", 5, 2, 32);
        DRON_ENERGIA = b.comment("Drone battery, in FE")
            .translation(CLAVE_CONFIG + "dron.energia")
            .defineInRange("energia", 20000, 100, 1000000);
        DRON_COSTE_DISPARO = b.comment("FE each shot uses")
            .translation(CLAVE_CONFIG + "dron.costeDisparo")
            .defineInRange("costeDisparo", 100, 0, 10000);
        // The retreat and return thresholds in the description are not options here; only the
        // recharge rate is configurable.
        DRON_RECARGA = b.comment(
            "FE per tick it recovers while parked after retreating "
                + "(it retreats with energy under 20 % or health under 30 %; it returns at 90 % and 60 %)")
            .translation(CLAVE_CONFIG + "dron.recargaPorTick")
            .defineInRange("recargaPorTick", 50, 1, 10000);
        DRON_REPARACION = b.comment("Health per tick it repairs while parked after retreating")
            .translation(CLAVE_CONFIG + "dron.reparacionPorTick")
            .defineInRange("reparacionPorTick", 0.1, 0.0, 20.0);
        // Detection range is 4 to 64 blocks. The loss distance of 36 in the description is not
        // configurable here.
        DRON_DETECCION = b.comment("Distance at which it detects enemies, in blocks (it loses them at 36)")
            .translation(CLAVE_CONFIG + "dron.deteccion")
            .defineInRange("deteccion", 28, 4, 64);
        // This flag alone is not enough: defensasContraJugadores also requires the server to allow
        // PvP.
        DRON_ATACAR_JUGADORES = b.comment(
            "Attacks players who are not its owner, only if the server allows PvP "
                + "(never in creative or spectator)")
            .translation(CLAVE_CONFIG + "dron.atacarJugadores")
            .define("atacarJugadores", true);
        DRON_DANO_CRIATURA = b.comment("Damage of each bullet to mobs (respects armor)")
            .translation(CLAVE_CONFIG + "dron.danoCriatura")
            .defineInRange("danoCriatura", 3.0, 0.0, 100.0);
        DRON_DANO_JUGADOR = b.comment("Damage of each bullet to players (respects armor)")
            .translation(CLAVE_CONFIG + "dron.danoJugador")
            .defineInRange("danoJugador", 2.5, 0.0, 100.0);
        DRON_SACUDIDA = b.comment(
            "When hit by a drone bullet, the camera shakes and the screen edges turn red for an instant")
            .translation(CLAVE_CONFIG + "dron.sacudidaCamara")
            .define("sacudidaCamara", true);
        b.pop();
        RUTA = "";

        b.comment("Drone hangar: energy, antenna and recharging of the stored drones")
            .translation(CLAVE_CONFIG + "hangar").push("hangar");
        RUTA = "hangar.";
        HANGAR_CAPACIDAD = b.comment("Hangar battery, in FE")
            .translation(CLAVE_CONFIG + "hangar.capacidad")
            .defineInRange("capacidad", 2000000, 1000, 100000000);
        HANGAR_ENTRADA = b.comment("Maximum FE per tick that enter through the walls")
            .translation(CLAVE_CONFIG + "hangar.entradaPorTick")
            .defineInRange("entradaPorTick", 10000, 1, 1000000);
        HANGAR_ANTENA = new Lista(b, "antena",
            "FE/t the antenna uses when on, per antenna level (I, II, III)",
            10000, 5, 20, 60);
        HANGAR_RECARGA = b.comment(
            "FE per tick used to recharge the battery of each drone stored in its bay")
            .translation(CLAVE_CONFIG + "hangar.recargaPorTick")
            .defineInRange("recargaPorTick", 250, 1, 100000);
        // Double in the spec, but hangarReparacionVida hands it out as a float.
        HANGAR_REPARACION_VIDA = b.comment("Health per tick repaired on each stored drone")
            .translation(CLAVE_CONFIG + "hangar.reparacionPorTick")
            .defineInRange("reparacionPorTick", 0.1, 0.0, 20.0);
        // Charged per drone, per tick, alongside the health repair above.
        HANGAR_REPARACION_COSTE = b.comment("FE per tick that this repair costs (per drone)")
            .translation(CLAVE_CONFIG + "hangar.reparacionCoste")
            .defineInRange("reparacionCoste", 20, 0, 100000);
        HANGAR_CICLO = b.comment("FE each hatch cycle costs (opening it to launch or receive drones)")
            .translation(CLAVE_CONFIG + "hangar.cicloEscotilla")
            .defineInRange("cicloEscotilla", 500, 0, 1000000);
        HANGAR_AURA = b.comment(
            "Targets the antenna detects are shown with an orange aura through blocks "
                + "(Glowing effect, visual only)")
            .translation(CLAVE_CONFIG + "hangar.auraBlancos")
            .define("auraBlancos", true);
        b.pop();
        RUTA = "";

        // Built only after every section is defined and popped. This is the single assignment of
        // SPEC.
        SPEC = b.build();
    }

    /**
     * Private and empty: the class is only used through its static members.
     */
    private Configuracion() {
    }

    /** FE por tick que la forja consume mientras forja, segun el tier de la estrella. */
    public static int forjaConsumo(int tier) {
        // Lista.de clamps the tier into the list, so an out-of-range tier uses the nearest
        // configured one.
        return FORJA_CONSUMO.de(tier);
    }

    /** Ticks que la forja tarda en forjar una estrella (segundos x 20). */
    public static int forjaTicks(int tier) {
        // Seconds times 20 ticks per second. With the default for tier 1, 600 s becomes 12000
        // ticks.
        return FORJA_SEGUNDOS.de(tier) * 20;
    }

    /** FE por tick que el radar consume mientras analiza. */
    public static int radarConsumo(int tier) {
        return RADAR_CONSUMO.de(tier);
    }

    /** Ticks que lleva analizar una estrella (segundos x tier x 20, por el factor si es nueva). */
    public static int radarTicks(int tier, boolean nueva) {
        // Math.max treats a tier of 0 or below as tier 1. With defaults and tier 3: 30 × 3 = 90
        // seconds.
        int segundos = valor(RADAR_SEGUNDOS_POR_TIER, 30) * Math.max(1, tier);
        // Continuing the tier 3 example: 90 × 20 = 1800 ticks, and for a new star type 1800 × 2.0
        // = 3600. Math.round gives a long, which is cast back to int.
        return (int) Math.round(segundos * 20 * (nueva ? valor(RADAR_FACTOR_DESCUBRIR, 2.0) : 1.0));
    }

    /** FE por tick que el cañon consume con el haz encendido. */
    public static int canonConsumo(int tier) {
        return CANON_CONSUMO.de(tier);
    }

    /** Ticks que el haz tarda en romper la estrella (minutos x 1200). */
    public static int canonTicks(int tier) {
        // 1200 ticks per minute at 20 ticks per second. Tier 1 by default: 5 × 1200 = 6000 ticks.
        return CANON_MINUTOS.de(tier) * 1200;
    }

    /** Materia estelar minima que da la estrella al romperse. */
    public static int canonMateriaMinima(int tier) {
        return CANON_MATERIA_MIN.de(tier);
    }

    /**
     * Never returns less than the minimum. If a file sets min 4 and max 3 for a tier, this returns
     * 4, so the range handed to callers is never inverted.
     */
    public static int canonMateriaMaxima(int tier) {
        return Math.max(canonMateriaMinima(tier), CANON_MATERIA_MAX.de(tier));
    }

    /** En grados: por debajo el haz se pausa. */
    public static float canonAlturaMinima() {
        // valor yields a Double, which is unboxed and then narrowed to float.
        return (float) valor(CANON_ALTURA_MINIMA, 12.0).doubleValue();
    }

    /**
     * false means stars never wear out, regardless of the lifetime multiplier.
     */
    public static boolean generadorVidaAstros() {
        return valor(GENERADOR_VIDA_ASTROS, true);
    }

    /** Multiplica la vida base de cada tipo de estrella. */
    public static double generadorMultiplicadorVida() {
        return valor(GENERADOR_MULTIPLICADOR_VIDA, 1.0);
    }

    /** Multiplica la energia base de cada tipo de estrella. */
    public static double generadorMultiplicador() {
        return valor(GENERADOR_MULTIPLICADOR, 1.0);
    }

    /**
     * Ticks a black hole produces per item of matter fed, 200 by default.
     */
    public static int generadorTicksPorMateria() {
        return valor(GENERADOR_TICKS_MATERIA, 200);
    }

    /** Parte de vida que gasta por tick una estrella con un solo crisol en el borde de la maquina. */
    public static float fundicionGastoPorTick() {
        // Fraction of life used per tick: minutes × 1200 ticks. With the default 30 minutes that
        // is 1/36000. The config minimum of 1 keeps the divisor non-zero.
        return 1f / (valor(FUNDICION_MINUTOS_VIDA, 30) * 1200f);
    }

    /** FE por tick mientras se extrae gas. */
    public static int condensadorConsumo() {
        return valor(CONDENSADOR_CONSUMO, 60);
    }

    /** Multiplica el caudal que da cada nebula. */
    public static float condensadorCaudal() {
        // Narrowed from the stored double to float for callers.
        return (float) valor(CONDENSADOR_CAUDAL, 1.0).doubleValue();
    }

    /**
     * FE each processing machine stores, 40000 before the config loads.
     */
    public static int procesadoCapacidad() {
        return valor(PROCESADO_CAPACIDAD, 40000);
    }

    /**
     * Returned as a double; the spec bounds it between 0.1 and 100.
     */
    public static double procesadoVelocidad() {
        return valor(PROCESADO_VELOCIDAD, 1.0);
    }

    /**
     * Per-thousand heat threshold for expensive alloys, 800 by default.
     */
    public static int hornoCalorAleaciones() {
        return valor(HORNO_CALOR_ALEACIONES, 800);
    }

    /** FE por tick a pleno sol de mediodia, segun el tier de la maquina. */
    public static int panelSolarProduccion(int tier) {
        // Same clamping as every Lista. After alCargar migrates the list, this returns the updated
        // values.
        return PANEL_SOLAR_PRODUCCION.de(tier);
    }

    public static boolean punteriaManual() {
        return valor(PUNTERIA_MANUAL, true);
    }

    public static boolean punteriaAsistencia() {
        return valor(PUNTERIA_ASISTENCIA, true);
    }

    public static boolean construccionActiva() {
        return valor(CONSTRUCCION_ACTIVA, true);
    }

    public static boolean hitboxFantasma() {
        return valor(HITBOX_FANTASMA, true);
    }

    public static boolean tabletaAlEntrar() {
        return valor(TABLETA_AL_ENTRAR, true);
    }

    public static boolean cargadorSolarCurios() {
        return valor(CARGADOR_SOLAR_CURIOS, true);
    }

    /**
     * Each drone getter below passes the same default that its spec entry declares, so behaviour
     * matches before and after loading with an untouched file.
     */
    public static int dronVida() { return valor(DRON_VIDA, 80); }

    /** Velocidad maxima de crucero, en bloques por tick. */
    public static double dronVelocidad() { return valor(DRON_VELOCIDAD, 0.45); }

    public static double dronAceleracion() { return valor(DRON_ACELERACION, 0.04); }

    public static double dronDeceleracion() { return valor(DRON_DECELERACION, 0.06); }

    public static int dronAlturaPatrulla() { return valor(DRON_ALTURA, 5); }

    public static int dronEnergia() { return valor(DRON_ENERGIA, 20000); }

    public static int dronCosteDisparo() { return valor(DRON_COSTE_DISPARO, 100); }

    public static int dronRecarga() { return valor(DRON_RECARGA, 50); }

    public static double dronReparacion() { return valor(DRON_REPARACION, 0.1); }

    public static int dronDeteccion() { return valor(DRON_DETECCION, 28); }

    public static boolean dronAtacarJugadores() { return valor(DRON_ATACAR_JUGADORES, true); }

    /** Solo si el ajuste lo permite y el servidor tiene el PvP activado. */
    public static boolean defensasContraJugadores(Level nivel) {
        // Evaluates left to right and stops early. If the setting is off, the server is never
        // queried. If the level has no server, the result is false instead of dereferencing null.
        return dronAtacarJugadores() && nivel.getServer() != null && nivel.getServer().isPvpAllowed();
    }

    /**
     * Stored as a double and returned as a float for damage calls.
     */
    public static float dronDanoCriatura() { return valor(DRON_DANO_CRIATURA, 3.0).floatValue(); }

    public static float dronDanoJugador() { return valor(DRON_DANO_JUGADOR, 2.5).floatValue(); }

    public static boolean dronSacudidaCamara() { return valor(DRON_SACUDIDA, true); }

    /**
     * Hangar battery in FE, two million by default.
     */
    public static int hangarCapacidad() { return valor(HANGAR_CAPACIDAD, 2000000); }

    public static int hangarEntrada() { return valor(HANGAR_ENTRADA, 10000); }

    /** FE por tick de la antena encendida, segun su nivel. */
    public static int hangarAntena(int nivel) { return HANGAR_ANTENA.de(nivel); }

    public static int hangarRecarga() { return valor(HANGAR_RECARGA, 250); }

    /**
     * Stored as a double and returned as a float.
     */
    public static float hangarReparacionVida() { return valor(HANGAR_REPARACION_VIDA, 0.1).floatValue(); }

    public static int hangarReparacionCoste() { return valor(HANGAR_REPARACION_COSTE, 20); }

    /**
     * FE charged for each hatch cycle, 500 by default.
     */
    public static int hangarCiclo() { return valor(HANGAR_CICLO, 500); }

    public static boolean hangarAura() { return valor(HANGAR_AURA, true); }

    /** Al cargar esta configuracion, migra las listas que tienen valores antiguos. */
    public static void alCargar(ModConfigEvent evento) {
        // Compared by identity, so load events for any other config spec are ignored. Migration
        // only touches this mod's file.
        if (evento.getConfig().getSpec() != SPEC) {
            return; // el evento es de otra configuracion
        }
        // Actualiza la produccion del panel solar escrita con los valores por defecto anteriores.
        PANEL_SOLAR_PRODUCCION.migrar();
    }

    /**
     * Antes de que cargue la configuracion se devuelve el valor por defecto.
     */
    private static <T> T valor(ModConfigSpec.ConfigValue<T> v, T porDefecto) {
        // Picks the stored value only once SPEC is loaded, otherwise the literal passed by the
        // caller. Those literals duplicate the spec defaults, so changing a default in the static
        // block means changing the matching getter too.
        return SPEC.isLoaded() ? v.get() : porDefecto;
    }

    /**
     * Un valor entero por tier, guardado como lista en la configuracion.
     */
    private static final class Lista {
        /**
         * Declared with List<? extends Integer> because defineList stores it that way. Elements
         * pass the validator only if they are Integers between 0 and the list's bound.
         */
        private final ModConfigSpec.ConfigValue<List<? extends Integer>> valor;
        /**
         * Immutable copy of the constructor defaults. It is both the spec default and the fallback
         * used before loading or when the stored list is empty.
         */
        private final List<Integer> porDefecto;
        /**
         * Stays null unless conAntiguo is called; migrar then does nothing. Only the solar panel
         * list sets it.
         */
        private List<Integer> antiguo;

        /**
         * Reads the static RUTA at the moment of construction, so each Lista must be created while
         * RUTA holds its section's path.
         */
        Lista(ModConfigSpec.Builder b, String nombre, String comentario, int tope, Integer... porTier) {
            this.porDefecto = List.of(porTier);
            // The description gains the tier range and bound. New elements added in a config
            // editor start at 0 through the supplier, which passes the validator for any bound.
            this.valor = b.comment(comentario + " (tiers 1–5, 0 to " + tope + ")")
                .translation(CLAVE_CONFIG + RUTA + nombre)
                .defineList(nombre, porDefecto, () -> 0,
                    o -> o instanceof Integer i && i >= 0 && i <= tope);
        }

        /** Valores por defecto anteriores, para migrar la configuracion ya escrita. */
        Lista conAntiguo(Integer... porTier) {
            // Returns this so it can be chained straight onto the constructor, as the solar panel
            // field does.
            this.antiguo = List.of(porTier);
            return this;
        }

        /**
         * Only meaningful after the config has loaded, since it reads and writes the stored value.
         * alCargar calls it from the load event.
         */
        void migrar() {
            if (antiguo == null) {
                return;
            }
            // Hands the current list, the old defaults and the new defaults to
            // MigracionConfig.migrar and keeps whatever list it returns.
            List<Integer> migrada = MigracionConfig.migrar(valor.get(), antiguo, porDefecto);
            // Solo se guarda si la migracion cambia algo.
            if (migrada.equals(valor.get())) {
                return;
            }
            // set changes the value in memory and save writes the file, so the migration persists
            // to the next start.
            valor.set(migrada);
            valor.save();
        }

        /**
         * Turns a 1-based tier into a list index and clamps it, so any int is accepted.
         */
        int de(int tier) {
            // Antes de cargar la configuracion se usan los valores por defecto.
            List<? extends Integer> l = SPEC.isLoaded() ? valor.get() : porDefecto;
            // An empty stored list would make the index below invalid, so the defaults are used
            // instead.
            if (l.isEmpty()) {
                l = porDefecto;
            }
            // With five entries: tier 0 gives index max(0, min(4, -1)) = 0, tier 3 gives index 2,
            // and tier 9 gives index min(4, 8) = 4, the last entry.
            return l.get(Math.max(0, Math.min(l.size() - 1, tier - 1)));
        }
    }
}
