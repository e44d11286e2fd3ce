/*
 * Saves and restores a companion entity through Minecraft's ValueInput and ValueOutput: storage
 * items, personality traits stored as scaled integers, loyalty and progress counters, teleport
 * cooldown and history, reserve counts and refill deadlines, an offhand reserve and an in-flight
 * item use. write emits a version number and then each fragment straight from the entity's state.
 * read checks that version, and stage decodes every fragment into a Snapshot, throwing
 * IllegalStateException on corrupt or inconsistent data. Only after staging succeeds does apply
 * push the Snapshot into the entity, in a fixed order that ends with pending-use recovery. Older
 * layouts are translated during staging: the food root, percentage traits, the recovery journal,
 * the eat buffer and pre-9 teleport history.
 */
package talnetor.tinymemod.persistence;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionInventory;
import talnetor.tinymemod.entity.CompanionInventory.Location;
import talnetor.tinymemod.entity.CompanionInventory.LocationKind;
import talnetor.tinymemod.entity.CompanionInventory.PendingUse;
import talnetor.tinymemod.entity.CompanionState;
import talnetor.tinymemod.entity.CompanionState.Personality;
import talnetor.tinymemod.entity.CompanionState.ReserveEntry;
import talnetor.tinymemod.entity.CompanionState.ReserveKind;
import talnetor.tinymemod.entity.ItemPolicy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Storage-first codec for the private companion save.
 *
 * <p>A source bundle is decoded completely before the entity is changed.  Therefore a single
 * malformed field cannot leave an owner assigned, cargo partially moved, or a resource removed.  Both
 * the current storage root and legacy food root are accepted.
 */
public final class CompanionPersistence {
	/**
	 * Written on every save. read rejects any larger value, and staging compares the read version
	 * against 2, 3, 4 and 9 to choose how older fragments are decoded.
	 */
	private static final int VERSION = 9;
	/**
	 * Unit traits in [0, 1] are stored as thousandths, so 0.5 becomes 500, which is also the
	 * default when a key is absent. Deltas use the same scale but are clamped to ±250, that is
	 * ±0.25.
	 */
	private static final int TRAIT_SCALE = 1000;
	/**
	 * 20 * 60 * 60 * 24 = 1,728,000 ticks, which at 20 ticks per second is one day of game time.
	 * deadline never lets a stored deadline lie further ahead of the current tick than this.
	 */
	private static final long MAX_DEADLINE_AHEAD = 20L * 60L * 60L * 24L;
	private static final String VERSION_KEY = "tm_persistence_version";
	private static final String STORAGE = "storage";
	private static final String LEGACY_FOOD = "food";
	private static final String OWNER = "owner_uuid";
	private static final String SITTING = "sitting";
	private static final String TELEPORT = "tm_runtime_tp_cooldown";
	private static final String TELEPORT_HISTORY = "tm_teleport_history";
	private static final String RESERVE = "tm_hiddenReserve";
	private static final String USE = "tm_use_transaction";
	/**
	 * Only ever read, never written. It is consulted only when no USE child is present.
	 */
	private static final String OLD_JOURNAL = "tm_recovery_journal";

	private CompanionPersistence() {
	}

	/**
	 * Deadlines are clamped against the current game time before writing. The pending-use child is
	 * omitted entirely when no use is in flight.
	 */
	public static void write(CompanionEntity entity, ValueOutput output) {
		output.putInt(VERSION_KEY, VERSION);
		writeStorage(entity, output);
		writePersonality(entity.state(), output);
		output.putInt("tm_loyalty", encodeUnit(entity.state().loyalty()));
		output.putInt("tm_ownerAbuseDebt", entity.state().ownerAbuseDebt());
		output.putInt("tm_compLevel", entity.state().level());
		output.putInt("tm_compKillsSince", entity.state().killsAtLevel());
		output.putInt("tm_compSpecialKills", entity.state().specialKills());
		output.putLong(TELEPORT, deadline(entity.state().teleportCooldownUntil(), entity.level().getGameTime()));
		writeTeleportHistory(entity.state(), output);
		writeReserve(entity, output);
		writePendingUse(entity.inventory().pendingUse(), output);
	}

	/**
	 * Any exception from stage propagates before apply runs, so a failed read leaves the entity as
	 * it was. A save with no version key is treated as version 0, the oldest layout.
	 */
	public static void read(CompanionEntity entity, ValueInput input) {
		// A version that is present but does not decode as an int is corrupt, so presence is checked raw.
		boolean versionPresent = input.read(VERSION_KEY, Codec.PASSTHROUGH).isPresent();
		Optional<Integer> decodedVersion = input.getInt(VERSION_KEY);
		if (versionPresent && decodedVersion.isEmpty()) {
			throw new IllegalStateException("Corrupt TinyMeMod companion save version");
		}
		int version = decodedVersion.orElse(0);
		// Negative or newer versions are refused rather than guessed at.
		if (version < 0 || version > VERSION) {
			throw new IllegalStateException("Unsupported TinyMeMod companion save version " + version);
		}

		Snapshot staged = stage(entity, input, version);
		apply(entity, staged);
	}

