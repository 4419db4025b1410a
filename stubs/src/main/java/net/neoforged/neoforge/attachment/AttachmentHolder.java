package net.neoforged.neoforge.attachment;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Base class for objects that carry attachments (entities extend it). */
public abstract class AttachmentHolder implements IAttachmentHolder {
    /** The key under which an entity's saved data keeps its attachments. */
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> getAttachmentMap() {
        return attachments;
    }

    /** Every attachment that has a codec and a registered id, keyed by that id; null when there is none. */
    public CompoundTag serializeAttachments() {
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            Optional<Tag> value = encode(e.getKey(), e.getValue());
            if (id == null || value.isEmpty()) continue;
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), value.get());
        }
        return tag;
    }

    /** Reads back what serializeAttachments wrote; unknown ids are skipped. */
    public void deserializeAttachments(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null || type.codec() == null) continue;
            type.codec().parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(v -> attachments.put(type, v));
        }
    }

    /**
     * Copies another holder's attachments as fresh values (through their codec): after a death only the ones
     * marked copyOnDeath, otherwise every serializable one.
     */
    public void copyAttachmentsFrom(AttachmentHolder other, boolean isDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : new ArrayList<>(other.attachments.entrySet())) {
            AttachmentType<?> type = e.getKey();
            if (type.codec() == null || (isDeath && !type.copyOnDeath())) continue;
            encode(type, e.getValue())
                    .flatMap(t -> type.codec().parse(NbtOps.INSTANCE, t).result())
                    .ifPresent(v -> attachments.put(type, v));
        }
    }

    @SuppressWarnings("unchecked")
    private static Optional<Tag> encode(AttachmentType<?> type, Object value) {
        Codec<Object> codec = (Codec<Object>) type.codec();
        return codec == null ? Optional.empty() : codec.encodeStart(NbtOps.INSTANCE, value).result();
    }
}
