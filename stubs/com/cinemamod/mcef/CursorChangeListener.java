// Stand-in for MCEF's cursor listener: told the cursor type a page asks for.
package com.cinemamod.mcef;

@FunctionalInterface
public interface CursorChangeListener {
    void onCursorChange(int cursorType);
}
