// Stand-in for MCEF's entry point: starts uninitialized, runs the tasks scheduled for its
// initialization when the host calls initialize(), then hands out one client and its browsers.
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import org.cef.CefClient;

public final class MCEF {
    private static final Object LOCK = new Object();
    private static final List<Consumer<Boolean>> scheduledTasks = new ArrayList<>();
    private static volatile boolean initialized;
    private static volatile MCEFClient client;

    private MCEF() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Runs task with true once initialization has finished, at once when it already has. */
    public static void scheduleForInit(Consumer<Boolean> task) {
        Objects.requireNonNull(task, "task");
        synchronized (LOCK) {
            if (!initialized) {
                scheduledTasks.add(task);
                return;
            }
        }
        task.accept(true);
    }

    /** The client; there is none before initialization, so this throws IllegalStateException then. */
    public static MCEFClient getClient() {
        MCEFClient current = client;
        if (current == null) {
            throw new IllegalStateException("MCEF is not initialized yet: the game calls MCEF.initialize() first");
        }
        return current;
    }

    public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        return getClient().createBrowser(url, transparent, width, height);
    }

    /**
     * Host side: MCEF finishes initializing, as it does after the mods have loaded. Runs the
     * scheduled tasks with true, in the order they were scheduled. Calls after the first do nothing.
     */
    public static void initialize() {
        List<Consumer<Boolean>> tasks;
        synchronized (LOCK) {
            if (initialized) {
                return;
            }
            client = new MCEFClient(new CefClient());
            initialized = true;
            tasks = List.copyOf(scheduledTasks);
            scheduledTasks.clear();
        }
        for (Consumer<Boolean> task : tasks) {
            task.accept(true);
        }
    }
}
