/*
 * Keeps a saved index, stored with the overworld's data, that maps each owner UUID to that owner's
 * companions: last known dimension, position and tick, plus an optional receipt for an in-progress
 * cross-dimension transfer. Callers keep entries current with track and remove, and wrap a
 * transfer in beginTransfer followed by completeTransfer or failTransfer with the returned
 * operation UUID. A server tick hook scans online owners' companions every 40 ticks, loads missing
 * ones by forcing their chunk, refreshes their entries, settles or rejects pending receipts, and
 * asks companions in another level to rejoin their owner. Unreadable or newer-version saved data
 * quarantines the index, which stops every write and the scan.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.TinyMeMod;
import talnetor.tinymemod.entity.CompanionEntity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Overworld-held owner-to-Tiny index plus committed cross-dimensional transfer receipts.
 */
public final class CrossDimensionRescue extends SavedData {
    /**
     * Written into every save; decode quarantines data whose version is higher, and data without a
     * version field decodes as 1.
     */
    private static final int VERSION = 4;
    /**
     * The scan in tick runs only when the server tick count is a multiple of this.
     */
    private static final int SCAN_INTERVAL_TICKS = 40;
    /**
     * A pending receipt's leaseUntil must equal updatedTick plus this value, or valid() fails and
     * decode drops the whole entry, so changing it invalidates pending receipts already on disk.
     */
    private static final long PENDING_LEASE_TICKS = 40L;
    /**
     * Attempts count from 1 and valid() rejects anything above this; reject turns the third
     * attempt's failure into EXHAUSTED and beginTransfer refuses a fourth attempt at the same
     * target.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * PENDING comes only from beginTransfer, BACKOFF only from reject, RESOLVED only from
     * completeTransfer, and EXHAUSTED from either reject or beginTransfer.
     */
    public enum TransferState {
        PENDING,
        /** Current landing candidate was rejected; bounded backoff before retry. */
        BACKOFF,
        /**
         * Resolved receipts are ignored by the same-target checks in beginTransfer and by
         * landingRejected, so the next transfer starts again at attempt 1 with an empty mask.
         */
        RESOLVED,
        /**
         * Exhausted receipts always carry attempt 3, so another beginTransfer to the same target
         * computes attempt 4 and returns null again; a different target starts fresh.
         */
        EXHAUSTED
    }

    /**
     * Only ACTIVE lets any mutating path write; decode is the only place that sets the other
     * value.
     */
    private enum LoadState {
        ACTIVE,
        /** Saved data was unreadable or from a newer version; writes are disabled. */
        QUARANTINED_FUTURE
    }

