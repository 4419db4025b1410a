package dev.dalnoren.registry;

import com.mojang.serialization.Codec;

import dev.dalnoren.item.SequenceRef;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom data components — how a stack remembers its pathway and sequence, its
 * ingredient or artifact id, its remaining uses, its chart tier and its guild. The state is
 * persisted and synchronised to clients.
 */
public final class ModComponents {

    /**
     * Each component is written with its Codec when the stack is saved, and with its stream codec
     * when sent to clients. Both codecs must describe the same type. Renaming an id drops the
     * value from existing saved stacks. The integer components use VAR_INT on the wire, so small
     * non-negative counts take fewer bytes, while a negative value takes five.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "lotm");

    /** Which pathway + rank a potion / formula / characteristic is. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SequenceRef>> SEQUENCE =
            COMPONENTS.registerComponentType("sequence", b -> b.persistent(SequenceRef.CODEC)
                    .networkSynchronized(SequenceRef.STREAM_CODEC));

    /** The ingredient id on a mystical-ingredient stack. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> INGREDIENT =
            COMPONENTS.registerComponentType("ingredient", b -> b.persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The artifact id on a sealed-artifact stack. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> ARTIFACT =
            COMPONENTS.registerComponentType("artifact", b -> b.persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Remaining uses of an artifact. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ARTIFACT_USES =
            COMPONENTS.registerComponentType("artifact_uses", b -> b.persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Tier of a star chart. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CHART_TIER =
            COMPONENTS.registerComponentType("chart_tier", b -> b.persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The guild name on a guild tag. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> GUILD =
            COMPONENTS.registerComponentType("guild", b -> b.persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    private ModComponents() {}
}
