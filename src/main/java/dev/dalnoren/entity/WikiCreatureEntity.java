/*
 * A placeholder monster, on its first server tick, spawns the creature registered under its saved
 * "Creature" name at its own position and rotation. It copies its persistence flag and tags to
 * that creature and then removes itself. An empty or unknown name simply makes the placeholder
 * vanish.
 */
package dev.dalnoren.entity;

import dev.dalnoren.entity.creature.LotmCreature;
import dev.dalnoren.registry.ModCreatures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * 占位实体：在服务端第一次 tick 时就地换成 Creature 名对应的 {@code lotm} 魔物
 * （继承位置、朝向、持久化与标签），然后自行移除。
 */
public class WikiCreatureEntity extends Monster {

	/**
	 * Only readAdditionalSaveData sets this field; the empty default skips the lookup.
	 */
	private String creature = "";

	public WikiCreatureEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes();
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel server) || isRemoved()) {
			return;
		}
		// A null from ModCreatures.type for an unknown name is handled like an empty name.
		EntityType<? extends LotmCreature> target = this.creature.isEmpty() ? null : ModCreatures.type(this.creature);
		if (target != null) {
			LotmCreature summoned = target.create(server);
			if (summoned != null) {
				summoned.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
				// CONVERSION is passed as the spawn reason, with no extra spawn data.
				summoned.finalizeSpawn(server, server.getCurrentDifficultyAt(blockPosition()), MobSpawnType.CONVERSION, null);
				if (this.isPersistenceRequired()) {
					summoned.setPersistenceRequired();
				}
				for (String tag : this.getTags()) {
					summoned.addTag(tag);
				}
				server.addFreshEntity(summoned);
			}
		}
		// Discarded on the first server tick whether or not a replacement was created.
		this.discard();
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing key reads as an empty string, which leads to no replacement.
		this.creature = tag.getString("Creature");
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putString("Creature", this.creature);
	}
}
