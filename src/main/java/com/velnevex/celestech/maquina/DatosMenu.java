package com.velnevex.celestech.maquina;

import java.util.function.IntSupplier;

import net.minecraft.world.inventory.ContainerData;

/** Lo que el servidor le cuenta al menú de una máquina: un puñado de enteros leídos de suppliers. */
public final class DatosMenu implements ContainerData {

    private final IntSupplier[] valores;

    private DatosMenu(IntSupplier[] valores) {
	this.valores = valores;
    }

    /**
     * Los datos, en el orden de sus índices.
     *
     * @param valores un supplier por índice
     */
    public static DatosMenu de(IntSupplier... valores) {
	return new DatosMenu(valores);
    }

    /** La proporción actual/máximo en milésimas, entre 0 y 1000; 0 si el máximo no es positivo. */
    public static int permil(long actual, long maximo) {
	// Example: 250 of 1000 gives 250; 3 of 2 is capped at 1000; a negative current gives 0.
	return maximo <= 0 ? 0 : (int) Math.max(0, Math.min(1000, actual * 1000 / maximo));
    }

    /**
     * Los 16 bits bajos de un número, como short con signo.
     *
     * @param valor el número entero
     */
    public static int bajo(int valor) {
	// Cast to short so the half survives being sent as a signed 16-bit value; unir masks it back.
	return (short) (valor & 0xFFFF);
    }

    /**
     * Los 16 bits altos de un número, como short con signo.
     *
     * @param valor el número entero
     */
    public static int alto(int valor) {
	return (short) (valor >>> 16);
    }

    /**
     * Vuelve a unir las dos mitades de un número.
     *
     * @param bajo  la mitad baja
     * @param alto  la mitad alta
     */
    public static int unir(int bajo, int alto) {
	// Example: bajo 0x1234 and alto 0x0001 give 0x00011234; the low mask undoes the sign extension
	// of bajo.
	return (alto << 16) | (bajo & 0xFFFF);
    }

    @Override
    public int get(int i) {
	// Out-of-range indices read as 0 instead of throwing.
	return i < 0 || i >= valores.length ? 0 : valores[i].getAsInt();
    }

    @Override
    public void set(int i, int valor) {
	// solo lectura: los valores salen de los suppliers
    }

    @Override
    public int getCount() {
	return valores.length;
    }
}
