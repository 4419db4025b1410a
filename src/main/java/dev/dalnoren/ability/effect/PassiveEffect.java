package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Params;

import java.util.List;

/**
 * Pure passive: occupies an ability slot, does nothing on cast. Its attributes, effects and
 * immunities are exposed for other code to read.
 */
public class PassiveEffect implements AbilityEffect {
    private final List<Attrs.Entry> attributes;
    private final List<Params.EffectSpec> effects;
    private final List<String> immunities;
    private final float immunityAmount;

    public PassiveEffect(Params p) {
        this.attributes = Attrs.parse(p.sub("attributes"));
        this.effects = p.effects("effects");
        this.immunities = p.strings("immunity");
        this.immunityAmount = p.f("amount", 1);
    }

    public List<Attrs.Entry> attributes() { return attributes; }
    public List<Params.EffectSpec> effects() { return effects; }
    public List<String> immunities() { return immunities; }
    public float immunityAmount() { return immunityAmount; }

    @Override public boolean cast(AbilityContext ctx) { return false; }
}