	/**
	 * Stages every persisted fragment before mutation.
	 */
	private static Snapshot stage(CompanionEntity entity, ValueInput input, int version) {
		NonNullList<ItemStack> storage = readStorage(input);
		// A missing, blank or unparsable owner string becomes null through parseUuid instead of
		// failing the load.
		UUID legacyOwner = parseUuid(input.getString(OWNER).orElse(""));
		Personality personality = readPersonality(input);
		// The default 500 decodes to a loyalty of 0.5.
		double loyalty = decodeUnit(input.getInt("tm_loyalty").orElse(500));
		// Example: a stored 100 becomes 64, and -3 becomes 0.
		int abuse = Math.clamp(input.getInt("tm_ownerAbuseDebt").orElse(0), 0, 64);
		int level = input.getInt("tm_compLevel").orElse(0);
		int kills = input.getInt("tm_compKillsSince").orElse(0);
		int special = input.getInt("tm_compSpecialKills").orElse(0);
		// Clamped to the range [0, now + 1,728,000], so a corrupted far-future cooldown cannot
		// lock teleporting indefinitely.
		long teleport = deadline(input.getLong(TELEPORT).orElse(0L), entity.level().getGameTime());
		ValueInput teleportHistory = input.child(TELEPORT_HISTORY).orElse(null);
		// -1 marks "no teleport recorded". historyTick also pulls any tick later than the current
		// time back to now.
		long lastTeleportTick = teleportHistory == null ? -1L
				: historyTick(teleportHistory.getLong("last_tick").orElse(-1L), entity.level().getGameTime());
		long ordinaryOldest = -1L;
		long ordinaryNewest = -1L;
		// Version 9 stores the oldest and newest ordinary teleport ticks directly.
		if (teleportHistory != null && version >= 9) {
			ordinaryOldest = historyTick(teleportHistory.getLong("ordinary_oldest").orElse(-1L),
					entity.level().getGameTime());
			ordinaryNewest = historyTick(teleportHistory.getLong("ordinary_newest").orElse(-1L),
					entity.level().getGameTime());
		} else if (teleportHistory != null) {
			long oldWindowStart = historyTick(teleportHistory.getLong("window_start").orElse(-1L),
					entity.level().getGameTime());
			int oldCount = Math.clamp(teleportHistory.getInt("ordinary_count").orElse(0), 0, 2);
			if (oldCount > 0) {
				ordinaryOldest = oldWindowStart;
			}
			// If window_start was missing, oldest is -1, and newest then stays -1 as well rather
			// than taking last_tick alone.
			if (oldCount > 1 && ordinaryOldest >= 0L) {
				// Older versions did not preserve the actual newest timestamp.  Bind it to the saved
				// last-use tick.
				ordinaryNewest = Math.max(ordinaryOldest, lastTeleportTick);
			}
		}
		// The previous-teleport fields exist only from version 9. Earlier saves get tick -1, an
		// empty dimension and zero coordinates.
		long previousTeleportTick = teleportHistory == null || version < 9 ? -1L
				: historyTick(teleportHistory.getLong("previous_tick").orElse(-1L),
				entity.level().getGameTime());
		String previousTeleportDimension = teleportHistory == null || version < 9 ? ""
				: teleportHistory.getString("previous_dimension").orElse("");
		double previousTeleportX = teleportHistory == null || version < 9 ? 0.0D
				: teleportHistory.read("previous_x", Codec.DOUBLE).orElse(0.0D);
		double previousTeleportY = teleportHistory == null || version < 9 ? 0.0D
				: teleportHistory.read("previous_y", Codec.DOUBLE).orElse(0.0D);
		double previousTeleportZ = teleportHistory == null || version < 9 ? 0.0D
				: teleportHistory.read("previous_z", Codec.DOUBLE).orElse(0.0D);
		// The last-teleport fields are read for every version that has a history child.
		String lastTeleportDimension = teleportHistory == null ? ""
				: teleportHistory.getString("last_dimension").orElse("");
		double lastTeleportX = teleportHistory == null ? 0.0D
				: teleportHistory.read("last_x", Codec.DOUBLE).orElse(0.0D);
		double lastTeleportY = teleportHistory == null ? 0.0D
				: teleportHistory.read("last_y", Codec.DOUBLE).orElse(0.0D);
		double lastTeleportZ = teleportHistory == null ? 0.0D
				: teleportHistory.read("last_z", Codec.DOUBLE).orElse(0.0D);
		EnumMap<ReserveKind, ReserveEntry> reserve = readReserve(entity, input);
		// The reserve child is looked up again because the disabled and potion-gate deadlines live
		// beside the per-kind entries.
		ValueInput reserveInput = input.child(RESERVE).orElse(null);
		long reserveDisabled = reserveInput == null ? 0L
				: deadline(reserveInput.getLong("disabledUntil").orElse(0L), entity.level().getGameTime());
		long potionGate = reserveInput == null ? 0L
				: deadline(reserveInput.getLong("sharedPotionThrowGate").orElse(0L),
				entity.level().getGameTime());
		// Falls back to the legacy journal or eat buffer when no current transaction child exists.
		// Corrupt current data throws here.
		PendingUse pending = readPendingUse(entity, input, version);
		ReserveOffhand offhand = readReserveOffhand(input);
		// An absent flag keeps the entity's current sitting order instead of forcing it to stand.
		boolean sitting = input.read(SITTING, Codec.BOOL)
				.orElse(entity.isOrderedToSit());
		return new Snapshot(storage, legacyOwner, personality, loyalty, abuse, level, kills, special, teleport,
				ordinaryOldest, ordinaryNewest, previousTeleportTick, previousTeleportDimension,
				previousTeleportX, previousTeleportY,
				previousTeleportZ, lastTeleportTick, lastTeleportDimension, lastTeleportX, lastTeleportY,
				lastTeleportZ, reserve, reserveDisabled, potionGate, pending, offhand, sitting);
	}

