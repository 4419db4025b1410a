/*
 * Moves the level's clock to the next day or night, or sets clear, rain or thunder weather for a
 * configured time, then plays a sound and the weather visual. The mode and duration come from the
 * ability parameters at construction.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.sounds.SoundEvents;

public class WeatherEffect implements AbilityEffect {

    private final String mode;
    private final float duration;

    public WeatherEffect(Params params) {
        this.mode = params.s("mode", "thunder");
        this.duration = params.f("duration", 120f);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // The cast fails, changing nothing, when weather abilities are off in config or the
        // dimension has no skylight.
        if (!LotmConfig.weatherAbilities() || !ctx.level.dimensionType().hasSkyLight()) return false;
        int ticks = Math.round(duration * 20f);
        if (mode.equals("night") || mode.equals("day")) {
            long now = ctx.level.getDayTime();
            long target = mode.equals("night") ? 18000L : 6000L;
            // Goes back to the start of the current day and adds the target time, moving one full
            // day ahead if that moment has already passed. For example, night at time 20000 gives
            // 0 + 18000, which is not after 20000, so 42000.
            long next = now - Math.floorMod(now, 24000L) + target;
            if (next <= now) next += 24000L;
            ctx.level.setDayTime(next);
            Fx.play(ctx.level, ctx.caster.position(), SoundEvents.BEACON_DEACTIVATE, 2f, 0.5f);
        } else {
            switch (mode) {
                case "clear" -> ctx.level.setWeatherParameters(ticks, 0, false, false);
                case "rain" -> ctx.level.setWeatherParameters(0, ticks, true, false);
                default -> ctx.level.setWeatherParameters(0, ticks, true, true);
            }
            Fx.play(ctx.level, ctx.caster.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 2f, 0.7f);
        }
        Vfx.weather(ctx);
        return true;
    }
}
