// Stand-in for Minecraft's ConditionUserBuilder: only what Servus calls.
package net.minecraft.world.level.storage.loot.predicates;

public interface ConditionUserBuilder<T extends ConditionUserBuilder<T>> {
    T when(LootItemCondition.Builder condition);
}