	/**
	 * The owner is restored before the personality seed check, which consults ownerSnapshot().
	 * Storage, reserves and the offhand reserve are all in place before pending-use recovery runs
	 * last.
	 */
	private static void apply(CompanionEntity entity, Snapshot staged) {
		// Legacy saves kept the owner UUID at the root; hand it to the entity separately.
		entity.restoreLegacyOwner(staged.legacyOwner);
		entity.setHoldingPosition(staged.sitting);
		// Copies staged slots by index into the entity's storage. The staged list is sized by
		// CompanionInventory.STORAGE_SIZE.
		for (int i = 0; i < entity.inventory().storageSize(); i++) {
			entity.inventory().setStorage(i, staged.storage.get(i));
		}
		entity.state().setPersonality(staged.personality);
		// Seed 0 marks an uninitialized personality. Legacy trait saves are given seed 1 in
		// readPersonality, so they skip this branch. Without a known owner the seed stays 0.
		if (entity.state().personality().seed() == 0L && entity.ownerSnapshot().ownerUuid() != null) {
			// Saves without a personality seed get one derived from the companion and owner UUIDs.
			entity.state().initializePersonality(entity.getUUID(), entity.ownerSnapshot().ownerUuid());
		}
		entity.state().setLoyalty(staged.loyalty);
		entity.state().setOwnerAbuseDebt(staged.ownerAbuseDebt);
		entity.state().setProgress(staged.level, staged.kills, staged.specialKills);
		entity.state().setTeleportCooldownUntil(staged.teleportCooldown);
		entity.state().restoreTeleportHistory(staged.ordinaryTeleportOldestTick,
				staged.ordinaryTeleportNewestTick, staged.previousTeleportTick,
				staged.previousTeleportDimension, staged.previousTeleportX, staged.previousTeleportY,
				staged.previousTeleportZ, staged.lastTeleportTick, staged.lastTeleportDimension,
				staged.lastTeleportX, staged.lastTeleportY, staged.lastTeleportZ);
		// readReserve fills an entry for every ReserveKind, so every reserve is overwritten here.
		staged.reserve.forEach((kind, value) -> entity.state().setReserve(kind, value.count(), value.refillAt()));
		entity.state().setReserveDisabledUntil(staged.reserveDisabledUntil);
		entity.state().setNextReservePotionThrowTick(staged.nextReservePotionThrowTick);
		if (staged.reserveOffhand != null) {
			// Restore the offhand reserve before pending-use recovery consults the offhand.
			entity.inventory().restoreReserveOffhand(staged.reserveOffhand.kind, staged.reserveOffhand.parked);
		}
		entity.inventory().restorePendingUse(staged.pendingUse);
		// Recovery runs after the pending use is installed and after every other field has been
		// applied.
		entity.inventory().recoverPendingUseAfterLoad();
	}

	private static void writeStorage(CompanionEntity entity, ValueOutput output) {
		// Each stack is copied so the list handed to the saver does not share instances with the
		// live inventory.
		NonNullList<ItemStack> stacks = NonNullList.withSize(entity.inventory().storageSize(), ItemStack.EMPTY);
		for (int i = 0; i < stacks.size(); i++) {
			stacks.set(i, entity.inventory().storage(i).copy());
		}
		// Writes the "Items" list under the storage child, which readItems decodes by slot.
		ContainerHelper.saveAllItems(output.child(STORAGE), stacks);
	}

	private static NonNullList<ItemStack> readStorage(ValueInput input) {
		// A missing storage child leaves every slot empty.
		NonNullList<ItemStack> result = NonNullList.withSize(CompanionInventory.STORAGE_SIZE, ItemStack.EMPTY);
		ValueInput storage = input.child(STORAGE).orElse(null);
		if (storage != null) {
			readItems(storage, result);
		}
		ValueInput legacyFood = input.child(LEGACY_FOOD).orElse(null);
		if (legacyFood != null) {
			// The legacy root used one food slot.  Add it after the nine-slot root so corruption in
			// either fragment still aborts before the caller applies anything.
			NonNullList<ItemStack> one = NonNullList.withSize(1, ItemStack.EMPTY);
			readItems(legacyFood, one);
			// The legacy stack is merged into the slots decoded from the storage root, and it
			// throws if it cannot fit.
			merge(result, one.getFirst());
		}
		return result;
	}

