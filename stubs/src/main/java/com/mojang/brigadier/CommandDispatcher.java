// Stand-in for Brigadier's CommandDispatcher: only what TinyMeMod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the space-separated input down the registered tree. At each step the relevant children the source
 * may use are tried in order and the first that parses is taken; nodes whose requirement fails are skipped.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        List<CommandSyntaxException> errors = new ArrayList<>();
        while (true) {
            int start = reader.getCursor();
            CommandNode<S> matched = null;
            errors.clear();
            // The first child that parses is kept for good: if a later word then fails, no other
            // sibling is retried. Brigadier instead parses every candidate branch in full and
            // keeps the best result.
            for (CommandNode<S> child : node.getRelevantNodes(reader)) {
                if (!child.canUse(source)) {
                    continue;
                }
                Map<String, Object> parsed = new LinkedHashMap<>(arguments);
                try {
                    child.parse(reader, parsed);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException(
                                "Expected whitespace to end one argument, but found trailing data",
                                input, reader.getCursor());
                    }
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                    reader.setCursor(start);
                    continue;
                }
                matched = child;
                arguments = parsed;
                break;
            }
            if (matched == null) {
                break;
            }
            errors.clear();
            node = matched;
            if (!reader.canRead(2)) {
                break;
            }
            reader.skip();
        }
        if (reader.canRead()) {
            if (errors.size() == 1) {
                throw errors.getFirst();
            }
            String message = node == root ? "Unknown command" : "Incorrect argument for command";
            throw new CommandSyntaxException(message, input, reader.getCursor());
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
