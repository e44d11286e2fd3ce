// Stand-in for Minecraft's LookControl: only what TinyMeMod uses; turns the mob toward what it looks at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotSpeed;
    private int lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yawSpeed, float pitchSpeed) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yawSpeed, pitchSpeed);
    }

    public void setLookAt(double x, double y, double z, float yawSpeed, float pitchSpeed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yawSpeed;
        xMaxRotSpeed = pitchSpeed;
        lookAtCooldown = 2;
    }

    public void tick() {
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double dy = wantedY - mob.getEyeY();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Turns the body yaw in this stub; Minecraft's look control turns the head yaw and leaves
        // the body to follow.
        mob.setYRot(rotate(mob.getYRot(), yaw, yMaxRotSpeed));
        mob.setXRot(rotate(mob.getXRot(), pitch, xMaxRotSpeed));
    }

    private static float rotate(float from, float to, float max) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.clamp(delta, -max, max);
    }
}
