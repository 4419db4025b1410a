package dev.dalnoren.data;

/** Reference to an ingredient mentioned inside a sequence text. */
public record IngredientRef(String id, String name) {

    /** Placeholder id used for the sequence characteristic item. */
    public static final String CHARACTERISTIC = "characteristic";

    /** Placeholder id used for the uniqueness item. */
    public static final String UNIQUENESS = "uniqueness";

    /**
     * Pathway loading skips refs with either placeholder id, so these never get an IngredientInfo
     * entry.
     */
    public boolean isCharacteristic() {
        return CHARACTERISTIC.equals(id);
    }

    public boolean isUniqueness() {
        return UNIQUENESS.equals(id);
    }
}
