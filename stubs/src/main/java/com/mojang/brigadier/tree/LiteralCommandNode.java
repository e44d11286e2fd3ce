// Stand-in for Brigadier's LiteralCommandNode: only what TinyMeMod uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String remaining = reader.getRemaining();
        boolean matches = remaining.startsWith(literal)
                && (remaining.length() == literal.length() || remaining.charAt(literal.length()) == ' ');
        if (!matches) {
            throw new CommandSyntaxException("Expected literal " + literal, reader.getString(), reader.getCursor());
        }
        reader.setCursor(reader.getCursor() + literal.length());
    }

    @Override
    public String toString() {
        return "<literal " + literal + ">";
    }
}
