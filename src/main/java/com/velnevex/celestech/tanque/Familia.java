package com.velnevex.celestech.tanque;

/** Las dos familias del contenido de un tanque. */
public enum Familia {
    LIQUIDOS("fluid_tank"),
    GASES("gas_tank");

    private final String id;

    Familia(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Only GASES reports true. Migration uses this to choose between the gas and liquid block
     * lists.
     */
    public boolean esGas() {
        return this == GASES;
    }
}
