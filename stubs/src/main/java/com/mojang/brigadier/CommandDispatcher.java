// Stand-in for Brigadier's CommandDispatcher: only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Walks the registered tree word by word and runs the command of the node the input ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        String remaining = input.trim();
        List<? extends ArgumentBuilder<S, ?>> candidates = List.copyOf(roots.values());
        ArgumentBuilder<S, ?> node = null;
        while (!remaining.isEmpty()) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> candidate : candidates) {
                int length = candidate.match(remaining, arguments);
                if (length >= 0) {
                    next = candidate;
                    remaining = remaining.substring(length).trim();
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
