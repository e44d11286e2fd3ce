// Stand-in for Minecraft's Creeper: only what TinyMeMod uses; swells when ignited or near its target, then explodes.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private static final double BLAST_RADIUS = 6.0;
    private int swell;
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public void ignite() { ignited = true; }
    public boolean isIgnited() { return ignited; }
    public int getSwellDir() { return swellDir; }

    @Override
    public void tick() {
        super.tick();
        if (!isAlive() || !(level() instanceof ServerLevel level)) return;
        LivingEntity target = getTarget();
        if (!ignited) swellDir = target != null && distanceToSqr(target) < 9.0 ? 1 : -1;
        swell = Math.max(0, swell + (ignited ? 1 : swellDir));
        if (swell >= MAX_SWELL) explode(level);
    }

    /**
     * This stub only hurts living entities within six blocks. Minecraft's creeper makes a real
     * explosion, which can also break blocks.
     */
    private void explode(ServerLevel level) {
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(BLAST_RADIUS),
                candidate -> candidate != this && candidate.isAlive())) {
            double distance = Math.sqrt(victim.distanceToSqr(this));
            if (distance < BLAST_RADIUS) {
                victim.hurtServer(level, damageSources().explosion(this), (float) (24.0 * (1.0 - distance / BLAST_RADIUS)));
            }
        }
        discard();
    }
}
