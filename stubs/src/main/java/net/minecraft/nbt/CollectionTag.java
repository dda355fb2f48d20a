// Stand-in for Minecraft's CollectionTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract boolean setTag(int index, Tag tag);
    public abstract boolean addTag(int index, Tag tag);
    public abstract byte getElementType();
}
