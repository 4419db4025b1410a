/*
 * Defines a fixed roster of bosses, each constant bundling its stats, boss bar color, attack
 * timing and render scale, read back through plain accessors. healthAttribute caps the configured
 * health at 1024, and damageScale is the ratio between that capped value and the full health. byId
 * maps a string id back to a constant and falls back to AHAB when nothing matches.
 */
package dev.dalnoren.entity;

import net.minecraft.world.BossEvent;

/** Boss roster: per-boss stats, boss bar color and attack timing. */
public enum BossKind {
    /**
     * Constructor arguments in order: id, maxHealth, attackDamage, moveSpeed, armor, bar color,
     * attackTicks, attackHitTick, renderScale.
     */
    AHAB("ahab", 4200, 30, 0.27, 16, BossEvent.BossBarColor.BLUE, 20, 9, 1.0F),
    WITCH_KING("witch_king", 4400, 32, 0.26, 16, BossEvent.BossBarColor.RED, 22, 10, 1.0F),
    THE_FOOLS_TRUE_FORM("the_fools_true_form", 5200, 38, 0.22, 20, BossEvent.BossBarColor.WHITE, 26, 12, 1.0F),
    HOLLOW_NIGHTWATCHER("hollow_nightwatcher", 4200, 32, 0.28, 16, BossEvent.BossBarColor.PURPLE, 22, 11, 1.0F),
    ARCHIVIST("archivist", 4000, 26, 0.25, 14, BossEvent.BossBarColor.YELLOW, 22, 11, 1.0F),
    FATESPINNER("fatespinner", 4000, 28, 0.30, 12, BossEvent.BossBarColor.GREEN, 20, 10, 1.0F),
    GREENMOTHER("greenmother", 4600, 30, 0.22, 18, BossEvent.BossBarColor.GREEN, 26, 13, 1.0F),
    FILTHY_MONARCH("filthy_monarch", 4400, 34, 0.27, 16, BossEvent.BossBarColor.RED, 24, 12, 1.0F),
    LAWGIVER("lawgiver", 4200, 32, 0.26, 18, BossEvent.BossBarColor.WHITE, 24, 12, 1.0F),
    THE_FOOLS_AVATAR("the_fools_avatar", 1000, 14, 0.30, 10, BossEvent.BossBarColor.WHITE, 16, 7, 1.0F);

    private final String id;
    private final double maxHealth, attackDamage, moveSpeed, armor;
    private final BossEvent.BossBarColor barColor;
    private final int attackTicks, attackHitTick;
    private final float renderScale;

    BossKind(String id, double maxHealth, double attackDamage, double moveSpeed, double armor, BossEvent.BossBarColor barColor, int attackTicks, int attackHitTick, float renderScale) {
        this.id = id;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.moveSpeed = moveSpeed;
        this.armor = armor;
        this.barColor = barColor;
        this.attackTicks = attackTicks;
        this.attackHitTick = attackHitTick;
        this.renderScale = renderScale;
    }

    public String id() {
        return id;
    }

    public double maxHealth() {
        return maxHealth;
    }

    /**
     * Every constant except THE_FOOLS_AVATAR (1000) lists more than 1024 health, so for those the
     * cap applies; for AHAB 4200 becomes 1024.
     */
    public double healthAttribute() {
        return Math.min(1024.0, maxHealth);
    }

    /**
     * Capped over full health: AHAB gives 1024 / 4200 ≈ 0.244, THE_FOOLS_AVATAR gives 1000 / 1000
     * = 1.0. maxHealth must be nonzero or the division is not a real number.
     */
    public float damageScale() {
        return (float) (healthAttribute() / maxHealth);
    }

    public double attackDamage() {
        return attackDamage;
    }

    public double moveSpeed() {
        return moveSpeed;
    }

    public double armor() {
        return armor;
    }

    public BossEvent.BossBarColor barColor() {
        return barColor;
    }

    public int attackTicks() {
        return attackTicks;
    }

    /**
     * In every constant this is below attackTicks, roughly its midpoint, e.g. AHAB hits on tick 9
     * of 20.
     */
    public int attackHitTick() {
        return attackHitTick;
    }

    public float renderScale() {
        return renderScale;
    }

    /**
     * Linear scan over all constants; an unknown or null id matches nothing (equals(null) is
     * false) and yields AHAB rather than null.
     */
    public static BossKind byId(String id) {
        for (BossKind k : values()) {
            if (k.id.equals(id)) return k;
        }
        return AHAB;
    }
}
