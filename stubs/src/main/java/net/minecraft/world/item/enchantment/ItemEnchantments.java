/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = levels;
    }

    /**
     * Besides an exact holder key, this stub also takes any holder whose value is the same object.
     * The game looks up the holder key alone.
     */
    public int getLevel(Holder<Enchantment> enchantment) {
        Integer l = levels.get(enchantment);
        if (l != null) return l;
        for (Map.Entry<Holder<Enchantment>, Integer> e : levels.entrySet()) {
            if (e.getKey().value() == enchantment.value()) return e.getValue();
        }
        return 0;
    }

    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>(levels);
        if (level <= 0) m.remove(enchantment);
        else m.put(enchantment, level);
        return new ItemEnchantments(m);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public int size() {
        return levels.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }
}
