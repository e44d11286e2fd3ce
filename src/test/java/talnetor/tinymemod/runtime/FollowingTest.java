/*
 * Runs following on a test server. The first test checks that the companion stops at its formation
 * distance facing the owner. The second checks that it opens a closed door in a wall, passes
 * through, and the door ends up closed again. The third checks that it swims across a sunken pool
 * and climbs out near the owner. Each test builds its terrain, summons the companion beside the
 * owner, moves the owner, and ticks.
 */
package talnetor.tinymemod.runtime;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FollowingTest {
    @Test
    void followsTheOwnerToItsFormationSpotFacingThemAndStops() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        // The owner moves 20 blocks along +x.
        owner.snapTo(20.5, 64.0, 0.5, 90.0F, 0.0F);
        TestHost.tick(server, 200);
        double distance = companion.distanceTo(owner);
        // The formation ring lies 2.5 to 3.5 blocks out; the companion stops within its arrival radius of it.
        assertEquals(3.0, distance, 0.85, "distance " + distance);
        // Minecraft's yaw for looking from the companion to the owner is atan2(-dx, dz) in
        // degrees. For an owner straight along +x, that is atan2(-dx, 0), or -90.
        float facing = (float) Math.toDegrees(Math.atan2(-(owner.getX() - companion.getX()), owner.getZ() - companion.getZ()));
        // The difference is wrapped into -180 to 180 before taking its size. For a yaw of 350
        // against a facing of -10, (360 % 360 + 540) % 360 - 180 gives 0. Up to 20 degrees off is
        // allowed.
        assertEquals(0.0F, Math.abs(((companion.getYRot() - facing) % 360.0F + 540.0F) % 360.0F - 180.0F), 20.0F);
        TestHost.tick(server, 20);
        // Twenty more ticks change the distance by under a thousandth of a block, so the companion
        // has stopped.
        assertEquals(distance, companion.distanceTo(owner), 1.0E-3);
    }

    @Test
    void opensAClosedDoorOnItsWayAndClosesItBehindItself() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = server.overworld();
        // Builds a wall two blocks high at x 10 from z -6 to 6. The door at z 0 replaces the
        // wall's lower block there.
        for (int z = -6; z <= 6; z++) {
            level.setBlockAndUpdate(new BlockPos(10, 64, z), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(10, 65, z), Blocks.STONE.defaultBlockState());
        }
        BlockPos door = new BlockPos(10, 64, 0);
        level.setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        ServerPlayer owner = TestHost.join(server, "Alex", 5.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        // The owner stands on the far side of the wall, so the companion's path runs through the
        // door.
        owner.snapTo(16.5, 64.0, 0.5, 90.0F, 0.0F);
        boolean opened = false;
        // Polls each tick, for at most 200 ticks, until the door reports OPEN.
        for (int tick = 0; tick < 200 && !opened; tick++) {
            TestHost.tick(server, 1);
            opened = level.getBlockState(door).getValue(DoorBlock.OPEN);
        }
        assertTrue(opened);
        // One hundred ticks later the companion must be past x 11 and the door closed again.
        TestHost.tick(server, 100);
        assertTrue(companion.getX() > 11.0, "passed the door: " + companion);
        assertFalse(level.getBlockState(door).getValue(DoorBlock.OPEN));
    }

    @Test
    void swimsAcrossAPoolAndClimbsOntoTheOwnersBank() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = server.overworld();
        // The pool covers x 3 to 9 and z -4 to 4. The ground at y 63 is cleared and water is
        // placed at y 62 and 61, so the bank rises one block above the water.
        for (int x = 3; x <= 9; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 62, z), Blocks.WATER.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 61, z), Blocks.WATER.defaultBlockState());
            }
        }
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        // Within 4 blocks of the floating companion, so no teleport brings it closer: it has to climb out.
        owner.snapTo(12.5, 64.0, 0.5, 90.0F, 0.0F);
        // Waits up to 100 ticks for the companion to start swimming.
        assertTrue(TestHost.tickUntil(server, 100, companion::isSwimming), "swimming: " + companion);
        TestHost.tick(server, 200);
        // After 200 more ticks it must be on the ground, out of the water, and within 4 blocks of
        // the owner.
        assertTrue(companion.onGround() && !companion.isInWater(), "on land: " + companion);
        assertTrue(companion.distanceTo(owner) < 4.0, "near the owner: " + companion);
    }
}
