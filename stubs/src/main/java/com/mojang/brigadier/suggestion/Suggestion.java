package com.mojang.brigadier.suggestion;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public record Suggestion(int start, String text) {
    public String getText() {
        return text;
    }
}
