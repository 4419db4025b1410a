package dev.dalnoren.ability;

public enum AbilityType {
    ACTIVE, TOGGLE, PASSIVE;

    /** Case-insensitive; a missing or unknown value is ACTIVE. */
    public static AbilityType parse(String s) {
        // A typo also falls back to ACTIVE instead of failing.
        return switch (s == null ? "active" : s.toLowerCase()) {
            case "toggle" -> TOGGLE;
            case "passive" -> PASSIVE;
            default -> ACTIVE;
        };
    }
}
