package net.neoforged.neoforge.attachment;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.Map;
import java.util.function.Supplier;

/** Data attached to an object by type; the holder supplies the backing map. */
public interface IAttachmentHolder {
    Map<AttachmentType<?>, Object> getAttachmentMap();

    default boolean hasAttachments() {
        return !getAttachmentMap().isEmpty();
    }

    default boolean hasData(AttachmentType<?> type) {
        return getAttachmentMap().containsKey(type);
    }

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        Object v = getAttachmentMap().get(type);
        if (v == null) {
            v = type.createDefault(this);
            getAttachmentMap().put(type, v);
        }
        return (T) v;
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) throw new NullPointerException("attachment data");
        return (T) getAttachmentMap().put(type, data);
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    @SuppressWarnings("unchecked")
    default <T> T removeData(AttachmentType<T> type) {
        return (T) getAttachmentMap().remove(type);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