    /**
     * Persisted state of one cross-dimension transfer, including the mask of rejected landing candidates.
     */
    public record Receipt(
            UUID operation,
            TransferState state,
            ResourceKey<Level> targetDimension,
            Vec3 targetPosition,
            int candidate,
            int attempt,
            long retryAt,
            long leaseUntil,
            int rejectedMask,
            long updatedTick
    ) {
        /**
         * States are stored by constant name, and an unknown name is a decoding error rather than
         * a default state.
         */
        private static final Codec<TransferState> STATE_CODEC = Codec.STRING.comapFlatMap(
                name -> Arrays.stream(TransferState.values()).filter(state -> state.name().equals(name)).findFirst()
                        .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown transfer state " + name)),
                Enum::name);

        /**
         * These field names are the keys on disk, so renaming one stops existing saves from
         * decoding.
         */
        private static final Codec<Receipt> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("operation").forGetter(Receipt::operation),
                STATE_CODEC.fieldOf("state").forGetter(Receipt::state),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("target_dim")
                        .forGetter(Receipt::targetDimension),
                Vec3.CODEC.fieldOf("target_pos").forGetter(Receipt::targetPosition),
                Codec.INT.fieldOf("candidate").forGetter(Receipt::candidate),
                Codec.INT.fieldOf("attempt").forGetter(Receipt::attempt),
                Codec.LONG.fieldOf("retry_at").forGetter(Receipt::retryAt),
                Codec.LONG.fieldOf("lease_until").forGetter(Receipt::leaseUntil),
                Codec.INT.fieldOf("rejected_mask").forGetter(Receipt::rejectedMask),
                Codec.LONG.fieldOf("updated_tick").forGetter(Receipt::updatedTick)
        ).apply(instance, Receipt::new));
    }

    /**
     * Location record for one companion; its owner is the key of the outer map in entries, not a
     * field.
     */
    public record Entry(
            UUID companion,
            ResourceKey<Level> dimension,
            Vec3 position,
            long lastSeenTick,
            Optional<Receipt> receipt
    ) {
        /**
         * Turns a null receipt into empty, so every caller can use Optional methods on receipt()
         * without a null check.
         */
        public Entry {
            receipt = receipt == null ? Optional.empty() : receipt;
        }

        /**
         * The receipt is an optional field, so entries with no transfer simply omit it.
         */
        private static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("companion").forGetter(Entry::companion),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dim")
                        .forGetter(Entry::dimension),
                Vec3.CODEC.fieldOf("pos").forGetter(Entry::position),
                Codec.LONG.fieldOf("tick").forGetter(Entry::lastSeenTick),
                Receipt.CODEC.optionalFieldOf("receipt").forGetter(Entry::receipt)
        ).apply(instance, Entry::new));
    }

    /**
     * Groups an owner with that owner's entries; used only for the saved form.
     */
    private record OwnerEntries(UUID owner, List<Entry> entries) {
        private static final Codec<OwnerEntries> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(OwnerEntries::owner),
                Entry.CODEC.listOf().fieldOf("entries").forGetter(OwnerEntries::entries)
        ).apply(instance, OwnerEntries::new));
    }

    /**
     * Top-level saved form; a missing version reads as 1.
     */
    private record Serialized(int version, List<OwnerEntries> owners) {
        private static final Codec<Serialized> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("version", 1).forGetter(Serialized::version),
                OwnerEntries.CODEC.listOf().fieldOf("owners").forGetter(Serialized::owners)
        ).apply(instance, Serialized::new));
    }

    /**
     * Reads saved data that is a bare list of owner groups with no wrapper object, which is then
     * decoded as version 1.
     */
    private static final Codec<List<OwnerEntries>> LEGACY_CODEC =
            OwnerEntries.CODEC.listOf();
    /**
     * Encoding always goes through serialized(), so every save is written in the current versioned
     * form.
     */
    private static final Codec<CrossDimensionRescue> OBJECT_CODEC =
            Serialized.CODEC.xmap(CrossDimensionRescue::decode, CrossDimensionRescue::serialized);
    /**
     * Decoding tries the versioned object, then the bare list, then a passthrough that accepts any
     * input and turns it into decode(null). Loading therefore never fails outright; unreadable
     * data instead yields a quarantined, read-only index.
     */
    private static final Codec<CrossDimensionRescue> CODEC = Codec.withAlternative(
            Codec.withAlternative(OBJECT_CODEC, LEGACY_CODEC, owners -> decode(new Serialized(1, owners))),
            Codec.PASSTHROUGH, unreadable -> decode(null));
    /**
     * With nothing stored, the no-argument constructor supplies an empty, writable index.
     */
    private static final SavedDataType<CrossDimensionRescue> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("tinyme", "rescue_registry"),
            CrossDimensionRescue::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    /**
     * Maps owner UUID to companion UUID to entry. put and decode keep each companion under at most
     * one owner, and removeCompanionExcept deletes owner maps that become empty.
     */
    private final Map<UUID, Map<UUID, Entry>> entries = new HashMap<>();
    private LoadState loadState = LoadState.ACTIVE;

    /**
     * Must run once at startup, or no scan ever happens.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(CrossDimensionRescue::tick);
    }

    /**
     * Skips entities with no server and unowned ones. The receipt passed here is empty, so put
     * keeps whatever receipt the companion already has, and the companion moves to this owner if
     * it was indexed under another.
     */
    public static void track(CompanionEntity entity) {
        if (entity == null || entity.level().getServer() == null) {
            return;
        }
        CompanionEntity.OwnerSnapshot ownership = entity.ownerSnapshot();
        if (!ownership.isOwned()) {
            return;
        }
        CrossDimensionRescue index = get(entity.level().getServer());
        index.put(ownership.ownerUuid(), new Entry(
                entity.getUUID(),
                entity.level().dimension(),
                entity.position(),
                now(entity),
                Optional.empty()
        ));
    }

    /**
     * Removes the companion from every owner's map.
     */
    public static void remove(CompanionEntity entity) {
        if (entity == null || entity.level().getServer() == null) {
            return;
        }
        get(entity.level().getServer()).removeCompanion(entity.getUUID());
    }

    /** Persisted transfer receipt for the current owner, or absent if not owned. */
    public static Optional<Receipt> receipt(CompanionEntity entity) {
        if (entity == null || entity.level().getServer() == null || !entity.ownerSnapshot().isOwned()) {
            return Optional.empty();
        }
        CompanionEntity.OwnerSnapshot ownership = entity.ownerSnapshot();
        // Looks only under the current owner, so a companion still indexed under a former owner
        // yields empty.
        Entry entry = get(entity.level().getServer()).entry(ownership.ownerUuid(), entity.getUUID());
        return entry == null ? Optional.empty() : entry.receipt();
    }

    /**
     * Records a pending transfer receipt and saves it before the Tiny crosses.
     * Returns null while a matching lease or backoff is still active, or once attempts are exhausted.
     */
    @Nullable
    public static UUID beginTransfer(CompanionEntity entity, ServerLevel target, Vec3 landing) {
        // Null is returned on any missing input, on an unowned companion, on a quarantined index,
        // on an active lease or backoff, and on exhaustion.
        if (entity == null || target == null || landing == null || entity.level().getServer() == null) {
            return null;
        }
        CompanionEntity.OwnerSnapshot ownership = entity.ownerSnapshot();
        if (!ownership.isOwned()) {
            return null;
        }
        CrossDimensionRescue index = get(entity.level().getServer());
        if (!index.writable()) {
            return null;
        }
        // Refreshing first records where the companion leaves from; put keeps the old receipt, so
        // current still holds the previous transfer's state.
        index.put(ownership.ownerUuid(), new Entry(
                entity.getUUID(),
                entity.level().dimension(),
                entity.position(),
                now(entity),
                Optional.empty()
        ));
        // Can be null when put dropped the entry, for example when the position is outside
        // spawnable bounds.
        Entry current = index.entry(ownership.ownerUuid(), entity.getUUID());
        if (current == null) {
            return null;
        }

        long tick = now(entity);
        Receipt previous = current.receipt().orElse(null);
        // Same target means an unresolved receipt in the same dimension whose landing is within 8
        // blocks vertically and 16 blocks overall. Any other target restarts at attempt 1.
        boolean sameTarget = previous != null
                && previous.state() != TransferState.RESOLVED
                && transferTargetMatches(previous, target.dimension(), landing);
        // Lease example: begun at tick 100, leaseUntil is 140; a call at tick 140 returns null and
        // a call at 141 proceeds.
        if (sameTarget && previous.state() == TransferState.PENDING && tick <= previous.leaseUntil()) {
            return null;
        }
        // A backoff call proceeds from the tick equal to retryAt onward.
        if (sameTarget && previous.state() == TransferState.BACKOFF && tick < previous.retryAt()) {
            return null;
        }
        // Worked example: a same-target previous receipt at attempt 3 gives 4, which exceeds
        // MAX_ATTEMPTS. Exceeding it needs sameTarget, so previous is non-null when terminal is
        // called below.
        int attempt = sameTarget && previous != null ? previous.attempt() + 1 : 1;
        if (attempt > MAX_ATTEMPTS) {
            Receipt exhausted = terminal(previous, TransferState.EXHAUSTED, tick);
            index.replace(ownership.ownerUuid(), current, withReceipt(current, exhausted));
            return null;
        }
        // Rejected candidates carry forward only while the target stays the same.
        int rejected = sameTarget && previous != null ? previous.rejectedMask() : 0;
        // A pending receipt whose lease ran out without completeTransfer or failTransfer counts as
        // a rejection of its candidate; candidate 5, for example, sets bit 32.
        if (sameTarget && previous != null && previous.state() == TransferState.PENDING
                && tick > previous.leaseUntil()) {
            rejected |= 1 << previous.candidate();
        }
        // The candidate is in 0..23, so the mask uses bits 0 to 23; different landing blocks can
        // share a candidate.
        int candidate = landingCandidate(landing);
        // Tick and attempt go into the name, so every attempt gets its own UUID; callers must pass
        // it to completeTransfer or failTransfer.
        UUID operation = operation(entity.getUUID(), target.dimension(), landing, tick, attempt);
        // Built to match the PENDING rule in valid(): retryAt 0 and leaseUntil equal to tick plus
        // the lease.
        Receipt pending = new Receipt(
                operation,
                TransferState.PENDING,
                target.dimension(),
                landing,
                candidate,
                attempt,
                0L,
                safeAdd(tick, PENDING_LEASE_TICKS),
                rejected,
                tick
        );
        // Applies only if the stored entry still equals current.
        index.replace(ownership.ownerUuid(), current, withReceipt(current, pending));
        // Forces the overworld's saved data to be written and waits for it, so the pending receipt
        // is persisted before this returns.
        entity.level().getServer().overworld().getDataStorage().saveAndJoin();
        return operation;
    }

    /**
     * Does nothing unless the stored receipt carries this exact operation, so late or mismatched
     * calls are ignored.
     */
    public static void completeTransfer(CompanionEntity entity, UUID operation) {
        if (entity == null || operation == null || entity.level().getServer() == null) {
            return;
        }
        CompanionEntity.OwnerSnapshot ownership = entity.ownerSnapshot();
        if (!ownership.isOwned()) {
            return;
        }
        CrossDimensionRescue index = get(entity.level().getServer());
        if (!index.writable()) {
            return;
        }
        Entry current = index.entry(ownership.ownerUuid(), entity.getUUID());
        // When the companion is not indexed under this owner, track re-adds it; put may then bring
        // over a receipt found under another owner, which the operation filter below can still
        // match.
        if (current == null) {
            track(entity);
            current = index.entry(ownership.ownerUuid(), entity.getUUID());
        }
        if (current == null) {
            return;
        }
        Receipt receipt = current.receipt().filter(value -> operation.equals(value.operation()))
                .orElse(null);
        if (receipt == null) {
            return;
        }

        long tick = now(entity);
        // The arrival spot becomes both the entry's location and the receipt's target; retryAt and
        // leaseUntil are zero, as RESOLVED requires.
        Entry arrived = new Entry(
                entity.getUUID(),
                entity.level().dimension(),
                entity.position(),
                tick,
                Optional.of(new Receipt(
                        operation,
                        TransferState.RESOLVED,
                        entity.level().dimension(),
                        entity.position(),
                        receipt.candidate(),
                        receipt.attempt(),
                        0L,
                        0L,
                        receipt.rejectedMask(),
                        tick
                ))
        );
        index.replace(ownership.ownerUuid(), current, arrived);
    }

    /**
     * There is no writable() check here; reject goes through replace, which makes no change when
     * the index is quarantined.
     */
    public static void failTransfer(CompanionEntity entity, UUID operation) {
        if (entity == null || operation == null || entity.level().getServer() == null) {
            return;
        }
        CompanionEntity.OwnerSnapshot ownership = entity.ownerSnapshot();
        if (!ownership.isOwned()) {
            return;
        }
        CrossDimensionRescue index = get(entity.level().getServer());
        Entry current = index.entry(ownership.ownerUuid(), entity.getUUID());
        if (current == null) {
            return;
        }
        Receipt receipt = current.receipt().filter(value -> operation.equals(value.operation()))
                .orElse(null);
        if (receipt != null) {
            index.reject(ownership.ownerUuid(), current, receipt, now(entity));
        }
    }

    private static CrossDimensionRescue get(MinecraftServer server) {
        // One instance per server, held in overworld storage whichever dimension the entity is in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private void put(UUID owner, Entry supplied) {
        // Invalid entries are dropped silently, with no error.
        if (!writable() || owner == null || !valid(owner, supplied)) {
            return;
        }
        Entry previous = entryForCompanion(supplied.companion());
        // A supplied entry without a receipt inherits the companion's existing receipt, even one
        // found under a different owner.
        Entry entry = supplied.receipt().isPresent() || previous == null
                ? supplied
                : new Entry(
                        supplied.companion(),
                        supplied.dimension(),
                        supplied.position(),
                        supplied.lastSeenTick(),
                        previous.receipt()
                );
        // Clearing other owners first keeps each companion under a single owner.
        removeCompanionExcept(entry.companion(), owner);
        entries.computeIfAbsent(owner, ignored -> new HashMap<>()).put(entry.companion(), entry);
        setDirty();
    }

    /**
     * Compare-and-set: next is stored only if the stored entry still equals old field by field,
     * including the Vec3 position. A write based on an entry that was refreshed in the meantime is
     * dropped.
     */
    private void replace(UUID owner, Entry old, Entry next) {
        if (!writable() || !valid(owner, next)) {
            return;
        }
        Map<UUID, Entry> owned = entries.get(owner);
        if (owned == null || !old.equals(owned.get(old.companion()))) {
            return;
        }
        owned.put(next.companion(), next);
        setDirty();
    }

    private void removeCompanion(UUID companion) {
        if (!writable()) {
            return;
        }
        if (removeCompanionExcept(companion, null)) {
            setDirty();
        }
    }

    /**
     * Removing through the iterator lets emptied owner maps be deleted during the loop; a null
     * retainedOwner matches no key, so every owner is cleared.
     */
    private boolean removeCompanionExcept(UUID companion, @Nullable UUID retainedOwner) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, Map<UUID, Entry>>> owners = entries.entrySet().iterator();
        while (owners.hasNext()) {
            Map.Entry<UUID, Map<UUID, Entry>> owner = owners.next();
            if (owner.getKey().equals(retainedOwner)) {
                continue;
            }
            changed |= owner.getValue().remove(companion) != null;
            if (owner.getValue().isEmpty()) {
                owners.remove();
            }
        }
        return changed;
    }

    private Entry entry(UUID owner, UUID companion) {
        Map<UUID, Entry> owned = entries.get(owner);
        return owned == null ? null : owned.get(companion);
    }

    /**
     * Linear scan over all owners; the first match wins, and there is at most one because of put's
     * removal step.
     */
    private Entry entryForCompanion(UUID companion) {
        for (Map<UUID, Entry> owned : entries.values()) {
            Entry found = owned.get(companion);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The tick count only gates the scan; every stored tick is the overworld's game time.
     */
    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % SCAN_INTERVAL_TICKS != 0) {
            return;
        }
        CrossDimensionRescue index = get(server);
        if (!index.writable()) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Only online owners are scanned, so offline owners' entries and receipts stay as they
        // are.
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            // Copied and sorted so the order is fixed and put or removeCompanion can change the
            // map during the loop.
            List<Entry> owned = new ArrayList<>(index.entries.getOrDefault(owner.getUUID(), Map.of()).values());
            owned.sort(Comparator.comparing(Entry::companion));
            for (Entry snapshot : owned) {
                // Read again because an earlier step in this loop may have removed or replaced the
                // entry.
                Entry entry = index.entry(owner.getUUID(), snapshot.companion());
                if (entry == null) {
                    continue;
                }
                Receipt receipt = entry.receipt().orElse(null);
                // Loading chunks is forced only for pending receipts or companions recorded in a
                // dimension other than the owner's; && binds tighter than ||.
                boolean hydrate = receipt != null && receipt.state() == TransferState.PENDING
                        || !entry.dimension().equals(owner.level().dimension());
                CompanionEntity tiny = resolve(server, entry, hydrate);
                if (tiny == null) {
                    // Still missing after loading: an expired pending lease is rejected here.
                    if (receipt != null && receipt.state() == TransferState.PENDING
                            && now > receipt.leaseUntil()) {
                        index.reject(owner.getUUID(), entry, receipt, now);
                    }
                    continue;
                }
                // Dead companions and ones whose owner changed are removed from every owner.
                if (!tiny.isAlive() || !tiny.isOwner(owner)) {
                    index.removeCompanion(tiny.getUUID());
                    continue;
                }
                // Refreshes the location; put keeps the receipt because none is supplied.
                index.put(owner.getUUID(), new Entry(
                        tiny.getUUID(),
                        tiny.level().dimension(),
                        tiny.position(),
                        now,
                        Optional.empty()
                ));
                entry = index.entry(owner.getUUID(), tiny.getUUID());
                receipt = entry == null ? null : entry.receipt().orElse(null);
                // A pending receipt resolves once the companion is in the target dimension and is
                // rejected after its lease; within the lease nothing happens. The reunion request
                // goes only to companions without a pending receipt.
                if (receipt != null && receipt.state() == TransferState.PENDING) {
                    if (tiny.level().dimension().equals(receipt.targetDimension())) {
                        completeTransfer(tiny, receipt.operation());
                    } else if (now > receipt.leaseUntil()) {
                        index.reject(owner.getUUID(), entry, receipt, now);
                    }
                } else if (tiny.level() != owner.level()) {
                    tiny.runtime().requestOwnerReunion(owner);
                }
            }
        }
    }

    /**
     * Example: attempt 2, candidate 7, mask 0, now 500 gives mask 128, BACKOFF and retryAt 540.
     * Attempt 3 gives EXHAUSTED with retryAt 0. The operation is kept, so later calls with it
     * still match.
     */
    private void reject(UUID owner, Entry entry, Receipt receipt, long now) {
        int rejected = receipt.rejectedMask() | (1 << receipt.candidate());
        TransferState state = receipt.attempt() >= MAX_ATTEMPTS
                ? TransferState.EXHAUSTED : TransferState.BACKOFF;
        Receipt next = new Receipt(
                receipt.operation(),
                state,
                receipt.targetDimension(),
                receipt.targetPosition(),
                receipt.candidate(),
                receipt.attempt(),
                state == TransferState.BACKOFF ? safeAdd(now, backoff(receipt.attempt())) : 0L,
                0L,
                rejected,
                now
        );
        replace(owner, entry, withReceipt(entry, next));
    }

    private static boolean transferTargetMatches(
            Receipt receipt,
            ResourceKey<Level> dimension,
            Vec3 position
    ) {
        if (!receipt.targetDimension().equals(dimension)) {
            return false;
        }
        // Same dimension, at most 8 blocks apart vertically, and at most 16 blocks apart in
        // straight-line distance (256 is 16 squared).
        return Math.abs(receipt.targetPosition().y - position.y) <= 8.0
                && receipt.targetPosition().distanceToSqr(position) <= 256.0;
    }

    @Nullable
    private static CompanionEntity resolve(MinecraftServer server, Entry entry, boolean hydrateMissing) {
        // Finds the companion only if it is already loaded in some level.
        Entity loaded = server.overworld().getEntityInAnyDimension(entry.companion());
        if (loaded instanceof CompanionEntity tiny) {
            return tiny;
        }
        if (!hydrateMissing) {
            return null;
        }
        Receipt receipt = entry.receipt().orElse(null);
        // For a pending receipt the transfer target is tried first, then the last recorded
        // location.
        if (receipt != null && receipt.state() == TransferState.PENDING) {
            loaded = hydrate(server, entry.companion(), receipt.targetDimension(), receipt.targetPosition());
            if (loaded instanceof CompanionEntity tiny) {
                return tiny;
            }
        }
        loaded = hydrate(server, entry.companion(), entry.dimension(), entry.position());
        return loaded instanceof CompanionEntity tiny ? tiny : null;
    }

    /**
     * True only when an unresolved receipt for this dimension, within 16 blocks, already has this
     * landing's candidate bit set. Unlike transferTargetMatches there is no vertical limit, and
     * exhausted receipts still count.
     */
    static boolean landingRejected(
            CompanionEntity entity,
            ResourceKey<Level> dimension,
            Vec3 landing
    ) {
        Receipt receipt = receipt(entity).orElse(null);
        if (receipt == null
                || receipt.state() == TransferState.RESOLVED
                || !receipt.targetDimension().equals(dimension)
                || receipt.targetPosition().distanceToSqr(landing) > 256.0) {
            return false;
        }
        return (receipt.rejectedMask() & (1 << landingCandidate(landing))) != 0;
    }

    static int landingCandidate(Vec3 landing) {
        // floorMod keeps the result in 0..23 even for negative hashes; a hash of -1, for example,
        // gives 23.
        return Math.floorMod(BlockPos.containing(landing).hashCode(), 24);
    }

    @Nullable
    private static Entity hydrate(MinecraftServer server, UUID companion, ResourceKey<Level> dimension, Vec3 position) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return null;
        }
        int x = (int) Math.floor(position.x) >> 4;
        int z = (int) Math.floor(position.z) >> 4;
        ChunkPos chunk = new ChunkPos(x, z);
        level.getChunk(x, z);
        level.waitForEntities(chunk, 0);
        return server.overworld().getEntityInAnyDimension(companion);
    }

    private Serialized serialized() {
        return new Serialized(VERSION, encode());
    }

    /**
     * Owners and companions are sorted by UUID, so identical contents always save in the same
     * order.
     */
    private List<OwnerEntries> encode() {
        return entries.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new OwnerEntries(
                        entry.getKey(),
                        entry.getValue().values().stream()
                                .sorted(Comparator.comparing(Entry::companion))
                                .toList()
                ))
                .toList();
    }

    /**
     * A null argument means the data was unreadable; it is quarantined like future-version data.
     */
    private static CrossDimensionRescue decode(Serialized serialized) {
        CrossDimensionRescue result = new CrossDimensionRescue();
        if (serialized == null || serialized.version() > VERSION) {
            result.loadState = LoadState.QUARANTINED_FUTURE;
            TinyMeMod.LOGGER.error(
                    "Cross-dimension rescue data is {}; automatic rescue is disabled to avoid overwriting it",
                    serialized == null ? "unreadable" : "from unsupported version " + serialized.version()
            );
            return result;
        }
        // Keyed by companion, so a companion listed under several owners keeps one winner chosen
        // by newer.
        Map<UUID, OwnedEntry> newest = new HashMap<>();
        if (serialized.owners() != null) {
            for (OwnerEntries owner : serialized.owners()) {
                if (owner == null || owner.owner() == null || owner.entries() == null) {
                    continue;
                }
                for (Entry entry : owner.entries()) {
                    if (!valid(owner.owner(), entry)) {
                        continue;
                    }
                    // Negative ticks are clamped to 0 before the comparison.
                    OwnedEntry candidate = new OwnedEntry(owner.owner(), normalize(entry));
                    newest.merge(entry.companion(), candidate, CrossDimensionRescue::newer);
                }
            }
        }
        for (OwnedEntry value : newest.values()) {
            result.entries
                    .computeIfAbsent(value.owner, ignored -> new HashMap<>())
                    .put(value.entry.companion(), value.entry);
        }
        return result;
    }

    private record OwnedEntry(UUID owner, Entry entry) {
    }

    /**
     * The higher lastSeenTick wins, so 12 beats 10; on a tie the lower owner UUID by
     * UUID.compareTo wins, so the outcome does not depend on list order.
     */
    private static OwnedEntry newer(OwnedEntry left, OwnedEntry right) {
        int byTick = Long.compare(left.entry.lastSeenTick(), right.entry.lastSeenTick());
        if (byTick != 0) {
            return byTick > 0 ? left : right;
        }
        return left.owner.compareTo(right.owner) <= 0 ? left : right;
    }

    private static Entry normalize(Entry entry) {
        return new Entry(
                entry.companion(),
                entry.dimension(),
                entry.position(),
                Math.max(0L, entry.lastSeenTick()),
                entry.receipt()
        );
    }

    /**
     * The owner must differ from the companion, and any receipt must meet its state rules.
     */
    private static boolean valid(UUID owner, Entry entry) {
        return owner != null
                && entry != null
                && entry.companion() != null
                && !owner.equals(entry.companion())
                && entry.dimension() != null
                && validPosition(entry.position())
                && entry.receipt().map(CrossDimensionRescue::valid).orElse(true);
    }

    /**
     * The candidate range matches landingCandidate's 0..23, and a non-negative mask keeps bit 31
     * clear.
     */
    private static boolean valid(Receipt receipt) {
        if (receipt == null
                || receipt.operation() == null
                || receipt.state() == null
                || receipt.targetDimension() == null
                || !validPosition(receipt.targetPosition())
                || receipt.candidate() < 0
                || receipt.candidate() >= 24
                || receipt.attempt() < 1
                || receipt.attempt() > MAX_ATTEMPTS
                || receipt.retryAt() < 0L
                || receipt.leaseUntil() < 0L
                || receipt.updatedTick() < 0L
                || receipt.rejectedMask() < 0) {
            return false;
        }
        // These rules mirror how beginTransfer, reject, terminal and completeTransfer build
        // receipts, so any of them that changes must change here too.
        return switch (receipt.state()) {
            case PENDING -> receipt.retryAt() == 0L
                    && receipt.leaseUntil() == safeAdd(receipt.updatedTick(), PENDING_LEASE_TICKS);
            case BACKOFF -> receipt.retryAt() >= receipt.updatedTick()
                    && receipt.leaseUntil() == 0L;
            case RESOLVED, EXHAUSTED -> receipt.retryAt() == 0L && receipt.leaseUntil() == 0L;
        };
    }

    private static boolean validPosition(Vec3 position) {
        // Rejects NaN and infinite coordinates, then checks the containing block against the
        // level's spawnable bounds.
        return position != null
                && position.isFinite()
                && Level.isInSpawnableBounds(BlockPos.containing(position));
    }

    /**
     * Every mutating path checks this, and tick checks it before scanning.
     */
    private boolean writable() {
        return loadState == LoadState.ACTIVE;
    }

    /**
     * Keeps location and tick, replacing only the receipt.
     */
    private static Entry withReceipt(Entry entry, Receipt receipt) {
        return new Entry(
                entry.companion(),
                entry.dimension(),
                entry.position(),
                entry.lastSeenTick(),
                Optional.of(receipt)
        );
    }

    /**
     * Keeps operation, target, candidate, attempt and mask, clears retryAt and leaseUntil, and
     * restamps the tick.
     */
    private static Receipt terminal(@Nullable Receipt previous, TransferState state, long now) {
        if (previous == null) {
            throw new IllegalArgumentException("missing transfer receipt");
        }
        return new Receipt(
                previous.operation(),
                state,
                previous.targetDimension(),
                previous.targetPosition(),
                previous.candidate(),
                previous.attempt(),
                0L,
                0L,
                previous.rejectedMask(),
                now
        );
    }

    /**
     * The same inputs always give the same name-based UUID.
     */
    private static UUID operation(
            UUID companion,
            ResourceKey<Level> target,
            Vec3 landing,
            long tick,
            int attempt
    ) {
        String value = companion + "|" + target.identifier() + "|"
                + BlockPos.containing(landing).asLong() + "|" + tick + "|" + attempt;
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses overworld game time rather than the entity's own level, so stamps compare across
     * dimensions.
     */
    private static long now(CompanionEntity entity) {
        return entity.level().getServer().overworld().getGameTime();
    }

    /**
     * Attempt 1 waits 20 ticks, attempt 2 waits 40, and any other attempt waits 80.
     */
    private static long backoff(int attempt) {
        return switch (attempt) {
            case 1 -> 20L;
            case 2 -> 40L;
            default -> 80L;
        };
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping negative, for a non-negative amount.
     */
    private static long safeAdd(long value, long amount) {
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }
}
