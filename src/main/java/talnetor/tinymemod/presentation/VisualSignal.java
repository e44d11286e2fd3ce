/*
 * Packs a signal type into the low 4 bits of an int and the low 8 bits of a tick count into bits 4
 * to 11, and unpacks both. Types 0 to 11 fit the mask.
 */
package talnetor.tinymemod.presentation;

public final class VisualSignal {
    public static final int NONE = 0;
    public static final int NOD = 1;
    public static final int ATTACK = 2;
    public static final int ALERT = 3;
    public static final int HURT = 4;
    public static final int DEFEND = 5;
    public static final int INVESTIGATE = 6;
    public static final int REPOSITION = 7;
    public static final int TELEPORT_ARRIVAL = 8;
    public static final int SUPPORT = 9;
    public static final int SEARCH = 10;
    public static final int CALM_BOND = 11;
    public static final int TYPE_MASK = 0x0F;
    private static final int TICK_SHIFT = 4;
    private static final int TICK_MASK = 0xFF;

    private VisualSignal() {}

    public static int pack(int type, int tickCount) {
        // For example, pack(3, 300) gives 300 & 255 = 44, shifted to 704, then ORed with 3 to make
        // 707; tickModulo(707) returns 44. Types above 15 lose their high bits.
        return (type & TYPE_MASK) | ((tickCount & TICK_MASK) << TICK_SHIFT);
    }

    public static int type(int raw) {
        return raw & TYPE_MASK;
    }

    public static int tickModulo(int raw) {
        return (raw >>> TICK_SHIFT) & TICK_MASK;
    }
}
