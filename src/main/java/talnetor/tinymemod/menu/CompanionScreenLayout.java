/*
 * Fixed pixel geometry for a companion GUI: panel size, slot spacing, and preview and mode-button
 * rectangles, all relative to the GUI's top-left corner. Callers build Bounds and hit-test mouse
 * points after removing the GUI's screen offset.
 */
package talnetor.tinymemod.menu;

final class CompanionScreenLayout {
    static final int GUI_WIDTH = 176;
    static final int GUI_HEIGHT = 204;
    static final int SLOT_SIZE = 16;
    /**
     * Slots sit 18 pixels apart but are 16 wide, so each gap is 2 pixels and adjacent 18-pixel
     * frames touch exactly.
     */
    static final int SLOT_STEP = 18;
    static final int SLOT_FRAME_SIZE = 18;

    static final Bounds PREVIEW = new Bounds(8, 14, 58, 94);
    static final Bounds MODE_BUTTON = new Bounds(115, 14, 54, 18);

    private CompanionScreenLayout() {
    }

    static Bounds slotHitbox(int slotX, int slotY) {
        return new Bounds(slotX, slotY, SLOT_SIZE, SLOT_SIZE);
    }

    // The frame extends one pixel beyond the slot on every side.
    static Bounds slotFrame(int slotX, int slotY) {
        return new Bounds(slotX - 1, slotY - 1, SLOT_FRAME_SIZE, SLOT_FRAME_SIZE);
    }

    // Converts screen coordinates to GUI-relative ones before testing.
    static boolean containsScreenPoint(Bounds bounds, int leftPos, int topPos, double mouseX, double mouseY) {
        return bounds.contains(mouseX - leftPos, mouseY - topPos);
    }

    record Bounds(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        int centerX() {
            // Integer division rounds down; MODE_BUTTON gives 115 + 54 / 2 = 142.
            return x + width / 2;
        }

        /**
         * Half-open test: a point at right() or bottom() is outside, so touching bounds never both
         * claim one point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x
                    && pointY >= y
                    && pointX < right()
                    && pointY < bottom();
        }
    }
}
