/*
 * Checks the DisplayAccess value type: what the owner and other players may do under private and
 * public visibility, how grant and revoke keep VIEW tied to every other permission, that results
 * equal freshly built values, and that the storage string round-trips and falls back to public for
 * DisplayAccess.NO_PLAYER on blank or short input.
 */
package com.elvoria.cwd.core;

import static com.elvoria.cwd.core.DisplayPermission.CONTENT;
import static com.elvoria.cwd.core.DisplayPermission.INPUT;
import static com.elvoria.cwd.core.DisplayPermission.MOVE;
import static com.elvoria.cwd.core.DisplayPermission.VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DisplayAccessTest {
    private static final UUID OWNER = UUID.randomUUID();
    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void grantsRevokesVisibilityAndStorageStrings() {
        DisplayAccess closed = DisplayAccess.privateFor(OWNER);
        assertTrue(closed.can(OWNER, CONTENT));
        assertFalse(closed.can(PLAYER, VIEW));
        assertTrue(DisplayAccess.publicFor(OWNER).can(PLAYER, MOVE));
        // A null owner matches nobody, not even a null player.
        assertFalse(DisplayAccess.publicFor(null).isOwner(null));

        // A grant brings VIEW along; revoking VIEW drops the whole entry.
        DisplayAccess granted = closed.grant(PLAYER, MOVE);
        assertEquals(Map.of(PLAYER, EnumSet.of(VIEW, MOVE)), granted.playerPermissions());
        assertFalse(granted.can(PLAYER, INPUT));
        // Revoking MOVE leaves the VIEW that came with the grant.
        assertEquals(Set.of(VIEW), granted.revoke(PLAYER, MOVE).playerPermissions().get(PLAYER));
        assertEquals(closed, granted.revoke(PLAYER, VIEW));
        // A grant to a null player returns an access equal to the unchanged one.
        assertEquals(closed, closed.grant(null, MOVE));
        assertEquals(closed, granted.grantAll(PLAYER).revokeAll(PLAYER));
        assertTrue(closed.grantAll(PLAYER).can(PLAYER, CONTENT));

        // Public permissions follow the visibility, whatever set is passed; grants are kept.
        assertEquals(Set.of(), new DisplayAccess(OWNER, DisplayVisibility.PRIVATE, EnumSet.allOf(DisplayPermission.class), Map.of()).publicPermissions());
        DisplayAccess opened = granted.withVisibility(DisplayVisibility.PUBLIC);
        assertTrue(opened.can(UUID.randomUUID(), CONTENT));
        assertEquals(granted, opened.withVisibility(DisplayVisibility.PRIVATE));
        // A null public set and a player entry with no permissions both normalize away, so the
        // result equals privateFor.
        assertEquals(closed, new DisplayAccess(OWNER, DisplayVisibility.PRIVATE, null, Map.of(PLAYER, Set.of())));

        // Storage: owner;VISIBILITY;publicMask;player=mask,...
        assertEquals(OWNER + ";PRIVATE;0;" + PLAYER + "=5", granted.toStorageString());
        assertEquals(granted, DisplayAccess.fromStorageString(granted.toStorageString()));
        assertEquals(OWNER + ";PUBLIC;15;", DisplayAccess.publicFor(OWNER).toStorageString());
        // Three fields with no player list are enough to parse. Below, mask 17 decodes to VIEW
        // alone, so bit value 1 is VIEW and 16 matches no permission.
        assertEquals(DisplayAccess.privateFor(OWNER), DisplayAccess.fromStorageString(OWNER + ";PRIVATE;0"));
        // Entries without '=' are skipped and unknown mask bits ignored.
        assertEquals(DisplayAccess.privateFor(OWNER).grant(PLAYER, VIEW),
                DisplayAccess.fromStorageString(OWNER + ";PRIVATE;0;junk," + PLAYER + "=17"));

        // Blank or short strings fall back to public for nobody.
        DisplayAccess nobody = DisplayAccess.publicFor(DisplayAccess.NO_PLAYER);
        assertEquals(nobody, DisplayAccess.fromStorageString(null));
        assertEquals(nobody, DisplayAccess.fromStorageString(" "));
        assertEquals(nobody, DisplayAccess.fromStorageString(OWNER + ";PRIVATE"));
    }
}
