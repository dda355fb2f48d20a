/*
 * The four condenser states, read by index from synced menu data.
 */
package com.velnevex.celestech.condensador;

public enum EstadoCondensador {
	REPOSO, APUNTANDO, EXTRAYENDO, VOLVIENDO
}
