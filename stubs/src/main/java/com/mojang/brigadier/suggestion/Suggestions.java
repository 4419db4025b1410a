package com.mojang.brigadier.suggestion;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /**
     * Brigadier's merge also widens suggestions to one shared range; here each keeps its own
     * start.
     */
    public static Suggestions merge(List<Suggestions> all) {
        List<Suggestion> out = new ArrayList<>();
        for (Suggestions s : all) {
            for (Suggestion x : s.suggestions) if (!out.contains(x)) out.add(x);
        }
        out.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        return new Suggestions(out);
    }
}
