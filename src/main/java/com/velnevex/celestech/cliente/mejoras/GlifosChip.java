/*
 * Holds a fixed six-by-six pattern for each TipoMejora, built once when the class loads, and hands
 * it out by type. Each pattern is six strings of six characters, 'X' or '.', listed top row first.
 * de falls back to the RED pattern for any type without its own entry.
 */
package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.mejoras.TipoMejora;

import java.util.EnumMap;
import java.util.Map;

final class GlifosChip {

    /**
     * Filled only in the static block below and never written afterwards. Once the class has
     * initialised, de only reads from it.
     */
    private static final Map<TipoMejora, String[]> GLIFOS = new EnumMap<>(TipoMejora.class);

    static {
        // All entries keep six rows of exactly six characters each, so a new entry should follow
        // the same shape.
        GLIFOS.put(TipoMejora.VELOCIDAD, new String[] {
                "...X..", "..X...", "..XX..", "...X..", "..X...", "..X..." });
        GLIFOS.put(TipoMejora.EFICIENCIA, new String[] {
                "......", "...XX.", "..XXX.", ".XXX..", ".X....", "......" });
        GLIFOS.put(TipoMejora.RENDIMIENTO, new String[] {
                "..XX..", ".XXXX.", "XXXXXX", "XXXXXX", ".XXXX.", "..XX.." });
        GLIFOS.put(TipoMejora.CAPACIDAD, new String[] {
                "XXXXXX", "......", "XXXXXX", "......", "XXXXXX", "......" });
        GLIFOS.put(TipoMejora.ESTABILIDAD, new String[] {
                "..XX..", "..XX..", "..XX..", "..XX..", ".XXXX.", ".XXXX." });
        GLIFOS.put(TipoMejora.RECICLAJE, new String[] {
                ".XXXX.", "X....X", "X....X", "X..X.X", ".XXXX.", "......" });
        GLIFOS.put(TipoMejora.ANALISIS, new String[] {
                ".XXX..", "X...X.", "X...X.", ".XXX..", "....X.", ".....X" });
        GLIFOS.put(TipoMejora.FLOTA, new String[] {
                ".X..X.", "XXXXXX", ".X..X.", "......", ".X..X.", "XXXXXX" });
        GLIFOS.put(TipoMejora.BODEGA, new String[] {
                "XXXXXX", "X....X", "X.XX.X", "X.XX.X", "X....X", "XXXXXX" });
        GLIFOS.put(TipoMejora.PROSPECCION, new String[] {
                "..XX..", ".X..X.", "X.XX.X", "X.XX.X", ".X..X.", "..XX.." });
        GLIFOS.put(TipoMejora.REGRESO, new String[] {
                "..X...", ".XX...", "XXXXXX", ".XX...", "..X...", "......" });
        GLIFOS.put(TipoMejora.CAUDAL, new String[] {
                "..X...", "XXXXXX", "..X...", "...X..", "XXXXXX", "...X.." });
        GLIFOS.put(TipoMejora.PUNTERIA, new String[] {
                "..XX..", "..XX..", "XX..XX", "XX..XX", "..XX..", "..XX.." });
        GLIFOS.put(TipoMejora.ESCANER, new String[] {
                "......", ".XXXX.", "X.XX.X", "X.XX.X", ".XXXX.", "......" });
        GLIFOS.put(TipoMejora.CADENCIA, new String[] {
                "..X..X", ".XX.XX", "XXXXXX", ".XX.XX", "..X..X", "......" });
        GLIFOS.put(TipoMejora.REPARACION, new String[] {
                "..XX..", "..XX..", "XXXXXX", "XXXXXX", "..XX..", "..XX.." });
        GLIFOS.put(TipoMejora.ALCANCE, new String[] {
                "..XXX.", "..X...", "..X...", "..X...", "XXX...", "X....." });
        GLIFOS.put(TipoMejora.GRUA, new String[] {
                "XXXXXX", "X..X..", "X..X..", "...X..", "...X..", "..XX.." });
        GLIFOS.put(TipoMejora.COMBUSTION, new String[] {
                "..X...", "..XX..", ".XXXX.", "XXXXXX", "XXXXXX", ".XXXX." });
        GLIFOS.put(TipoMejora.SEGUIDOR, new String[] {
                "X..X.X", ".XXXX.", ".XXXX.", ".XXXX.", ".XXXX.", "X.X..X" });
        GLIFOS.put(TipoMejora.RASTREO, new String[] {
                "X.....", "..XXX.", ".XXXXX", ".XX.XX", ".XXXX.", ".....X" });
        GLIFOS.put(TipoMejora.BLINDAJE, new String[] {
                "XXXXXX", "X....X", "X....X", ".X..X.", "..XX..", "......" });
        GLIFOS.put(TipoMejora.AISLAMIENTO, new String[] {
                ".X..X.", "X..X..", ".X..X.", "X..X..", "......", "XXXXXX" });
        GLIFOS.put(TipoMejora.REFRIGERACION, new String[] {
                "X.XX.X", ".XXXX.", "XXXXXX", "XXXXXX", ".XXXX.", "X.XX.X" });
        GLIFOS.put(TipoMejora.CARGA_AUTOMATICA, new String[] {
                "..X...", "..XX..", "XXXXXX", "..XX..", "..X...", "......" });
        GLIFOS.put(TipoMejora.TELEMETRIA, new String[] {
                ".X..X.", "X.XX.X", "X.XX.X", ".X..X.", "..XX..", "..XX.." });
        // RED doubles as the fallback in de, so this entry must stay. Without it, de would return
        // null for any unmapped type.
        GLIFOS.put(TipoMejora.RED, new String[] {
                "XXXXXX", "XXXXXX", "XXXXXX", ".XXXX.", "..XX..", "......" });
    }

    private GlifosChip() {}

    /**
     * Returns the map's own array, not a copy, so callers must treat it as read-only or they
     * change the pattern for every later caller. A type with no entry yields the RED pattern, and
     * so does null, which EnumMap.get treats as absent. The fallback is looked up on every call,
     * even when it goes unused.
     */
    static String[] de(TipoMejora tipo) {
        return GLIFOS.getOrDefault(tipo, GLIFOS.get(TipoMejora.RED));
    }
}
