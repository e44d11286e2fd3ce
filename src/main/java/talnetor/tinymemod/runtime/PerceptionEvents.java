/*
 * Gives each companion that loads a vibration listener, and forwards damage taken by an owning
 * player to that player's companions. Fabric callbacks drive it. Entity load and unload add and
 * remove a per-level Binding. The end of each level tick prunes stale bindings and moves listeners
 * whose companion changed chunk section. Server stop drops all state. The listener turns
 * vibrations caused by hostile mobs into sound cues for the companion runtime.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.mind.BehaviorModel;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.GameEventTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public final class PerceptionEvents {
    /**
     * Listener range in blocks; it also scales cue intensity by distance.
     */
    private static final int LISTENER_RADIUS = 24;
    /**
     * Keyed by level identity, and each level holds its bindings by companion UUID in insertion
     * order. A level's entry is removed once its last binding goes.
     */
    private static final Map<ServerLevel, LinkedHashMap<UUID, Binding>> BINDINGS = new IdentityHashMap<>();

    private PerceptionEvents() {
    }

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register(PerceptionEvents::attach);
        ServerEntityEvents.ENTITY_UNLOAD.register(PerceptionEvents::detach);
        ServerTickEvents.END_LEVEL_TICK.register(PerceptionEvents::moveListeners);
        // Clearing on stop drops every reference to the stopped server's levels and companions.
        ServerLifecycleEvents.SERVER_STOPPED.register(ignored -> BINDINGS.clear());
        ServerLivingEntityEvents.AFTER_DAMAGE.register(
                (damaged, source, baseDamage, damageTaken, blocked) -> {
                    // Only damage that actually got through counts; fully blocked or zero damage
                    // is ignored.
                    if (damaged instanceof Player owner && damageTaken > 0.0F) routeOwnerDamage(owner, source, damageTaken);
                }
        );
    }

    private static void attach(Entity entity, ServerLevel level) {
        if (!(entity instanceof CompanionEntity self)) return;
        LinkedHashMap<UUID, Binding> bindings = BINDINGS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        // A companion already bound under this UUID keeps its existing binding, so a repeated load
        // event never registers a second listener.
        if (bindings.containsKey(self.getUUID())) return;
        Binding binding = new Binding(self);
        bindings.put(self.getUUID(), binding);
        // Registers the listener at the companion's current section, which the Binding constructor
        // has just recorded, so the tick check starts from the same section.
        binding.dynamic.add(level);
    }

    private static void detach(Entity entity, ServerLevel level) {
        if (!(entity instanceof CompanionEntity self)) return;
        LinkedHashMap<UUID, Binding> bindings = BINDINGS.get(level);
        if (bindings == null) return;
        Binding removed = bindings.remove(self.getUUID());
        if (removed != null) removed.dynamic.remove(level);
        // Removes the empty per-level map, as moveListeners also does.
        if (bindings.isEmpty()) BINDINGS.remove(level);
    }

    private static void moveListeners(ServerLevel level) {
        LinkedHashMap<UUID, Binding> bindings = BINDINGS.get(level);
        if (bindings == null) return;
        Iterator<Binding> values = bindings.values().iterator();
        while (values.hasNext()) {
            Binding binding = values.next();
            // Prunes bindings whose companion is removed or now belongs to another level,
            // unregistering the listener first. Removing through the iterator keeps the loop
            // valid.
            if (binding.self.isRemoved() || binding.self.level() != level) {
                binding.dynamic.remove(level);
                values.remove();
                continue;
            }
            // Moves the listener only when the section changed. A companion moving within one
            // section costs just three coordinate conversions per tick.
            if (binding.changedSection()) binding.dynamic.move(level);
        }
        if (bindings.isEmpty()) BINDINGS.remove(level);
    }

    /**
     * Only bindings in the owner's own level are scanned, so companions in other dimensions are
     * not told about the damage.
     */
    private static void routeOwnerDamage(Player owner, DamageSource source, float damageTaken) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        LinkedHashMap<UUID, Binding> bindings = BINDINGS.get(level);
        if (bindings == null) return;
        for (Binding binding : bindings.values()) {
            CompanionEntity self = binding.self;
            if (self.isAlive() && self.ownerSnapshot().isOwner(owner.getUUID()))
                self.runtime().ownerDamaged(source, damageTaken);
        }
    }

    /**
     * Pairs a companion with its dynamic listener and the chunk-section coordinates where that
     * listener was last placed.
     */
    private static final class Binding {
        private final CompanionEntity self;
        private final DynamicGameEventListener<GameEventListener> dynamic;
        private int sectionX;
        private int sectionY;
        private int sectionZ;

        private Binding(CompanionEntity self) {
            this.self = self;
            this.dynamic = new DynamicGameEventListener<>(new Listener(self));
            rememberSection();
        }

        /**
         * Converts block coordinates to sections, so block 35 gives section 2 and block -1 gives
         * -1. It stores the new section when it differs, so each crossing is reported once.
         */
        private boolean changedSection() {
            int x = SectionPos.blockToSectionCoord(self.getBlockX());
            int y = SectionPos.blockToSectionCoord(self.getBlockY());
            int z = SectionPos.blockToSectionCoord(self.getBlockZ());
            if (x == sectionX && y == sectionY && z == sectionZ) return false;
            sectionX = x;
            sectionY = y;
            sectionZ = z;
            return true;
        }

        private void rememberSection() {
            sectionX = SectionPos.blockToSectionCoord(self.getBlockX());
            sectionY = SectionPos.blockToSectionCoord(self.getBlockY());
            sectionZ = SectionPos.blockToSectionCoord(self.getBlockZ());
        }
    }

    private static final class Listener implements GameEventListener {
        private final CompanionEntity self;
        private final PositionSource source;

        private Listener(CompanionEntity self) {
            this.self = self;
            // Hears from the companion's eye height and follows the entity as it moves.
            this.source = new EntityPositionSource(self, self.getEyeHeight());
        }

        @Override
        public PositionSource getListenerSource() {
            return source;
        }

        @Override
        public int getListenerRadius() {
            return LISTENER_RADIUS;
        }

        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 position) {
            // Returning false leaves the event unhandled: dead or unowned companions, and events
            // outside the vibrations tag, produce nothing.
            if (!self.isAlive() || !self.ownerSnapshot().isOwned() || !event.is(GameEventTags.VIBRATIONS)) return false;
            Entity actor = context.sourceEntity();
            Player owner = self.ownerPlayer();
            // Drops events whose actor WorldSensor.allied accepts for this companion and its
            // owner.
            if (WorldSensor.allied(self, owner, actor)) return false;
            double distance = Math.sqrt(self.position().distanceToSqr(position));
            // Linear falloff: at 6 blocks the intensity is 1 - 6/24 = 0.75, and beyond about 22.8
            // blocks it stays at the 0.05 floor.
            double intensity = Math.clamp(1.0 - distance / LISTENER_RADIUS, 0.05, 1.0);
            // A mob counts as hostile if it targets the companion, targets the owner in this
            // level, or recently hurt either one. A null actor or a non-mob is never hostile.
            boolean hostile = actor instanceof Mob mob
                    && (mob.getTarget() == self || (owner != null && owner.level() == level && mob.getTarget() == owner)
                    || WorldSensor.recentlyHurtBy(self, mob)
                    || (owner != null && WorldSensor.recentlyHurtBy(owner, mob)));
            if (!hostile) return false;
            String eventName = event.getRegisteredName();
            long tick = level.getGameTime();
            // The cue id joins the event name, the actor UUID (or "unknown") and the game tick, so
            // same-kind events from one actor in one tick share an id. The near-owner flag needs
            // the owner in this level within 24 blocks of the event.
            self.runtime().observeCue(new BehaviorModel.Cue(
                    "sound:" + eventName + ":" + (actor == null ? "unknown" : actor.getStringUUID()) + ":" + tick,
                    BehaviorModel.CueKind.SOUND,
                    actor == null ? Optional.empty() : Optional.of(new BehaviorModel.EntityId(actor.getUUID())),
                    new BehaviorModel.Vec3(position.x, position.y, position.z),
                    intensity,
                    true,
                    owner != null && owner.level() == level && owner.distanceToSqr(position) <= 24.0 * 24.0,
                    hostile,
                    tick
            ));
            // True marks the event as handled by this listener.
            return true;
        }
    }
}
