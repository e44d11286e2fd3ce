/*
 * Packs a creature's presentation state into one int. Bits 0–11 carry caller-supplied base flags,
 * six enum fields sit at fixed shifts above them, and bit 31 marks an offhand mimic. encode builds
 * the word, and each static reader masks and shifts one field back out and maps the number to an
 * enum constant. Writer and readers must therefore agree on the shift and mask constants declared
 * here. Each enum's code equals its declaration position, which is what lets byCode index values()
 * directly.
 */
package talnetor.tinymemod.presentation;

public final class VisualState {
    public static final int INTENT_SHIFT = 12;
    public static final int PHASE_SHIFT = 16;
    public static final int MIMIC_SHIFT = 19;
    public static final int ATTENTION_SHIFT = 22;
    public static final int MOTION_SHIFT = 25;
    public static final int MIMIC_ACTION_SHIFT = 28;
    /**
     * Intent gets four bits (12–15), enough for its sixteen codes. Each later field gets three
     * bits, which is why this mask is written out instead of being built from 0x7.
     */
    public static final int INTENT_MASK = 0xF000;
    public static final int PHASE_MASK = 0x7 << PHASE_SHIFT;
    public static final int MIMIC_MASK = 0x7 << MIMIC_SHIFT;
    public static final int ATTENTION_MASK = 0x7 << ATTENTION_SHIFT;
    public static final int MOTION_MASK = 0x7 << MOTION_SHIFT;
    public static final int MIMIC_ACTION_MASK = 0x7 << MIMIC_ACTION_SHIFT;
    /**
     * Covers bits 12–30. It leaves out the low base flags and the offhand bit, so semanticBits
     * keeps only the six enum fields.
     */
    public static final int SEMANTIC_MASK = INTENT_MASK | PHASE_MASK | MIMIC_MASK
        | ATTENTION_MASK | MOTION_MASK | MIMIC_ACTION_MASK;
    /**
     * Occupies the sign bit, so any encoded word with this flag set is a negative int.
     */
    public static final int MIMIC_OFFHAND_BIT = 1 << 31;

    private VisualState() {
    }

    public enum Intent {
        IDLE(0), OBSERVE(1), FOLLOW(2), PURSUE(3), INTERCEPT(4), HOLD(5), REPOSITION(6),
        ATTACK(7), DEFEND(8), SUPPORT(9), EVADE(10), RECOVER(11), TELEPORT(12),
        INVESTIGATE(13), DISENGAGE(14), USE(15);

        private final int code;
        Intent(int code) { this.code = code; }
        public int code() { return code; }
    }

    public enum Phase {
        RESTING(0), COMMITTED(1), ANTICIPATING(2), EXECUTING(3), RECOVERING(4),
        STABILIZING(5), SEARCHING(6), INTERRUPTED(7);

        private final int code;
        Phase(int code) { this.code = code; }
        public int code() { return code; }
    }

    public enum Mimic {
        NONE(0), BOND(1), POSTURE(2), PROTECTIVE(3), SUPPRESSED(4), EMERGENCY(5);

        private final int code;
        Mimic(int code) { this.code = code; }
        public int code() { return code; }
    }

    public enum Attention {
        NONE(0), OWNER(1), TARGET(2), THREAT(3), SPACE(4), SEARCH(5);

        private final int code;
        Attention(int code) { this.code = code; }
        public int code() { return code; }
    }

    public enum Motion {
        STILL(0), APPROACH(1), INTERCEPT(2), STRAFE(3), RETREAT(4),
        SWIM(5), AIRBORNE(6), HOLD(7);

        private final int code;
        Motion(int code) { this.code = code; }
        public int code() { return code; }
    }

    public enum MimicAction {
        NONE(0), EAT(1), SHIELD(2), BOW(3), CROSSBOW(4),
        TRIDENT(5), SPEAR(6), ITEM(7);

        private final int code;
        MimicAction(int code) { this.code = code; }
        public int code() { return code; }
        /**
         * True for the ranged and held-item actions (BOW, CROSSBOW, TRIDENT, SPEAR, ITEM). NONE,
         * EAT and SHIELD give false.
         */
        public boolean weapon() {
            return this == BOW || this == CROSSBOW || this == TRIDENT
                || this == SPEAR || this == ITEM;
        }
    }

    public static int encode(int base, Intent intent, Phase phase, Mimic mimic,
                             Attention attention, Motion motion, MimicAction action,
                             boolean mimicOffhand) {
        // Keep the low 12 bits of the base flags; semantic fields are packed above them.
        int result = base & 0xFFF;
        // A null argument encodes as that field's zero code. Example: base 0x5 with ATTACK,
        // EXECUTING and nulls elsewhere gives 0x5 | 7<<12 | 3<<16 = 0x37005.
        result |= field(intent == null ? Intent.IDLE.code() : intent.code(), INTENT_SHIFT);
        result |= field(phase == null ? Phase.RESTING.code() : phase.code(), PHASE_SHIFT);
        result |= field(mimic == null ? Mimic.NONE.code() : mimic.code(), MIMIC_SHIFT);
        result |= field(attention == null ? Attention.NONE.code() : attention.code(), ATTENTION_SHIFT);
        result |= field(motion == null ? Motion.STILL.code() : motion.code(), MOTION_SHIFT);
        result |= field(action == null ? MimicAction.NONE.code() : action.code(), MIMIC_ACTION_SHIFT);
        return mimicOffhand ? result | MIMIC_OFFHAND_BIT : result;
    }

    public static int semanticBits(int flags) { return flags & SEMANTIC_MASK; }
    /**
     * Masking and then >>> yields the raw code. A code with no matching constant, such as 6 or 7
     * in the three-bit mimic or attention fields, decodes to the fallback instead.
     */
    public static Intent intent(int flags) { return byCode(Intent.values(), (flags & INTENT_MASK) >>> INTENT_SHIFT, Intent.IDLE); }
    public static Phase phase(int flags) { return byCode(Phase.values(), (flags & PHASE_MASK) >>> PHASE_SHIFT, Phase.RESTING); }
    public static Mimic mimic(int flags) { return byCode(Mimic.values(), (flags & MIMIC_MASK) >>> MIMIC_SHIFT, Mimic.NONE); }
    public static Attention attention(int flags) { return byCode(Attention.values(), (flags & ATTENTION_MASK) >>> ATTENTION_SHIFT, Attention.NONE); }
    public static Motion motion(int flags) { return byCode(Motion.values(), (flags & MOTION_MASK) >>> MOTION_SHIFT, Motion.STILL); }
    public static MimicAction mimicAction(int flags) { return byCode(MimicAction.values(), (flags & MIMIC_ACTION_MASK) >>> MIMIC_ACTION_SHIFT, MimicAction.NONE); }
    public static boolean mimicOffhand(int flags) { return (flags & MIMIC_OFFHAND_BIT) != 0; }

    /**
     * Shifts without masking. The callers pass enum codes that already fit their field width, so
     * no field spills into its neighbour.
     */
    private static int field(int value, int shift) { return value << shift; }

    /**
     * Treats the code as an index into values(). This is valid only because each enum's codes run
     * 0, 1, 2… in declaration order; any other code returns the fallback.
     */
    private static <E extends Enum<E>> E byCode(E[] values, int code, E fallback) {
        return code >= 0 && code < values.length ? values[code] : fallback;
    }
}
