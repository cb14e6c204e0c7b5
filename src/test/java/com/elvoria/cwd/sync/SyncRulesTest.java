/*
 * Exercises display sync at three levels. The codec test encodes one message of every
 * DisplayAction, expects equal values back, and feeds hand-altered bytes to decode. The server
 * test plays the owner, a MOVE grantee and a CONTENT grantee against one DisplayServerSyncService,
 * whose stored state decides whether a message is a geometry, content or access change. The client
 * test drives DisplayClientSyncService through reflection proxies and a clock held in an array,
 * checking on which ticks URL and video-time messages leave.
 */
package com.elvoria.cwd.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SyncRulesTest {
    private static final UUID ID = UUID.randomUUID();
    private static final UUID OWNER = UUID.randomUUID();
    private static final UUID OTHER = UUID.randomUUID();

    @Test
    void codecRoundTripsEveryActionAndRefusesMalformedBytes() {
        // Carried by Upsert and SetAccess, so player masks are round-tripped too.
        DisplayAccess access = DisplayAccess.privateFor(OWNER).grant(OTHER, DisplayPermission.INPUT);
        // A URL of exactly MAX_URL_LENGTH characters shows the limit itself is allowed.
        List<DisplaySyncMessage> messages = List.of(
                new DisplaySyncMessage.Upsert(ID, OWNER, "https://é.example", 1.5, -2, 3, 90F, -10F, 2, 1, true, OTHER,
                        0.1, 0.2, 0.3, 4F, 5F, true, false, true, false, access),
                new DisplaySyncMessage.Remove(ID, null),
                new DisplaySyncMessage.MouseMove(ID, OWNER, -1, 300),
                new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_PRESS, ID, OWNER, 1, 2, 1),
                new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_RELEASE, ID, OWNER, 1, 2, 0),
                new DisplaySyncMessage.MouseWheel(ID, OWNER, 1, 2, -1.5),
                new DisplaySyncMessage.KeyPress(DisplayAction.KEY_PRESS, ID, OWNER, 65, 30, 2),
                new DisplaySyncMessage.KeyPress(DisplayAction.KEY_RELEASE, ID, OWNER, 65, 30, 2),
                new DisplaySyncMessage.KeyType(ID, OWNER, 'é'),
                new DisplaySyncMessage.SimpleAction(DisplayAction.BACK, ID, OWNER),
                new DisplaySyncMessage.SimpleAction(DisplayAction.FORWARD, ID, OWNER),
                new DisplaySyncMessage.SimpleAction(DisplayAction.RELOAD, ID, OWNER),
                new DisplaySyncMessage.SetUrl(ID, OWNER, "a".repeat(DisplaySyncMessage.MAX_URL_LENGTH)),
                new DisplaySyncMessage.SetAccess(ID, OWNER, access),
                new DisplaySyncMessage.Media(ID, OWNER, 12.5, true));
        assertEquals(EnumSet.allOf(DisplayAction.class), messages.stream().map(DisplaySyncMessage::action).collect(Collectors.toSet()));
        for (DisplaySyncMessage message : messages) {
            assertEquals(message, DisplaySyncCodec.decode(DisplaySyncCodec.encode(message)));
        }

        // The edits below treat byte 0 as the version and byte 1 as the action ordinal.
        byte[] remove = DisplaySyncCodec.encode(new DisplaySyncMessage.Remove(ID, null));
        byte[] wrongVersion = remove.clone();
        // Decode must reject this, so 2 is not the version encode writes.
        wrongVersion[0] = 2;
        byte[] unknownAction = remove.clone();
        // One past the last ordinal names no action.
        unknownAction[1] = (byte) DisplayAction.values().length;
        byte[] upsert = DisplaySyncCodec.encode(messages.get(0));
        // A URL one byte over the limit, complete on the wire, as a modified client could send it.
        ByteArrayOutputStream overlong = new ByteArrayOutputStream();
        // The encoded remove is the head, its action byte changed to SET_URL below; two bytes and
        // MAX_URL_LENGTH + 1 ASCII letters follow.
        overlong.write(remove, 0, remove.length);
        overlong.writeBytes(new byte[] {(byte) 0x81, 0x40});
        overlong.writeBytes("a".repeat(DisplaySyncMessage.MAX_URL_LENGTH + 1).getBytes());
        byte[] overlongUrl = overlong.toByteArray();
        overlongUrl[1] = (byte) DisplayAction.SET_URL.ordinal();
        // The last one is the upsert cut short by one byte.
        for (byte[] bad : List.of(wrongVersion, unknownAction, overlongUrl, Arrays.copyOf(upsert, upsert.length - 1))) {
            assertThrows(IllegalArgumentException.class, () -> DisplaySyncCodec.decode(bad));
        }
        // Encoding throws IllegalStateException instead; each 'é' takes two UTF-8 bytes, so
        // MAX_URL_LENGTH / 2 + 1 of them pass the limit in bytes while under it in characters.
        assertThrows(IllegalStateException.class, () -> DisplaySyncCodec.encode(
                new DisplaySyncMessage.SetUrl(ID, OWNER, "é".repeat(DisplaySyncMessage.MAX_URL_LENGTH / 2 + 1))));
    }

    @Test
    void serverAcceptsOnlyWhatTheSendersPermissionsCoverAndKeepsTheOwner() {
        DisplayServerSyncService server = new DisplayServerSyncService();
        UUID mover = UUID.randomUUID();
        UUID editor = UUID.randomUUID();
        // Nobody owns this yet; mover may MOVE and editor may CONTENT, each with the VIEW a grant
        // adds.
        DisplayAccess access = DisplayAccess.privateFor(null).grant(mover, DisplayPermission.MOVE).grant(editor, DisplayPermission.CONTENT);

        // Only an UPSERT creates; the creator owns it whatever the message claims.
        assertNull(server.acceptFromClient(OWNER, new DisplaySyncMessage.SetUrl(ID, null, "https://a")));
        // The upsert names OTHER as owner, but the stored and returned owner is the sender.
        DisplaySyncMessage.Upsert created = (DisplaySyncMessage.Upsert) server.acceptFromClient(OWNER, upsert("https://a", 0, access.withOwner(OTHER)));
        assertTrue(created.access().isOwner(OWNER));
        assertEquals(OWNER, created.ownerId());
        access = access.withOwner(OWNER);

        // Geometry needs MOVE, content needs CONTENT, both need both.
        assertNull(server.acceptFromClient(editor, upsert("https://a", 1, access)));
        assertNotNull(server.acceptFromClient(mover, upsert("https://a", 1, access)));
        // A new URL at the same z is a content change.
        assertNull(server.acceptFromClient(mover, upsert("https://b", 1, access)));
        // z is already 1, so only the URL changes and CONTENT covers it.
        assertNotNull(server.acceptFromClient(editor, upsert("https://b", 1, access)));
        // URL and z both differ, needing MOVE and CONTENT together, which neither grantee holds.
        assertNull(server.acceptFromClient(editor, upsert("https://c", 2, access)));
        assertNull(server.acceptFromClient(mover, new DisplaySyncMessage.SimpleAction(DisplayAction.BACK, ID, null)));
        assertNotNull(server.acceptFromClient(editor, new DisplaySyncMessage.SetUrl(ID, null, "https://d")));
        // The stored URL follows SET_URL, so an upsert still carrying the old one is a content change.
        assertNull(server.acceptFromClient(mover, upsert("https://b", 1, access)));
        // The mover has no INPUT grant, so a mouse press is refused.
        assertNull(server.acceptFromClient(mover, new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_PRESS, ID, null, 1, 1, 0)));

        // Grants and removal need the owner.
        DisplayAccess widened = access.grant(OTHER, DisplayPermission.VIEW);
        // Widening the grants needs the owner, even in an upsert whose URL and z match the stored
        // ones.
        assertNull(server.acceptFromClient(mover, upsert("https://d", 1, widened)));
        assertNull(server.acceptFromClient(editor, new DisplaySyncMessage.SetAccess(ID, null, widened)));
        assertNull(server.acceptFromClient(mover, new DisplaySyncMessage.Remove(ID, null)));
        // OTHER has no grant on a private display, so its snapshot is empty.
        assertTrue(server.snapshotFor(OTHER).isEmpty());
        // The owner's SetAccess is applied, but its owner field is replaced by the stored owner.
        DisplaySyncMessage.SetAccess handed = (DisplaySyncMessage.SetAccess) server.acceptFromClient(OWNER,
                new DisplaySyncMessage.SetAccess(ID, null, widened.withOwner(OTHER)));
        assertTrue(handed.access().isOwner(OWNER));
        assertEquals(1, server.snapshotFor(OTHER).size());

        // Ownership cannot be taken through an upsert either.
        DisplaySyncMessage.Upsert claimed = (DisplaySyncMessage.Upsert) server.acceptFromClient(mover, upsert("https://d", 1, widened.withOwner(mover)));
        assertTrue(claimed.access().isOwner(OWNER));
        assertNotNull(server.acceptFromClient(OWNER, new DisplaySyncMessage.Remove(ID, null)));
        assertTrue(server.snapshotFor(OWNER).isEmpty());
    }

    @Test
    void urlAndVideoTimeAreSentOnTheirRhythmOnlyWhileAllowed() {
        // A one-element array so the fakes and the loops can read and advance the same clock.
        long[] time = {0};
        // url is what the display last remembered, browser what the page shows now; access is
        // swapped later in the test.
        Map<String, Object> state = new HashMap<>(Map.of("url", "https://a", "browser", "https://a", "access", DisplayAccess.publicFor(OWNER)));
        List<String> scripts = new ArrayList<>();
        // Answers each method by name; rememberDisplayUrl writes into state and executeJavaScript
        // records the script.
        SyncedBrowserDisplay display = fake(SyncedBrowserDisplay.class, (method, args) -> switch (method) {
            case "getSyncId" -> ID;
            case "getAccess" -> state.get("access");
            case "getBrowserUrl" -> state.get("browser");
            case "getDisplayUrl" -> state.get("url");
            case "rememberDisplayUrl" -> state.put("url", args[0]);
            case "executeJavaScript" -> scripts.add((String) args[0]);
            case "isSyncRemoved", "isInputLocked" -> false;
            default -> null;
        });
        DisplaySyncPlatform platform = fake(DisplaySyncPlatform.class, (method, args) -> switch (method) {
            case "gameTime" -> time[0];
            case "localPlayerId" -> OWNER;
            case "displays" -> List.of(display);
            case "findDisplay" -> display;
            default -> null;
        });
        List<DisplaySyncMessage> sent = new ArrayList<>();
        DisplayClientSyncService sync = new DisplayClientSyncService(platform, sent::add);
        // The page is at url; ticks until the game time "until" with no candidate display; what was sent.
        BiFunction<Long, String, List<DisplaySyncMessage>> browseTo = (until, url) -> {
            state.put("browser", url);
            sent.clear();
            for (; time[0] < until; time[0]++) {
                sync.tick(null, null, null);
            }
            return List.copyOf(sent);
        };

        time[0] = 5;
        sync.markLocalUrlAuthority(display);
        // URLs are checked every 10 game ticks; the media markers alone are no navigation.
        assertEquals(List.of(), browseTo.apply(10L, "https://a/own"));
        // Ticks 5 to 9 held no check, so the URL leaves at the check on tick 10, the only tick run
        // here.
        assertEquals(List.of(new DisplaySyncMessage.SetUrl(ID, null, "https://a/own")), browseTo.apply(11L, "https://a/own"));
        // The check at 20 sees a page differing only by the cwdt and cwdp fragment, so nothing is
        // sent.
        assertEquals(List.of(), browseTo.apply(21L, "https://a/own#cwdt=1.00&cwdp=1"));
        // From time 21 the URL check is held off for 25 ticks.
        sync.suppressUrlSync(display, 25);
        assertEquals(List.of(), browseTo.apply(41L, "https://a/b"));
        // The checks at 30 and 40 fell inside the suppression; the one at 50 sends.
        assertEquals(List.of(new DisplaySyncMessage.SetUrl(ID, null, "https://a/b")), browseTo.apply(51L, "https://a/b"));
        // The authority from the input lasts 200 ticks.
        browseTo.apply(200L, "https://a/b");
        // The check at 200 is still within 200 ticks of the authority marked at 5, so the change
        // is sent.
        assertEquals(List.of(new DisplaySyncMessage.SetUrl(ID, null, "https://a/c")), browseTo.apply(201L, "https://a/c"));
        // Checks at 210 to 290 come after the authority ended, so the change to d stays local.
        assertEquals(List.of(), browseTo.apply(300L, "https://a/d"));

        // The owner sends the video time every 5 ticks while the display is a candidate.
        state.put("browser", "https://youtu.be/x#cwdt=42.00&cwdp=0");
        // Ticks 300 to 309 pass the display as the third argument; sends at 300 and 305 give two
        // messages, with time 42.0 from cwdt and the true flag from cwdp=0.
        sent.clear();
        for (long end = time[0] + 10; time[0] < end; time[0]++) {
            sync.tick(null, null, display);
        }
        DisplaySyncMessage.Media paused = new DisplaySyncMessage.Media(ID, null, 42.0, true);
        assertEquals(List.of(paused, paused), sent);

        // A paused receiver is told the exact time, only on a video page; it does not send its own.
        state.put("access", DisplayAccess.publicFor(OTHER));
        // OTHER now owns the display, so the local player is a receiver and the paused remote time
        // arrives as a script holding the exact target.
        sync.applyRemote(new DisplaySyncMessage.Media(ID, OTHER, 7.5, true));
        assertTrue(scripts.getLast().contains("const target = 7.5;") && scripts.getLast().contains("const paused = true;"));
        sent.clear();
        // Five ticks on, a tick with the display in all three places sends no Media from a
        // non-owner.
        time[0] += 5;
        sync.tick(display, display, display);
        assertEquals(List.of(), sent);
        int count = scripts.size();
        state.put("browser", "https://a/c");
        sync.applyRemote(new DisplaySyncMessage.Media(ID, OTHER, 7.5, false));
        assertEquals(count, scripts.size());
    }

    /**
     * Fixed geometry at y 64, with only z, URL and access varying, so each test picks which kind
     * of change an upsert makes.
     */
    private static DisplaySyncMessage.Upsert upsert(String url, double z, DisplayAccess access) {
        return new DisplaySyncMessage.Upsert(ID, null, url, 0, 64, z, 0F, 0F, 2, 1, false, null, 0, 0, 0, 0F, 0F, false, false, false, true, access);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Identity hashCode and equals let a fake compare equal only to itself; every other call
        // goes to answer by method name, with args null for no-argument methods.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> answer.apply(method.getName(), args);
        });
    }
}
