package dev.dalnoren.registry;

import dev.dalnoren.beyonder.BeyonderData;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Data attached to entities: a player's Beyonder state and the death-pathway bookkeeping. Every
 * attachment here is saved with its holder, so ids must not change.
 */
public final class ModAttachments {

    /**
     * Entries only exist once this register is attached to the mod event bus (LotmMod does so).
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "lotm");

    /**
     * A player's pathway, sequence, vitals and statuses. It is copied to the new player on death,
     * because nothing else carries it across a respawn and the respawn handlers read the old data.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BeyonderData>> BEYONDER =
            ATTACHMENTS.register("beyonder", () -> AttachmentType.builder(() -> new BeyonderData())
                    .serialize(BeyonderData.CODEC).copyOnDeath().build());

    /**
     * The stored legion of a Death Beyonder. The tag is edited in place, and the legion stays with
     * its master through death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DEATH_ARMY =
            compound("death_army", true);

    /**
     * Imprints left by lethal blows. Copied on death: the "underworld" flag set by the fatal blow
     * is read after the respawn to decide where the player wakes.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DEATH_IMPRINT =
            compound("death_imprint", true);

    /**
     * The Lord of the Underworld's hold on a living entity. Any LivingEntity can carry it, and it
     * is saved so a hold survives a reload; a dead holder's data is not carried anywhere.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> LORD_HELD =
            compound("lord_held", false);

    /**
     * A CompoundTag attachment that starts empty and is saved with CompoundTag.CODEC. Callers
     * mutate the returned tag directly, so the default supplier must hand out a fresh tag each
     * time.
     */
    private static DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> compound(
            String id, boolean copyOnDeath) {
        return ATTACHMENTS.register(id, () -> {
            AttachmentType.Builder<CompoundTag> b = AttachmentType.builder(() -> new CompoundTag())
                    .serialize(CompoundTag.CODEC);
            return copyOnDeath ? b.copyOnDeath().build() : b.build();
        });
    }

    private ModAttachments() {}
}
