package dev.dalnoren.data;

import java.util.List;

/** A named trait or ability with a description and zero or more detail lines. */
public record LoreEntry(String name, String description, List<String> details) {
}
