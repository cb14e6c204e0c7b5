/*
 * Keeps the last accepted upsert of each display, keyed by display id, and judges client messages
 * against it. A client message passes through canAccept, which checks the sender's rights against
 * the stored state. It then goes through normalizeAccepted, which stamps the sender and pins the
 * access owner, and finally remember folds it into the map. snapshotFor and messageForReceiver
 * read the same map to filter by view permission, and removeOwnedBy drops a player's entries. The
 * map is a plain HashMap with no synchronization here, so calls must not overlap across threads.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayOwnershipPolicy;
import com.elvoria.cwd.core.DisplayPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Server-side display state and authorization cache.
 *
 * <p>Keeps the latest accepted upsert state of every display and uses it to authorize client
 * messages and to build per-player snapshots.</p>
 */
public final class DisplayServerSyncService {
    /**
     * Holds only Upsert values; SET_URL and SET_ACCESS messages are merged into the stored upsert
     * rather than kept on their own.
     */
    private final Map<UUID, DisplaySyncMessage.Upsert> displays = new HashMap<>();

    /**
     * Validates and normalizes a client message and records the accepted state.
     *
     * @return the normalized message to broadcast, or {@code null} when rejected.
     */
    public DisplaySyncMessage acceptFromClient(UUID senderId, DisplaySyncMessage message) {
        if (senderId == null || message == null || !canAccept(senderId, message)) {
            return null;
        }

        // Normalization reads the previous stored state, so it must run before remember overwrites
        // that state; the normalized form is what gets stored and returned.
        DisplaySyncMessage accepted = normalizeAccepted(senderId, message);
        remember(accepted);
        return accepted;
    }

    /**
     * Builds a new list on each call, holding the stored upsert instances whose access grants VIEW
     * to the player.
     */
    public Collection<DisplaySyncMessage> snapshotFor(UUID playerId) {
        List<DisplaySyncMessage> visible = new ArrayList<>();
        for (DisplaySyncMessage.Upsert display : displays.values()) {
            if (canView(playerId, display)) {
                visible.add(display);
            }
        }
        return visible;
    }

    /**
     * Removes every cached display owned by {@code ownerId} and returns the remove messages
     * to broadcast. Displays owned by other players are kept.
     */
    public Collection<DisplaySyncMessage> removeOwnedBy(UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }

