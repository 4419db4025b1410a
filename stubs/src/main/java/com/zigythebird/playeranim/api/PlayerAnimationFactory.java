/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.zigythebird.playeranim.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    /** Registered animation layers, each made once per player, ordered by priority. */
    final class FactoryHolder {
        private final List<Entry> factories = new ArrayList<>();

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.removeIf(e -> e.id().equals(id));
            factories.add(new Entry(id, priority, factory));
            factories.sort(Comparator.comparingInt(Entry::priority));
        }

        public List<IAnimation> createLayers(AbstractClientPlayer player) {
            List<IAnimation> out = new ArrayList<>();
            for (Entry e : factories) out.add(e.factory().invoke(player));
            return out;
        }

        public List<Entry> entries() { return factories; }

        public record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
        }
    }
}
