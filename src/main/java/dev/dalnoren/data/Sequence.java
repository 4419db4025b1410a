package dev.dalnoren.data;

import java.util.List;

/**
 * Immutable data for a single sequence of a pathway.
 *
 * Ranks run from 9 down to 0. Ranks 4 and below count as demigod,
 * ranks 2 and below as angel.
 */
public record Sequence(Pathway pathwayRef,
                int rank,
                String id,
                String name,
                List<String> potionDescription,
                int potionColor,
                String characteristic,
                List<String> mainIngredientText,
                List<String> supplementaryIngredientText,
                List<IngredientRef> mainIngredients,
                List<IngredientRef> supplementaryIngredients,
                List<String> ritual,
                List<String> actingMethod,
                List<LoreEntry> traits,
                List<LoreEntry> abilities) {

    public String pathway() {
        return pathwayRef.id();
    }

    public String title() {
        return "Sequence " + rank + ": " + name;
    }

    /**
     * Ranks 2 and below count as both angel and demigod.
     */
    public boolean isDemigod() {
        return rank <= 4;
    }

    public boolean isAngel() {
        return rank <= 2;
    }


    /** Brewing takes the first two listed main ingredients. */
    public List<IngredientRef> brewingMainIngredients() {
        // With more than two entries this returns a subList view, so [a, b, c] gives [a, b].
        // Otherwise it returns the list itself.
        return mainIngredients.size() > 2 ? mainIngredients.subList(0, 2) : mainIngredients;
    }

    @Override
    public String toString() {
        return pathwayRef.id() + "/" + rank;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the pathway id plus the rank only. Every other field is ignored, in line
        // with hashCode().
        return o instanceof Sequence s && s.rank == rank && s.pathwayRef.id().equals(pathwayRef.id());
    }

    @Override
    public int hashCode() {
        return pathwayRef.id().hashCode() * 31 + rank;
    }
}
