// Stand-in for Brigadier's CommandSyntaxException: only what TinyMeMod uses.
package com.mojang.brigadier.exceptions;

/**
 * A command that could not be parsed or run. When the input and cursor are known, the message ends with
 * where it went wrong, e.g. {@code Expected integer at position 17: ...od summon <--[HERE]}.
 */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message;
        }
        int end = Math.min(input.length(), cursor);
        String before = end > CONTEXT_AMOUNT
                ? "..." + input.substring(end - CONTEXT_AMOUNT, end)
                : input.substring(0, end);
        // Prints the clamped position; Brigadier prints the cursor as given, unclamped.
        return message + " at position " + end + ": " + before + "<--[HERE]";
    }
}
