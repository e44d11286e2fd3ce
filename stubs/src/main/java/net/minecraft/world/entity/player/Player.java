// Stand-in for Minecraft's Player: only what TinyMeMod uses; inventory, abilities, food, sleeping, crouching, menus.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.OptionalInt;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final String name;
    private boolean crouching;
    private @Nullable BlockPos sleepingPos;
    public @Nullable AbstractContainerMenu containerMenu;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public String getPlainTextName() { return name; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCrouching() { return crouching; }
    public void setShiftKeyDown(boolean value) { crouching = value; }

    @Override
    public boolean isSleeping() { return sleepingPos != null; }

    public void startSleeping(BlockPos bed) { sleepingPos = bed; }
    public void stopSleeping() { sleepingPos = null; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.equipment(slot); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setEquipment(slot, stack); }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** Closes the open menu; a stack still carried on the cursor goes back to the inventory. */
    public void closeContainer() {
        if (containerMenu != null) inventory.add(containerMenu.getCarried());
        // In this stub no menu stays open. In Minecraft the player falls back to its own inventory
        // menu instead of none.
        containerMenu = null;
    }

    /** A right click on an entity with the given hand. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity instanceof Mob mob ? mob.interact(this, hand) : InteractionResult.PASS;
    }

    /** A melee hit on the entity with what the main hand holds. */
    public void attack(Entity target) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // Damage here is the attack attribute alone. Minecraft's attack also scales it by the
        // attack cooldown and adds critical hits, knockback and enchantment bonuses.
        float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        if (target.hurtServer(level, damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

}
