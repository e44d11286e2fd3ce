/*
 * Calls CompanionMind.decide directly on hand-built WorldView snapshots, with no server or
 * entities. body places an entity at (x, 64, 0) in the overworld. view sets up the companion at
 * the origin with only a sword and a neutral profile, and the owner at a chosen x. Each test then
 * checks the kind of intent decided and, where it matters, its target or destination.
 */
package talnetor.tinymemod.mind;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.mind.BehaviorModel.*;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class CompanionMindTest {
    private static final EntityId SELF = new EntityId(UUID.randomUUID());
    private static final EntityId OWNER = new EntityId(UUID.randomUUID());
    private static final EntityId ZOMBIE = new EntityId(UUID.randomUUID());

    private static Body body(EntityId id, double x) {
        return new Body(id, "minecraft:overworld", new Vec3(x, 64, 0), 1.0, Set.of());
    }

    /**
     * Apart from the owner's x and the actors, every test built on this helper gets the same
     * snapshot: the value 100, a single main-hand sword, no places, a neutral profile and both
     * trailing flags true.
     */
    private static WorldView view(double ownerX, List<Actor> actors) {
        Resource sword = new Resource(new ResourceId("main_hand"), ResourceKind.SWORD, ResourceLocation.MAIN_HAND,
                1, 1.0, 0.5, Optional.empty(), Set.of());
        return new WorldView(100, body(SELF, 0), Optional.of(body(OWNER, ownerX)), actors, List.of(), List.of(),
                List.of(), List.of(sword), List.of(), Profile.neutral(), true, true);
    }

    @Test
    void farOwnerIsFollowed() {
        // With the owner 40 blocks away and no actors, the intent is Follow.
        assertInstanceOf(Follow.class, new CompanionMind().decide(view(40, List.of()), null).intent());
    }

    @Test
    void hostileBesideOwnerIsEngaged() {
        // The zombie at x 4.5 is 1.5 blocks from the owner at x 3 and is marked as targeting the
        // owner. The intent must be Engage with the zombie's id as its target.
        Actor zombie = new Actor(body(ZOMBIE, 4.5), Relation.HOSTILE, 0.15, 2.0, true, true,
                Set.of(ThreatTrait.MELEE, ThreatTrait.TARGETING_OWNER, ThreatTrait.UNDEAD));
        Intent intent = new CompanionMind().decide(view(3, List.of(zombie)), null).intent();
        assertEquals(ZOMBIE, assertInstanceOf(Engage.class, intent).target().orElseThrow());
    }

    @Test
    void rangedCoverTakesTheSaferOfTwoNearPlaces() {
        Resource bow = new Resource(new ResourceId("main_hand"), ResourceKind.BOW, ResourceLocation.MAIN_HAND,
                1, 1.0, 0.5, Optional.empty(), Set.of());
        Resource arrows = new Resource(new ResourceId("storage:0"), ResourceKind.ARROW, ResourceLocation.STORAGE,
                16, 1.0, 0.5, Optional.empty(), Set.of());
        Actor zombie = new Actor(body(ZOMBIE, 6), Relation.HOSTILE, 0.15, 2.0, true, true,
                Set.of(ThreatTrait.MELEE, ThreatTrait.TARGETING_OWNER, ThreatTrait.UNDEAD));
        // Both covers are close to the same distance from the companion: about 4.24 for "risky"
        // and 4.39 for "safe". The nearer one loses, so the choice follows the risk values of 0.9
        // and 0.1, not the distance.
        List<Place> covers = List.of(new Place("risky", PlaceKind.COVER, new Vec3(3, 64, 3), 0.9, true),
                new Place("safe", PlaceKind.COVER, new Vec3(3, 64, -3.2), 0.1, true));
        WorldView view = new WorldView(100, body(SELF, 0), Optional.of(body(OWNER, -2)), List.of(zombie), List.of(),
                List.of(), List.of(), List.of(bow, arrows), covers, new Profile(0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.9),
                true, true);
        Intent intent = new CompanionMind().decide(view, null).intent();
        assertEquals(new Vec3(3, 64, -3.2), assertInstanceOf(MoveTo.class, intent).destination());
    }

    @Test
    void calmOwnerNearbyLeavesItIdle() {
        // With the owner 3 blocks away and no actors, the intent is Idle.
        assertInstanceOf(Idle.class, new CompanionMind().decide(view(3, List.of()), null).intent());
    }
}
