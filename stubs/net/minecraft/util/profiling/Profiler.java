// Stand-in for Minecraft's Profiler: profiling is off, so sections are not recorded.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public final class Profiler {
    private static final ProfilerFiller INACTIVE = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void push(Supplier<String> name) {
        }

        @Override
        public void pop() {
        }

        @Override
        public void incrementCounter(String name) {
        }
    };

    private Profiler() {
    }

    /**
     * Always inactive here, unlike the game while profiling.
     */
    public static ProfilerFiller get() {
        return INACTIVE;
    }
}
