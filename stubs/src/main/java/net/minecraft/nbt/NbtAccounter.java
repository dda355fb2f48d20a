// Stand-in for Minecraft's NbtAccounter (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

/** Limits how many bytes a read may take. */
public class NbtAccounter {
    private final long limite;
    private long usado;

    public NbtAccounter(long limite) { this.limite = limite; }

    public static NbtAccounter create(long limite) { return new NbtAccounter(limite); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        usado += bytes;
        if (usado > limite) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usado + " bytes where max allowed: " + limite);
    }
}