	/**
	 * Fills target from the "Items" list. A missing list leaves target untouched. A non-list
	 * value, an undecodable entry, an out-of-range slot or a repeated slot each throws. For
	 * example, two entries both naming slot 3 fail on the second one.
	 */
	private static void readItems(ValueInput input, NonNullList<ItemStack> target) {
		Dynamic<?> dynamic = input.read("Items", Codec.PASSTHROUGH).orElse(null);
		if (dynamic == null) {
			return;
		}
		List<? extends Dynamic<?>> entries = dynamic.asStreamOpt().getOrThrow().toList();
		// Tracks which slots this call has filled, so that duplicates are rejected instead of
		// silently overwritten.
		boolean[] occupied = new boolean[target.size()];
		for (Dynamic<?> raw : entries) {
			ItemStackWithSlot entry = raw.decode(ItemStackWithSlot.CODEC).getOrThrow().getFirst();
			if (!entry.isValidInContainer(target.size()) || occupied[entry.slot()]) {
				throw new IllegalStateException("Invalid TinyMeMod companion storage slot " + entry.slot());
			}
			occupied[entry.slot()] = true;
			target.set(entry.slot(), entry.stack().copy());
		}
	}

	/**
	 * First tops up existing matching stacks to their maximum stack size, then puts the rest into
	 * the first empty slot, and throws if anything is left over. Example: slot 0 holds 60 bread
	 * with a maximum of 64 and the legacy stack is 10 bread; slot 0 becomes 64 and the remaining 4
	 * go to the first empty slot.
	 */
	private static void merge(NonNullList<ItemStack> target, ItemStack supplied) {
		ItemStack remaining = supplied == null ? ItemStack.EMPTY : supplied.copy();
		for (int i = 0; i < target.size() && !remaining.isEmpty(); i++) {
			ItemStack slot = target.get(i);
			if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
				int moved = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
				// Mutates the stack held in target, which is a copy made by readItems, not a live
				// inventory stack.
				slot.grow(moved);
				remaining.shrink(moved);
			}
		}
		for (int i = 0; i < target.size() && !remaining.isEmpty(); i++) {
			if (target.get(i).isEmpty()) {
				target.set(i, remaining.copy());
				// Emptying remaining ends the loop after one placement.
				remaining = ItemStack.EMPTY;
			}
		}
		if (!remaining.isEmpty()) {
			throw new IllegalStateException("Legacy TinyMeMod companion food does not fit storage");
		}
	}

	/**
	 * Base traits are encoded as 0..1000 and deltas as -250..250. The seed is written raw.
	 */
	private static void writePersonality(CompanionState state, ValueOutput output) {
		Personality value = state.personality();
		output.putInt("tm_baseBold", encodeUnit(value.baseBoldness()));
		output.putInt("tm_basePat", encodeUnit(value.basePatience()));
		output.putInt("tm_baseDisc", encodeUnit(value.baseDiscipline()));
		output.putInt("tm_basePlay", encodeUnit(value.basePlayfulness()));
		output.putInt("tm_baseTemp", encodeUnit(value.baseTemper()));
		output.putInt("tm_deltaBold", encodeDelta(value.deltaBoldness()));
		output.putInt("tm_deltaPat", encodeDelta(value.deltaPatience()));
		output.putInt("tm_deltaDisc", encodeDelta(value.deltaDiscipline()));
		output.putInt("tm_deltaPlay", encodeDelta(value.deltaPlayfulness()));
		output.putInt("tm_deltaTemp", encodeDelta(value.deltaTemper()));
		output.putLong("tm_seed", value.seed());
	}

	private static Personality readPersonality(ValueInput input) {
		// Whether a save is modern is decided solely by the presence of tm_baseBold.
		boolean modern = input.getInt("tm_baseBold").isPresent();
		long seed = input.getLong("tm_seed").orElse(0L);
		if (!modern) {
			// Legacy saves stored three percentage traits; map them onto the new axes.  A legacy save
			// with traits but no seed gets seed 1 so it is not initialized again.
			boolean legacyTraits = input.getInt("tm_traitAgg").isPresent()
					|| input.getInt("tm_traitCaution").isPresent() || input.getInt("tm_traitPlay").isPresent();
			// Each legacy percentage defaults to 50 and is clamped to 0..100 before scaling, so a
			// stored 80 becomes 0.8.
			double aggression = Math.clamp(input.getInt("tm_traitAgg").orElse(50), 0, 100) / 100.0D;
			double caution = Math.clamp(input.getInt("tm_traitCaution").orElse(50), 0, 100) / 100.0D;
			double play = Math.clamp(input.getInt("tm_traitPlay").orElse(50), 0, 100) / 100.0D;
			// Aggression fills both boldness and temper, caution fills patience, discipline is
			// fixed at 0.5, play fills playfulness, and all deltas are zero.
			return new Personality(aggression, caution, 0.5D, play, aggression, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
					legacyTraits && seed == 0L ? 1L : seed);
		}
		// Absent keys decode to a base of 0.5 and a delta of 0.
		return new Personality(decodeUnit(input.getInt("tm_baseBold").orElse(500)),
				decodeUnit(input.getInt("tm_basePat").orElse(500)),
				decodeUnit(input.getInt("tm_baseDisc").orElse(500)),
				decodeUnit(input.getInt("tm_basePlay").orElse(500)),
				decodeUnit(input.getInt("tm_baseTemp").orElse(500)),
				decodeDelta(input.getInt("tm_deltaBold").orElse(0)),
				decodeDelta(input.getInt("tm_deltaPat").orElse(0)),
				decodeDelta(input.getInt("tm_deltaDisc").orElse(0)),
				decodeDelta(input.getInt("tm_deltaPlay").orElse(0)),
				decodeDelta(input.getInt("tm_deltaTemp").orElse(0)), seed);
	}

	private static void writeReserve(CompanionEntity entity, ValueOutput output) {
		ValueOutput reserve = output.child(RESERVE);
		// Counts and refill ticks are queried at the current game tick, and deadlines are clamped
		// against it.
		long tick = entity.level().getGameTime();
		for (ReserveKind kind : ReserveKind.values()) {
			ReserveWire wire = wire(kind);
			reserve.putInt(wire.count, entity.state().reserveCount(kind, tick));
			reserve.putLong(wire.refill, entity.state().reserveRefillAt(kind, tick));
		}
		reserve.putLong("disabledUntil", deadline(entity.state().reserveDisabledUntil(), tick));
		reserve.putLong("sharedPotionThrowGate", deadline(entity.state().nextReservePotionThrowTick(), tick));
		ReserveKind offhand = entity.inventory().reserveOffhandKind();
		// "NONE" is the sentinel that readReserveOffhand treats as having no offhand reserve.
		reserve.putString("offhandKind", offhand == null ? "NONE" : offhand.name());
		// OPTIONAL_CODEC accepts an empty stack, so a companion with nothing parked still writes
		// this key.
		reserve.store("parked_offhand", ItemStack.OPTIONAL_CODEC, entity.inventory().parkedOffhand());
	}

	/**
	 * Always writes the version-9 layout. The older window_start and ordinary_count keys are never
	 * produced.
	 */
	private static void writeTeleportHistory(CompanionState state, ValueOutput root) {
		ValueOutput output = root.child(TELEPORT_HISTORY);
		output.putLong("ordinary_oldest", state.ordinaryTeleportOldestTick());
		output.putLong("ordinary_newest", state.ordinaryTeleportNewestTick());
		output.putLong("previous_tick", state.previousTeleportTick());
		output.putString("previous_dimension", state.previousTeleportDimension());
		output.store("previous_x", Codec.DOUBLE, state.previousTeleportX());
		output.store("previous_y", Codec.DOUBLE, state.previousTeleportY());
		output.store("previous_z", Codec.DOUBLE, state.previousTeleportZ());
		output.putLong("last_tick", state.lastTeleportTick());
		output.putString("last_dimension", state.lastTeleportDimension());
		output.store("last_x", Codec.DOUBLE, state.lastTeleportX());
		output.store("last_y", Codec.DOUBLE, state.lastTeleportY());
		output.store("last_z", Codec.DOUBLE, state.lastTeleportZ());
	}

	private static EnumMap<ReserveKind, ReserveEntry> readReserve(CompanionEntity entity, ValueInput input) {
		EnumMap<ReserveKind, ReserveEntry> result = new EnumMap<>(ReserveKind.class);
		ValueInput reserve = input.child(RESERVE).orElse(null);
		long tick = entity.level().getGameTime();
		for (ReserveKind kind : ReserveKind.values()) {
			ReserveWire wire = wire(kind);
			// With no reserve child, every kind starts full. With a child but no count key, a
			// legacy cooldown that is still in the future means empty, and otherwise full. The
			// result is clamped to 0..capacity.
			int count = reserve == null ? kind.capacity()
					: Math.clamp(reserve.getInt(wire.count).orElseGet(() -> {
						long oldCooldown = reserve.getLong(wire.legacyCooldown).orElse(0L);
						return oldCooldown > tick ? 0 : kind.capacity();
					}), 0, kind.capacity());
			long refill = reserve == null ? 0L
					: deadline(reserve.getLong(wire.refill).orElse(0L), tick);
			// A reserve that is below capacity but has no refill deadline is given one so it can
			// refill. Example: tick 1000 and cooldownTicks 200 give a refill at 1200. The guard
			// saturates at Long.MAX_VALUE instead of overflowing.
			if (count < kind.capacity() && refill == 0L) {
				refill = tick > Long.MAX_VALUE - kind.cooldownTicks() ? Long.MAX_VALUE : tick + kind.cooldownTicks();
			}
			result.put(kind, new ReserveEntry(count, refill));
		}
		return result;
	}

	/**
	 * Returns null when there is no reserve child, when the kind is "NONE", or when the name is
	 * unknown, because reserveKind maps unknown names to null.
	 */
	private static @Nullable ReserveOffhand readReserveOffhand(ValueInput input) {
		ValueInput reserve = input.child(RESERVE).orElse(null);
		if (reserve == null) {
			return null;
		}
		String raw = reserve.getString("offhandKind").orElse("NONE");
		if ("NONE".equals(raw)) {
			return null;
		}
		ReserveKind kind = reserveKind(raw);
		// Only a totem is restored as an offhand reserve; other kinds are ignored.
		if (kind != ReserveKind.TOTEM) {
			return null;
		}
		ItemStack parked = reserve.read("parked_offhand", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		// The parked stack is copied so the Snapshot does not share it with the decoder.
		return new ReserveOffhand(kind, parked.copy());
	}

	/**
	 * A null use writes nothing, so the next read finds neither a transaction nor a journal and
	 * restores no pending use.
	 */
	private static void writePendingUse(@Nullable PendingUse use, ValueOutput root) {
		if (use == null) {
			return;
		}
		ValueOutput output = root.child(USE);
		output.putString("resource_id", use.resourceId().value());
		output.putString("resource_kind", use.resourceKind().name());
		output.putString("location_kind", use.location().kind().name());
		output.putInt("slot", use.location().slot());
		// Equipment slots are written by serialized name, which is the form that equipment()
		// matches on read.
		output.putString("equipment", use.location().equipment() == null ? "NONE"
				: use.location().equipment().getSerializedName());
		output.putString("reserve", use.location().reserve() == null ? "NONE" : use.location().reserve().name());
		output.store("used", ItemStack.OPTIONAL_CODEC, use.usedStack());
		output.store("parked", ItemStack.OPTIONAL_CODEC, use.parkedMainhand());
		output.putBoolean("reserve_debit", use.reserveDebit());
		output.putBoolean("committed", use.committed());
	}

	/**
	 * Missing required strings from orElseThrow, unknown enum names from valueOf, and validation
	 * failures are all wrapped in one IllegalStateException, which aborts staging.
	 */
	private static @Nullable PendingUse readPendingUse(CompanionEntity entity, ValueInput root, int version) {
		ValueInput input = root.child(USE).orElse(null);
		if (input != null) {
			try {
				var id = new talnetor.tinymemod.mind.BehaviorModel.ResourceId(input.getString("resource_id").orElseThrow());
				var kind = talnetor.tinymemod.mind.BehaviorModel.ResourceKind.valueOf(input.getString("resource_kind").orElseThrow());
				LocationKind locationKind = LocationKind.valueOf(input.getString("location_kind").orElseThrow());
				// A missing slot defaults to -1, which validation rejects only for a STORAGE
				// location.
				int slot = input.getInt("slot").orElse(-1);
				EquipmentSlot equipment = equipment(input.getString("equipment").orElse("NONE"));
				ReserveKind reserve = reserveKind(input.getString("reserve").orElse("NONE"));
				Location location = new Location(locationKind, slot, equipment, reserve);
				ItemStack used = input.read("used", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
				ItemStack parked = input.read("parked", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
				boolean reserveDebit = input.read("reserve_debit", Codec.BOOL).orElse(false);
				boolean committed = input.read("committed", Codec.BOOL).orElse(false);
				PendingUse pending = new PendingUse(id, kind, location, used, parked, reserveDebit, committed);
				validatePendingUse(pending);
				return pending;
			} catch (RuntimeException malformed) {
				throw new IllegalStateException("Corrupt TinyMeMod companion item transaction", malformed);
			}
		}
		return readLegacyJournal(entity, root, version);
	}

	/**
	 * The resource id must parse back to exactly this location. The used stack must be non-empty
	 * and classify as the recorded resource kind. RESERVE and EQUIPMENT locations need their field
	 * set, and STORAGE slots must be in the range 0..STORAGE_SIZE-1.
	 */
	private static void validatePendingUse(PendingUse pending) {
		var generic = Location.parse(pending.resourceId());
		if (generic == null || !generic.equals(pending.location()) || pending.usedStack().isEmpty()
				|| ItemPolicy.resourceKind(pending.usedStack()) != pending.resourceKind()
				|| (pending.location().kind() == LocationKind.RESERVE && pending.location().reserve() == null)
				|| (pending.location().kind() == LocationKind.EQUIPMENT && pending.location().equipment() == null)
				|| (pending.location().kind() == LocationKind.STORAGE
				&& (pending.location().slot() < 0 || pending.location().slot() >= CompanionInventory.STORAGE_SIZE))) {
			throw new IllegalStateException("Inconsistent TinyMeMod companion item transaction");
		}
	}

	private static @Nullable PendingUse readLegacyJournal(CompanionEntity entity, ValueInput root, int version) {
		ValueInput journal = root.child(OLD_JOURNAL).orElse(null);
		if (journal != null) {
			// A journal with no active stack falls back to a copy of whatever the entity currently
			// holds in its main hand.
			ItemStack active = journal.read("active", ItemStack.OPTIONAL_CODEC).orElse(entity.getMainHandItem().copy());
			ItemStack parked = journal.read("parked", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
			int sourceSlot = journal.getInt("source_slot").orElse(-1);
			ReserveKind reserve = reserveKind(journal.getString("reserve_kind").orElse("NONE"));
			// Source precedence is reserve kind first, then a non-negative storage slot, then the
			// main hand. The resource id is chosen with the same precedence.
			Location location = reserve != null ? new Location(LocationKind.RESERVE, -1, null, reserve)
					: sourceSlot >= 0 ? new Location(LocationKind.STORAGE, sourceSlot, null, null)
					: new Location(LocationKind.EQUIPMENT, -1, EquipmentSlot.MAINHAND, null);
			// A missing phase counts as RESTORING. Only EFFECT_COMMITTED marks the use as
			// committed, and any phase other than PREPARED counts a reserve use as already
			// debited.
			String phase = journal.getString("phase").orElse("RESTORING");
			boolean committed = "EFFECT_COMMITTED".equals(phase);
			var kind = ItemPolicy.resourceKind(active);
			var id = reserve != null ? CompanionInventory.reserveId(reserve)
					: sourceSlot >= 0 ? CompanionInventory.storageId(sourceSlot)
					: CompanionInventory.equipmentId(EquipmentSlot.MAINHAND);
			return new PendingUse(id, kind, location, active, parked,
					reserve != null && !"PREPARED".equals(phase), committed);
		}
		// The oldest layout, an eat buffer holding the parked main-hand stack, is used only when
		// no journal exists.
		ValueInput oldBuffer = root.child("tm_eatMainhandBuffer").orElse(null);
		if (oldBuffer == null) {
			return null;
		}
		ItemStack parked = oldBuffer.read("stack", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		int slot = oldBuffer.getInt("slot").orElse(-1);
		ItemStack active = entity.getMainHandItem().copy();
		ValueInput reserveInput = root.child(RESERVE).orElse(null);
		ReserveKind activeReserve = reserveInput == null ? null
				: reserveKind(reserveInput.getString("activeConsumeKind").orElse("NONE"));
		boolean markedDebited = reserveInput != null && reserveInput.read("activeConsumeDebited",
				Codec.BOOL).orElse(false);
		// Version 3 saved only a debited flag and treats that as committed. Version 4 and later
		// store an explicit committed flag. Versions 0 to 2 are never treated as committed here.
		boolean committed = (version == 3 && markedDebited)
				|| (version >= 4 && reserveInput != null && reserveInput.read("activeConsumeCommitted",
				Codec.BOOL).orElse(false));
		// Version 2 recorded no debit flag, so a debit is inferred when that reserve is below
		// capacity or has a refill or legacy cooldown stored.
		boolean inferredDebit = activeReserve != null && version == 2 && reserveInput != null
				&& (reserveInput.getInt(wire(activeReserve).count).orElse(activeReserve.capacity()) < activeReserve.capacity()
				|| reserveInput.getLong(wire(activeReserve).refill).orElse(0L) > 0L
				|| reserveInput.getLong(wire(activeReserve).legacyCooldown).orElse(0L) > 0L);
		// A debit is recorded only for a reserve source. Committed implies debited.
		boolean reserveDebit = activeReserve != null && (markedDebited || inferredDebit || committed);
		Location location = activeReserve != null ? new Location(LocationKind.RESERVE, -1, null, activeReserve)
				: slot >= 0 ? new Location(LocationKind.STORAGE, slot, null, null)
				: new Location(LocationKind.EQUIPMENT, -1, EquipmentSlot.MAINHAND, null);
		var id = activeReserve != null ? CompanionInventory.reserveId(activeReserve)
				: slot >= 0 ? CompanionInventory.storageId(slot) : CompanionInventory.equipmentId(EquipmentSlot.MAINHAND);
		return new PendingUse(id, ItemPolicy.resourceKind(active), location, active, parked, reserveDebit, committed);
	}

	/**
	 * Maps each kind to its count, refill and legacy-cooldown keys. The switch has no default, so
	 * adding a ReserveKind fails to compile until keys are given for it.
	 */
	private static ReserveWire wire(ReserveKind kind) {
		return switch (kind) {
			case ARROW -> new ReserveWire("arrowCount", "arrowRefill", "arrowCooldown");
			case GOLDEN_APPLE -> new ReserveWire("goldenAppleCount", "goldenAppleRefill", "goldenAppleCooldown");
			case TOTEM -> new ReserveWire("totemCount", "totemRefill", "totemCooldown");
			case MILK -> new ReserveWire("milkCount", "milkRefill", "milkCooldown");
			case FIRE_RESISTANCE -> new ReserveWire(
					"fireResistancePotionCount", "fireResistancePotionRefill", "fireResistancePotionCooldown");
			case SPLASH_HEALING -> new ReserveWire(
					"splashHealingCount", "splashHealingRefill", "splashHealingCooldown");
			case SPLASH_FIRE_RESISTANCE -> new ReserveWire(
					"splashFireResistanceCount", "splashFireResistanceRefill", "fireResistanceCooldown");
		};
	}

	/**
	 * Returns null for "NONE" or an unrecognized name. validatePendingUse then rejects an
	 * EQUIPMENT location that has no slot.
	 */
	private static @Nullable EquipmentSlot equipment(String name) {
		if (name == null || "NONE".equals(name)) {
			return null;
		}
		for (var slot : EquipmentSlot.values()) {
			if (slot.getSerializedName().equals(name)) {
				return slot;
			}
		}
		return null;
	}

	/**
	 * Blank, "NONE" and unknown names return null instead of throwing, so a stale reserve name
	 * never fails a load by itself.
	 */
	private static @Nullable ReserveKind reserveKind(String raw) {
		if (raw == null || raw.isBlank() || "NONE".equals(raw)) {
			return null;
		}
		return switch (raw) {
			// Older saves used this name for the fire-resistance reserve.
			case "FIRE_RESISTANCE_POTION" -> ReserveKind.FIRE_RESISTANCE;
			default -> {
				try {
					yield ReserveKind.valueOf(raw);
				} catch (IllegalArgumentException ignored) {
					yield null;
				}
			}
		};
	}

	private static @Nullable UUID parseUuid(String raw) {
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Example: 0.4567 becomes 457, and 1.2 becomes 1000.
	 */
	private static int encodeUnit(double value) {
		return Math.clamp((int) Math.round(value * TRAIT_SCALE), 0, TRAIT_SCALE);
	}

	/**
	 * Example: -0.3 rounds to -300 and is clamped to -250.
	 */
	private static int encodeDelta(double value) {
		return Math.clamp((int) Math.round(value * TRAIT_SCALE), -250, 250);
	}

	/**
	 * Example: a stored 1500 decodes to 1.0.
	 */
	private static double decodeUnit(int value) {
		return Math.clamp(value, 0, TRAIT_SCALE) / (double) TRAIT_SCALE;
	}

	private static double decodeDelta(int value) {
		return Math.clamp(value, -250, 250) / (double) TRAIT_SCALE;
	}

	/**
	 * Clamps a deadline to the range [0, now + 1,728,000]. Example: with now at 1000, a value of
	 * 5,000,000 becomes 1,729,000 and -5 becomes 0. The first line saturates instead of
	 * overflowing near Long.MAX_VALUE.
	 */
	private static long deadline(long value, long now) {
		long maximum = now > Long.MAX_VALUE - MAX_DEADLINE_AHEAD ? Long.MAX_VALUE : now + MAX_DEADLINE_AHEAD;
		return Math.clamp(value, 0L, maximum);
	}

	/**
	 * Any negative value becomes the -1 "none" sentinel. A tick after now is capped at now, so
	 * with now at 500 a stored 900 becomes 500.
	 */
	private static long historyTick(long value, long now) {
		return value < 0L ? -1L : Math.min(value, Math.max(0L, now));
	}

	/**
	 * The save keys for one reserve kind's count, refill deadline and legacy cooldown.
	 */
	private record ReserveWire(String count, String refill, String legacyCooldown) {
	}

	/**
	 * A staged offhand reserve: its kind and the stack parked while the reserve occupies the
	 * offhand.
	 */
	private record ReserveOffhand(ReserveKind kind, ItemStack parked) {
	}

	private record Snapshot(
			NonNullList<ItemStack> storage, @Nullable UUID legacyOwner, Personality personality,
			double loyalty, int ownerAbuseDebt, int level, int kills, int specialKills, long teleportCooldown,
			long ordinaryTeleportOldestTick, long ordinaryTeleportNewestTick, long previousTeleportTick,
			String previousTeleportDimension, double previousTeleportX, double previousTeleportY,
			double previousTeleportZ, long lastTeleportTick, String lastTeleportDimension,
			double lastTeleportX, double lastTeleportY, double lastTeleportZ,
			EnumMap<ReserveKind, ReserveEntry> reserve, long reserveDisabledUntil,
			long nextReservePotionThrowTick, @Nullable PendingUse pendingUse, @Nullable ReserveOffhand reserveOffhand,
			boolean sitting) {
		public @Nullable UUID legacyOwner() {
			return legacyOwner;
		}

		public @Nullable PendingUse pendingUse() {
			return pendingUse;
		}

		public @Nullable ReserveOffhand reserveOffhand() {
			return reserveOffhand;
		}
	}
}
