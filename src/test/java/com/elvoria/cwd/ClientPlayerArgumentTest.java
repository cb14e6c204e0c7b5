/*
 * Checks the client-side player argument in a game with the local player Alex and remote players
 * Steve and Bob. It covers comma lists matched without regard to case, the @a, @p, @r and @s
 * selectors, and the two error messages. It also checks the suggestions offered through the active
 * client command dispatcher.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.ClientPlayerArgument;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;

import org.junit.jupiter.api.Test;

class ClientPlayerArgumentTest {
    @Test
    void parsesNamesListsAndSelectorsAndReportsWhatMatchesNobody() throws CommandSyntaxException {
        TestGame.join("Steve", "Bob");

        StringReader reader = new StringReader("steve,BOB move");
        assertEquals(List.of("Steve", "Bob"), names(ClientPlayerArgument.players().parse(reader)));
        // The parser stops at the space and leaves the rest for the next argument.
        assertEquals(" move", reader.getRemaining());
        // Unknown names in a list are dropped as long as one matches.
        assertEquals(List.of("Steve"), parse("nobody,Steve"));
        assertEquals(List.of("Alex", "Steve", "Bob"), parse("@a"));
        // @p returns Steve rather than the local player. After the later join with no named
        // remotes, it matches nobody.
        assertEquals(List.of("Steve"), parse("@p"));
        assertEquals(List.of("Alex"), parse("@s"));
        List<String> random = parse("@r");
        // @r picks exactly one of the three players, so only its size and membership can be
        // checked.
        assertTrue(random.size() == 1 && List.of("Alex", "Steve", "Bob").containsAll(random));

        assertEquals("Player not found", error("nobody"));
        assertEquals("Player not found", error("@x"));
        // An unknown selector letter or a bare @ fails like an unknown name, not like a selector
        // with no match.
        assertEquals("Player not found", error("@"));
        TestGame.join();
        assertEquals("No players matched selector", error("@p"));
        TestGame.leave();
        // Once the game is left, even the local player's own name matches nobody and reports the
        // selector error.
        assertEquals("No players matched selector", error("Alex"));
    }

    @Test
    void suggestsSelectorsThenNamesAfterTheLastComma() {
        TestGame.join("Steve", "Bob");

        // Selectors come first, then names in alphabetical order.
        assertEquals(List.of("@a", "@p", "@r", "@s", "Alex", "Bob", "Steve"), suggest("cwd access grant "));
        assertEquals(List.of("Steve"), suggest("cwd access revoke St"));
        assertEquals(List.of("@a", "@p", "@r", "@s"), suggest("cwd access grant @"));
        // Only the part after the last comma is completed, without regard to case. The earlier
        // part, alex, is kept as typed.
        assertEquals(List.of("alex,Bob"), suggest("cwd access grant alex,b"));
    }

    private static List<String> suggest(String line) {
        var dispatcher = ClientCommandInternals.getActiveDispatcher();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, ClientCommandInternals.createSource()))
                .join().getList().stream().map(Suggestion::getText).toList();
    }

    private static List<String> parse(String input) throws CommandSyntaxException {
        return names(ClientPlayerArgument.players().parse(new StringReader(input)));
    }

    private static List<String> names(List<? extends net.minecraft.world.entity.player.Player> players) {
        return players.stream().map(player -> player.getName().getString()).toList();
    }

    private static String error(String input) {
        // getRawMessage gives the message without the input and cursor context that getMessage
        // appends.
        return assertThrows(CommandSyntaxException.class, () -> parse(input)).getRawMessage().getString();
    }
}
