/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/**
 * This stub's codec keeps only raw text, dropping filtered variants and reading pages as literal
 * text, not serialized components as the game does.
 */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    /** Title and pages as their unfiltered plain text. */
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("title").forGetter(b -> b.title().raw()),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.intRange(0, 3).optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            Codec.STRING.listOf().optionalFieldOf("pages", List.of())
                    .forGetter(b -> b.pages().stream().map(p -> p.raw().getString()).toList()),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, (title, author, generation, pages, resolved) -> new WrittenBookContent(Filterable.passThrough(title),
            author, generation, pages.stream().map(p -> Filterable.<Component>passThrough(Component.literal(p))).toList(),
            resolved)));
}
