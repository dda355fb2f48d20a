// Stand-in for Minecraft's EntityDataSerializers (the game cannot be had here): only the serializers CelesTech uses.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(
            new StreamCodec<RegistryFriendlyByteBuf, Integer>() {
                @Override public Integer decode(RegistryFriendlyByteBuf buf) { return readVarInt(buf); }
                @Override public void encode(RegistryFriendlyByteBuf buf, Integer v) { writeVarInt(buf, v); }
            });
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(
            new StreamCodec<RegistryFriendlyByteBuf, Float>() {
                @Override public Float decode(RegistryFriendlyByteBuf buf) { return buf.readFloat(); }
                @Override public void encode(RegistryFriendlyByteBuf buf, Float v) { buf.writeFloat(v); }
            });
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(
            new StreamCodec<RegistryFriendlyByteBuf, Boolean>() {
                @Override public Boolean decode(RegistryFriendlyByteBuf buf) { return buf.readBoolean(); }
                @Override public void encode(RegistryFriendlyByteBuf buf, Boolean v) { buf.writeBoolean(v); }
            });
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(
            new StreamCodec<RegistryFriendlyByteBuf, Byte>() {
                @Override public Byte decode(RegistryFriendlyByteBuf buf) { return buf.readByte(); }
                @Override public void encode(RegistryFriendlyByteBuf buf, Byte v) { buf.writeByte(v); }
            });

    private static void writeVarInt(ByteBuf buf, int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
    }

    /**
     * Minecraft's VarInt reader throws once a value runs past five bytes; this loop has no such
     * limit and keeps reading while the high bit is set.
     */
    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
