/*
 * Checks the companion's level and reserve bookkeeping on a bare CompanionState, with no world
 * running. Kills passed to recordKill raise the level at set thresholds and the health and attack
 * stats follow the level. Reserve stock taken with takeReserve is held back for a delay after
 * taming, refills once each kind's cooldown has passed, and is withheld once the owner has abused
 * the companion.
 */
package talnetor.tinymemod.entity;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.entity.CompanionState.ReserveKind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompanionStateTest {
    @Test
    void killsRaiseLevelAtThresholdsAndStatsFollow() {
        CompanionState state = new CompanionState();
        // Seven kills at level 0 report no level rise and the eighth does, so the first threshold
        // is eight kills.
        for (int kill = 1; kill < 8; kill++) {
            assertFalse(state.recordKill(false));
        }
        assertTrue(state.recordKill(false));
        assertEquals(1, state.level());
        assertEquals(21.0, state.maxHealth());
        assertEquals(2.25, state.attackDamage());
        // The count starts again after the rise: fifteen kills stay below the next threshold and
        // the sixteenth reaches level 2.
        for (int kill = 1; kill < 16; kill++) {
            assertFalse(state.recordKill(false));
        }
        assertTrue(state.recordKill(false));
        assertEquals(2, state.level());
        state.setProgress(CompanionState.MAX_LEVEL, 0, 0);
        // At MAX_LEVEL, recordKill(true) reports no level rise.
        assertFalse(state.recordKill(true));
        assertEquals(31.0, state.maxHealth());
        assertEquals(4.5, state.attackDamage());
    }

    @Test
    void reserveWaitsAfterTamingAndIsWithheldFromAbusiveOwner() {
        CompanionState state = new CompanionState();
        state.armTameReserveDelay(1_000L);
        assertFalse(state.reserveAvailable(ReserveKind.ARROW, 1_000L));
        long later = 1_000L + CompanionState.TAME_RESERVE_DELAY_TICKS;
        assertTrue(state.takeReserve(ReserveKind.ARROW, later));
        // Taking one arrow leaves 19 of 20, and one ARROW cooldown later the stock is back to 20.
        assertEquals(19, state.reserveCount(ReserveKind.ARROW, later));
        assertEquals(20, state.reserveCount(ReserveKind.ARROW, later + ReserveKind.ARROW.cooldownTicks()));
        assertFalse(state.reserveAvailable(ReserveKind.TOTEM, later), "totem needs level 4");
        // Three abuses are enough to withhold even the arrow reserve that was available just
        // before.
        for (int abuse = 0; abuse < 3; abuse++) {
            state.applyExperience(CompanionState.Experience.OWNER_ABUSED_COMPANION);
        }
        assertFalse(state.reserveAvailable(ReserveKind.ARROW, later));
    }
}
