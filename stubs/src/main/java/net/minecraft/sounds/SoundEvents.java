// Stand-in for Minecraft's SoundEvents (the game cannot be had here): only the vanilla sounds CelesTech names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent ALLAY_AMBIENT_WITHOUT_ITEM = of("entity.allay.ambient_without_item");
    public static final SoundEvent ALLAY_DEATH = of("entity.allay.death");
    public static final SoundEvent ALLAY_HURT = of("entity.allay.hurt");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("block.amethyst_block.resonate");
    public static final Holder<SoundEvent> ARMOR_EQUIP_GENERIC = holder("item.armor.equip_generic");
    public static final Holder<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("item.armor.equip_netherite");
    public static final SoundEvent BEACON_ACTIVATE = of("block.beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = of("block.beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = of("block.beacon.power_select");
    public static final SoundEvent BUCKET_EMPTY = of("item.bucket.empty");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final SoundEvent IRON_DOOR_CLOSE = of("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = of("block.iron_door.open");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = of("block.iron_trapdoor.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = of("block.iron_trapdoor.open");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = of("entity.lightning_bolt.thunder");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = holder("block.note_block.bit");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = holder("block.note_block.hat");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = of("block.respawn_anchor.charge");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");

    /**
     * Creates the event without registering it, whereas Minecraft's own sound constants are
     * entries of the sound event registry.
     */
    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }

    /**
     * Gives a direct holder that belongs to no registry and so carries no key, whereas Minecraft
     * hands out registry reference holders for these sounds.
     */
    private static Holder<SoundEvent> holder(String name) {
        return Holder.direct(of(name));
    }
}