        List<DisplaySyncMessage> removed = new ArrayList<>();
        // Loops over a copy because entries are removed from the map inside the loop; iterating
        // the live values view while removing would throw ConcurrentModificationException.
        for (DisplaySyncMessage.Upsert display : List.copyOf(displays.values())) {
            if (display.access().isOwner(ownerId)) {
                displays.remove(display.displayId());
                removed.add(new DisplaySyncMessage.Remove(display.displayId(), ownerId));
            }
        }
        return removed;
    }

    /**
     * Converts an already accepted message into the message sent to one receiver.
     * Remove messages are passed through unchanged; receivers that may not view the display
     * get a remove message instead of the update.
     */
    public DisplaySyncMessage messageForReceiver(UUID receiverId, DisplaySyncMessage message) {
        if (message == null) {
            return null;
        }
        if (message.action() == DisplayAction.REMOVE) {
            return message;
        }

        // An id with no stored state yields null, so nothing is produced for this receiver.
        DisplaySyncMessage.Upsert state = displays.get(message.displayId());
        if (state == null) {
            return null;
        }
        if (canView(receiverId, state)) {
            return message;
        }
        // A receiver without VIEW gets a remove, so its copy is dropped; the remove carries the
        // stored owner.
        return new DisplaySyncMessage.Remove(message.displayId(), state.access().ownerId());
    }

    private void remember(DisplaySyncMessage message) {
        switch (message.action()) {
            case UPSERT -> displays.put(message.displayId(), (DisplaySyncMessage.Upsert) message);
            case REMOVE -> displays.remove(message.displayId());
            case SET_URL -> {
                DisplaySyncMessage.Upsert old = displays.get(message.displayId());
                // A SET_URL or SET_ACCESS for an unknown id changes nothing; canAccept already
                // rejects non-upsert actions when no state is stored.
                if (old != null && message instanceof DisplaySyncMessage.SetUrl setUrl) {
                    // The owner passed here is the sender, because normalizeAccepted stamped it
                    // onto the message.
                    displays.put(message.displayId(), old.withUrl(setUrl.url(), message.ownerId()));
                }
            }
            case SET_ACCESS -> {
                DisplaySyncMessage.Upsert old = displays.get(message.displayId());
                if (old != null && message instanceof DisplaySyncMessage.SetAccess setAccess) {
                    displays.put(message.displayId(), old.withAccess(setAccess.access()));
                }
            }
            default -> {
                // Other actions leave the stored state unchanged.
            }
        }
    }

    private boolean canAccept(UUID senderId, DisplaySyncMessage message) {
        DisplaySyncMessage.Upsert old = displays.get(message.displayId());
        // A display not yet stored can only be created by an upsert; every other action on an
        // unknown id is rejected.
        if (old == null) {
            return message.action() == DisplayAction.UPSERT;
        }

        DisplayAccess access = old.access();
        // Removing a display and changing its access are owner-only.
        if (message.action() == DisplayAction.REMOVE || message.action() == DisplayAction.SET_ACCESS) {
            return access.isOwner(senderId);
        }
        if (message instanceof DisplaySyncMessage.Upsert upsert) {
            // The comparison ignores the owner field of the new access, since normalizeAccepted
            // replaces it, so only a change to the grants requires the owner.
            if (!sameAccessOwnerAndGrants(old.access(), upsert.access()) && !access.isOwner(senderId)) {
                return false;
            }
            // The three checks are independent, and an upsert identical to the stored one passes
            // all of them for any sender.
            if (changesGeometry(old, upsert) && !access.can(senderId, DisplayPermission.MOVE)) {
                return false;
            }
            return !changesContent(old, upsert) || access.can(senderId, DisplayPermission.CONTENT);
        }

        // Other actions map to a permission through the policy; a null permission means no check
        // is made.
        DisplayPermission permission = DisplayOwnershipPolicy.permissionFor(message.action());
        return permission == null || access.can(senderId, permission);
    }

    private DisplaySyncMessage normalizeAccepted(UUID senderId, DisplaySyncMessage message) {
        DisplaySyncMessage stamped = message.withOwner(senderId);
        DisplaySyncMessage.Upsert old = displays.get(message.displayId());
        if (stamped instanceof DisplaySyncMessage.Upsert upsert) {
            // The first upsert makes the sender the owner, and later upserts keep the stored owner
            // whatever the client sent, so an upsert cannot transfer ownership.
            DisplayAccess access = old == null
                    ? upsert.access().withOwner(senderId)
                    : upsert.access().withOwner(old.access().ownerId());
            return upsert.withAccess(access);
        }
        // SET_ACCESS likewise keeps the stored owner; when nothing is stored the message is
        // returned only owner-stamped.
        if (stamped instanceof DisplaySyncMessage.SetAccess setAccess && old != null) {
            return setAccess.withAccess(setAccess.access().withOwner(old.access().ownerId()));
        }
        return stamped;
    }

    private static boolean canView(UUID playerId, DisplaySyncMessage.Upsert display) {
        return display.access().can(playerId, DisplayPermission.VIEW);
    }

    /**
     * Double.compare treats NaN as equal to NaN but 0.0 as different from -0.0, so moving x from
     * 0.0 to -0.0 counts as a geometry change needing MOVE.
     */
    private static boolean changesGeometry(DisplaySyncMessage.Upsert old, DisplaySyncMessage.Upsert next) {
        return Double.compare(old.x(), next.x()) != 0
                || Double.compare(old.y(), next.y()) != 0
                || Double.compare(old.z(), next.z()) != 0
                || Float.compare(old.yaw(), next.yaw()) != 0
                || Float.compare(old.pitch(), next.pitch()) != 0
                || Double.compare(old.width(), next.width()) != 0
                || Double.compare(old.height(), next.height()) != 0
                || old.pinnedToPlayer() != next.pinnedToPlayer()
                || !Objects.equals(old.pinnedPlayerId(), next.pinnedPlayerId())
                || Double.compare(old.pinnedOffsetX(), next.pinnedOffsetX()) != 0
                || Double.compare(old.pinnedOffsetY(), next.pinnedOffsetY()) != 0
                || Double.compare(old.pinnedOffsetZ(), next.pinnedOffsetZ()) != 0
                || Float.compare(old.pinnedYawOffset(), next.pinnedYawOffset()) != 0
                || Float.compare(old.pinnedPitch(), next.pinnedPitch()) != 0;
    }

    private static boolean changesContent(DisplaySyncMessage.Upsert old, DisplaySyncMessage.Upsert next) {
        return !Objects.equals(old.url(), next.url())
                || old.renderOnTop() != next.renderOnTop()
                || old.fullBright() != next.fullBright()
                || old.inputLocked() != next.inputLocked();
    }

    private static boolean sameAccessOwnerAndGrants(DisplayAccess old, DisplayAccess next) {
        // Rewrites the owner of next to the old owner before comparing, so a difference in owner
        // alone yields true.
        return Objects.equals(old, next.withOwner(old.ownerId()));
    }
}
