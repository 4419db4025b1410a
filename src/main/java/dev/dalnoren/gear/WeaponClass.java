/*
 * Pairs each weapon class with an integer damage value and a float speed value.
 */
package dev.dalnoren.gear;

public enum WeaponClass {
    BLADE(3, -1.8F),
    HEAVY(7, -3.1F),
    FOCUS(1, -2.2F);

    public final int damage;
    public final float speed;

    WeaponClass(int damage, float speed) {
        this.damage = damage;
        this.speed = speed;
    }
}
