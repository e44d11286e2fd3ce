// Stand-in for Minecraft's DamageSources: the kinds of damage the host deals.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public final class DamageSources {
    public DamageSource mobAttack(LivingEntity attacker) { return new DamageSource("mob_attack", attacker, attacker); }
    public DamageSource playerAttack(Player attacker) { return new DamageSource("player_attack", attacker, attacker); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return new DamageSource("arrow", arrow, owner); }
    public DamageSource trident(Entity trident, @Nullable Entity owner) { return new DamageSource("trident", trident, owner); }
    public DamageSource explosion(@Nullable Entity source) { return new DamageSource("explosion", null, source); }
    public DamageSource magic() { return new DamageSource("magic", null, null); }
    public DamageSource lava() { return new DamageSource("lava", null, null); }
    public DamageSource onFire() { return new DamageSource("on_fire", null, null); }
    public DamageSource drown() { return new DamageSource("drown", null, null); }
}
