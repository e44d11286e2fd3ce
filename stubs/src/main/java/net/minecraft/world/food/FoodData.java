// Stand-in for Minecraft's FoodData: only what TinyMeMod uses.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { foodLevel = Math.clamp(value, 0, 20); }
    public void eat(FoodProperties food) { setFoodLevel(foodLevel + food.nutrition()); }
}
