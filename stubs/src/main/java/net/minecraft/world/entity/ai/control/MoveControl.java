// Stand-in for Minecraft's MoveControl: only what TinyMeMod uses; turns the mob and sets its walking inputs.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl<T extends Mob> {
    protected final T mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(T mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        operation = Operation.MOVE_TO;
    }

    public void strafe(float forward, float right) {
        strafeForwards = forward;
        strafeRight = right;
        speedModifier = 1.0;
        operation = Operation.STRAFE;
    }

    public void setWait() {
        operation = Operation.WAIT;
    }

    public void tick() {
        // Halved here; Minecraft sets the speed to the modifier times movement speed.
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.5);
        switch (operation) {
            case MOVE_TO -> {
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX();
                double dz = wantedZ - mob.getZ();
                double dy = wantedY - mob.getY();
                if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                    mob.setZza(0.0F);
                    return;
                }
                // Snaps to the heading at once; Minecraft turns at most 90 degrees a tick.
                mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                mob.setSpeed(speed);
                mob.setZza(1.0F);
                mob.setXxa(0.0F);
                if (dy > mob.maxStepHeight() && dx * dx + dz * dz < 1.0 && mob.onGround()) mob.getJumpControl().jump();
            }
            case STRAFE -> {
                operation = Operation.WAIT;
                mob.setSpeed(speed);
                mob.setZza(strafeForwards);
                mob.setXxa(strafeRight);
            }
            case WAIT -> mob.setZza(0.0F);
        }
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE }
}
