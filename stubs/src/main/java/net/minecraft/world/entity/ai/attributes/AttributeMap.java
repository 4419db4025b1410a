/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;

/**
 * Creates instances lazily from its supplier and caches them; an attribute the supplier lacks
 * yields null and is not cached.
 */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, supplier::createInstance);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance inst = instances.get(attribute);
        return inst != null && inst.hasModifier(id);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getBaseValue();
    }

    /** Every attribute this map holds that clients are told about. */
    public Collection<AttributeInstance> getSyncableAttributes() {
        // The game lists only instances already created, but this stub first creates one for every
        // attribute its supplier holds.
        for (Holder<Attribute> a : supplier.baseValues().keySet()) getInstance(a);
        return instances.values().stream().filter(i -> i != null && i.getAttribute().value().isClientSyncable()).toList();
    }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance o : other.instances.values()) {
            if (o == null) continue;
            AttributeInstance mine = getInstance(o.getAttribute());
            if (mine != null) mine.replaceFrom(o);
        }
    }
}
