// Stand-in for Minecraft's Item: only what TinyMeMod uses.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

import java.util.LinkedHashMap;
import java.util.Map;

public class Item {
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
    }

    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return stack.has(DataComponents.FOOD) ? 32 : 0;
    }

    /** Called when a use runs its full duration; returns what is left in the hand. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            // One item is removed even for a player in creative mode, whereas Minecraft leaves a
            // creative player's stack unchanged.
            if (entity instanceof Player player) player.getFoodData().eat(food);
            stack.shrink(1);
        }
        return stack;
    }

    @Override
    public String toString() {
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return key == null ? super.toString() : key.toString();
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            return stacksTo(1).component(DataComponents.MAX_DAMAGE, maxDamage).component(DataComponents.DAMAGE, 0);
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }
    }
}
