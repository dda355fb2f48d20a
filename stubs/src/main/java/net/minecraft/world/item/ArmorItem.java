// Stand-in for Minecraft's ArmorItem (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
  protected final Type type;
  protected final Holder<ArmorMaterial> material;

  public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
    super(properties);
    this.material = material;
    this.type = type;
  }

  public Type getType() { return type; }

  public Holder<ArmorMaterial> getMaterial() { return material; }

  public int getDefense() { return material.value().getDefense(type); }

  public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

  /** Puts the armour on when its slot is free. */
  @Override
  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
    ItemStack held = player.getItemInHand(hand);
    // An occupied slot makes the use fail in this stub, unlike Minecraft, which swaps the worn
    // piece into the hand.
    if (!player.getItemBySlot(type.getSlot()).isEmpty()) return InteractionResultHolder.fail(held);
    player.setItemSlot(type.getSlot(), held.copyWithCount(1));
    held.consume(1, player);
    return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
  }

  public enum Type {
    HELMET(EquipmentSlot.HEAD, "helmet"),
    CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
    LEGGINGS(EquipmentSlot.LEGS, "leggings"),
    BOOTS(EquipmentSlot.FEET, "boots"),
    BODY(EquipmentSlot.BODY, "body");

    private final EquipmentSlot slot;
    private final String name;

    Type(EquipmentSlot slot, String name) {
      this.slot = slot;
      this.name = name;
    }

    public EquipmentSlot getSlot() { return slot; }

    public String getName() { return name; }
  }
}
