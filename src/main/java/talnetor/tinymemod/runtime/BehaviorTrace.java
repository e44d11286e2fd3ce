/*
 * An immutable snapshot of one tick's behaviour decision. It records the perceived situation, the
 * candidate lists, the chosen candidate and the resulting movement, attack and teleport outputs as
 * text. The compact constructor normalizes inputs so readers never see null strings or null lists.
 */
package talnetor.tinymemod.runtime;

import java.util.List;

public record BehaviorTrace(long tick, String perceivedSituation, String activeIntent,
                            List<String> candidates, List<String> rejectedCandidates,
                            String selectedCandidate, String actionOwner, String transitionReason,
                            String movementOutput, String attackOutput, String teleportState) {
    public BehaviorTrace {
        perceivedSituation = value(perceivedSituation);
        activeIntent = value(activeIntent);
        // Null lists become empty. Otherwise List.copyOf takes an unmodifiable copy, so later
        // changes to the caller's list don't reach the trace, and a null element throws
        // NullPointerException.
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        rejectedCandidates = rejectedCandidates == null ? List.of() : List.copyOf(rejectedCandidates);
        selectedCandidate = value(selectedCandidate);
        actionOwner = value(actionOwner);
        transitionReason = value(transitionReason);
        movementOutput = value(movementOutput);
        attackOutput = value(attackOutput);
        teleportState = value(teleportState);
    }

    private static String value(String value) {
        // Null, empty and whitespace-only text all become the literal "none", so a missing value
        // reads the same as an explicit none.
        return value == null || value.isBlank() ? "none" : value;
    }

}
