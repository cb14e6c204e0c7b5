/*
 * Resolves command text into players from the client's loaded world, for use as a Brigadier
 * argument type. `parse` reads either a one-letter `@` selector or one or more player names, then
 * checks the result count against the `single` flag. `listSuggestions` offers the matching
 * selectors and player names, and keeps the part before the last comma so that completing a
 * multi-name list replaces the whole argument. The static getters read back the list that `parse`
 * stored for a named argument. Instances come only from the `player()` and `players()` factories.
 */
package com.elvoria.cwd.core;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class ClientPlayerArgument implements ArgumentType<List<AbstractClientPlayer>> {
    /**
     * The `createWithContext` calls below attach the reader's cursor position to the error; plain
     * `create` calls do not.
     */
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND = new SimpleCommandExceptionType(Component.literal("Player not found"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.literal("No players matched selector"));
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(Component.literal("Only one player is allowed, but selector returned multiple"));

    private final boolean single;

    private ClientPlayerArgument(boolean single) {
        this.single = single;
    }

    public static ClientPlayerArgument player() {
        return new ClientPlayerArgument(true);
    }

    public static ClientPlayerArgument players() {
        return new ClientPlayerArgument(false);
    }

    /**
     * Unchecked cast: the stored value is whatever list `parse` returned for this argument.
     */
    public static List<AbstractClientPlayer> getPlayers(CommandContext<?> context, String name) {
        return context.getArgument(name, List.class);
    }

    public static AbstractClientPlayer getPlayer(CommandContext<?> context, String name)
            throws CommandSyntaxException {
        List<AbstractClientPlayer> players = context.getArgument(name, List.class);
        // Any size other than one, including zero, raises the same multiple-players error.
        if (players.size() != 1) throw TOO_MANY_PLAYERS.create();
        return players.get(0);
    }

    @Override
    public List<AbstractClientPlayer> parse(StringReader reader) throws CommandSyntaxException {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded there are no players to match, so every input fails here before
        // anything is read.
        if (mc.level == null) throw NO_PLAYERS.create();

        List<AbstractClientPlayer> allPlayers = mc.level.players();
        List<AbstractClientPlayer> result = parseInternal(reader, allPlayers, mc);

        // Unknown names are dropped silently in `parseInternal`, so this is the only not-found
        // report; for example "Steve,Nobody" yields just Steve.
        if (result.isEmpty()) throw PLAYER_NOT_FOUND.createWithContext(reader);
        if (single && result.size() > 1) throw TOO_MANY_PLAYERS.createWithContext(reader);

        return result;
    }

    private List<AbstractClientPlayer> parseInternal(
            StringReader reader,
            List<AbstractClientPlayer> allPlayers,
            Minecraft mc
    ) throws CommandSyntaxException {

        // Only the single character after `@` picks the selector, and the reader stays positioned
        // right after it.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw PLAYER_NOT_FOUND.createWithContext(reader);
            char selector = reader.read();

            return switch (selector) {
                // Copies the world's list, so later world changes do not alter the parsed result.
                case 'a' -> List.copyOf(allPlayers);
                case 'p' -> {
                    LocalPlayer self = mc.player;
                    if (self == null) throw NO_PLAYERS.create();
                    // Nearest other player by squared distance, with the caller excluded by UUID;
                    // if the caller is alone this throws.
                    yield allPlayers.stream()
                            .filter(p -> !p.getUUID().equals(self.getUUID()))
                            .min(Comparator.comparingDouble(a -> a.distanceToSqr(self.position())))
                            .map(List::of)
                            .orElseThrow(NO_PLAYERS::create);
                }
                case 's' -> {
                    LocalPlayer self = mc.player;
                    if (self == null) throw NO_PLAYERS.create();
                    yield List.of(self);
                }
                case 'r' -> {
                    if (allPlayers.isEmpty()) throw NO_PLAYERS.create();
                    // The random value in [0,1) is scaled and truncated, e.g. 3 players and 0.7
                    // gives index 2.
                    yield List.of(allPlayers.get((int)(Math.random() * allPlayers.size())));
                }
                default -> throw PLAYER_NOT_FOUND.createWithContext(reader);
            };
        }

        // Обычные никнеймы
        List<AbstractClientPlayer> result = new ArrayList<>();
        boolean first = true;
        // Repeats while a comma follows, and only in multi mode.
        do {
            // Later passes skip the comma that the loop condition peeked at.
            if (!first) reader.skip();
            first = false;
            // `readString` accepts a quoted name or an unquoted run; a comma ends an unquoted run.
            String name = reader.readString();
            // Matching ignores case and keeps the first hit, so a name that is repeated adds the
            // same player twice.
            allPlayers.stream()
                    .filter(p -> p.getName().getString().equalsIgnoreCase(name))
                    .findFirst()
                    .ifPresent(result::add);
        } while (!single && reader.canRead() && reader.peek() == ',');

        return result;
    }

    // ── Suggestions ─────────────────────────────────────────────────────────

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(
            CommandContext<S> context,
            SuggestionsBuilder builder
    ) {
        Minecraft mc = Minecraft.getInstance();
        // Lowercased so that selector and name filtering ignore case.
        String remaining = builder.getRemaining().toLowerCase();

        List<String> selectors = single ? List.of("@p", "@s", "@r") : List.of("@a", "@p", "@s", "@r");
        selectors.stream()
                .filter(s -> s.startsWith(remaining))
                .forEach(builder::suggest);

        // Without a world loaded, only selector suggestions are offered.
        if (mc.level == null) return builder.buildFuture();

        // для multi-player — только текущий сегмент после последней запятой
        String prefix = remaining.contains(",")
                ? remaining.substring(remaining.lastIndexOf(',') + 1)
                : remaining;
        // For the input "Steve,al", the prefix is "al" and the base is "Steve," taken from the
        // original input, so the suggestion "Steve,Alex" replaces the whole argument.
        String base = remaining.contains(",")
                ? builder.getInput().substring(builder.getStart(),
                builder.getStart() + remaining.lastIndexOf(',') + 1)
                : "";

        mc.level.players().stream()
                .map(p -> p.getName().getString())
                .filter(name -> name.toLowerCase().startsWith(prefix))
                .forEach(name -> builder.suggest(base + name));

        return builder.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        // Multi mode adds `@a`, `@r` and a comma-separated list to the examples.
        return single
                ? List.of("@p", "@s", "Steve")
                : List.of("@a", "@p", "@s", "@r", "Steve", "Steve,Alex");
    }
}
