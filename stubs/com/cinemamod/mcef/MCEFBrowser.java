// Stand-in for MCEF's browser: keeps its URL, history, size, focus, reloads, scripts and the input
// it was sent; draws nothing. Host-side hooks do what Chromium would do on its own: navigate,
// open a popup, and play audio to the client's audio handlers. A closed browser ignores all calls.
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.resources.Identifier;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefAudioHandler;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.misc.CefAudioParameters;
import org.cef.misc.CefChannelLayout;
import org.cef.misc.DataPointer;

public class MCEFBrowser implements CefBrowser {
    private static final AtomicInteger NEXT_IDENTIFIER = new AtomicInteger(1);

    /** A call to executeJavaScript. */
    public record ExecutedScript(String code, String url, int line) {
    }

    private final MCEFClient client;
    private final int identifier;
    private final Identifier textureIdentifier;
    private final boolean transparent;
    private final CefFrame mainFrame = new CefFrame() {
    };

    private final List<String> history = new ArrayList<>();
    private int historyIndex;
    private int width;
    private int height;
    private boolean focused;
    private boolean closed;
    private int reloadCount;
    private final List<ExecutedScript> executedScripts = new ArrayList<>();
    private final List<String> inputLog = new ArrayList<>();
    private CursorChangeListener cursorChangeListener;

    private boolean audioStarted;
    private int audioChannels;
    private int audioSampleRate;
    private long audioFramesSent;
    private final List<CefAudioHandler> capturingHandlers = new ArrayList<>();

    MCEFBrowser(MCEFClient client, String url, boolean transparent, int width, int height) {
        this.client = client;
        this.identifier = NEXT_IDENTIFIER.getAndIncrement();
        this.textureIdentifier = Identifier.fromNamespaceAndPath("mcef", "browser/" + identifier);
        this.transparent = transparent;
        this.width = width;
        this.height = height;
        this.history.add(Objects.requireNonNull(url, "url"));
        this.historyIndex = 0;
    }

    @Override
    public int getIdentifier() {
        return identifier;
    }

    public Identifier getTextureIdentifier() {
        return textureIdentifier;
    }

    @Override
    public synchronized String getURL() {
        return history.get(historyIndex);
    }

    public synchronized void setCursorChangeListener(CursorChangeListener listener) {
        this.cursorChangeListener = listener;
    }

    /** Closes the browser: a running audio stream stops, and every later call does nothing. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        finishAudio();
    }

    /** Loads url at once: it becomes the current entry and the forward entries are dropped. */
    public synchronized void loadURL(String url) {
        Objects.requireNonNull(url, "url");
        if (closed) {
            return;
        }
        pushHistory(url);
    }

    public synchronized void resize(int width, int height) {
        if (closed) {
            return;
        }
        this.width = width;
        this.height = height;
    }

    public void sendMouseMove(int x, int y) {
        logInput("move " + x + " " + y);
    }

    public void sendMousePress(int x, int y, int button) {
        logInput("press " + x + " " + y + " " + button);
    }

    public void sendMouseRelease(int x, int y, int button) {
        logInput("release " + x + " " + y + " " + button);
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        logInput("wheel " + x + " " + y + " " + amount);
    }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        logInput("key " + keyCode + " " + scanCode + " " + modifiers);
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        logInput("keyup " + keyCode + " " + scanCode + " " + modifiers);
    }

    public void sendKeyTyped(char c, int modifiers) {
        logInput("char " + c);
    }

    public synchronized void setFocus(boolean focus) {
        if (closed) {
            return;
        }
        this.focused = focus;
    }

    public synchronized boolean canGoBack() {
        return !closed && historyIndex > 0;
    }

    public synchronized void goBack() {
        if (canGoBack()) {
            historyIndex--;
        }
    }

    public synchronized boolean canGoForward() {
        return !closed && historyIndex < history.size() - 1;
    }

    public synchronized void goForward() {
        if (canGoForward()) {
            historyIndex++;
        }
    }

    public synchronized void reload() {
        if (closed) {
            return;
        }
        reloadCount++;
    }

    public synchronized void executeJavaScript(String code, String url, int line) {
        if (closed) {
            return;
        }
        executedScripts.add(new ExecutedScript(code, url, line));
    }

    // Host-side hooks: what Chromium does on its own.

    /** The page navigates by itself, as on a link click: the URL changes and history is pushed. */
    public synchronized void navigate(String url) {
        loadURL(url);
    }

    /**
     * The page asks to open a popup: each life-span handler of the client's CefClient is asked in
     * order, and true is returned as soon as one takes the popup over.
     */
    public boolean openPopup(String url, String frameName) {
        if (isClosed()) {
            return false;
        }
        for (CefLifeSpanHandler handler : client.getHandle().getLifeSpanHandlers()) {
            if (handler.onBeforePopup(this, mainFrame, url, frameName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The page starts playing sound. Each audio handler of the client is asked whether it captures
     * the stream; those that do are told it started. Returns whether any handler captures it.
     */
    public boolean startAudio(int sampleRate, int channels, int framesPerBuffer) {
        if (sampleRate <= 0 || channels <= 0 || framesPerBuffer <= 0) {
            throw new IllegalArgumentException("sampleRate, channels and framesPerBuffer must be positive");
        }
        if (isClosed()) {
            return false;
        }
        finishAudio();
        CefChannelLayout layout = channels == 1
                ? CefChannelLayout.CEF_CHANNEL_LAYOUT_MONO
                : CefChannelLayout.CEF_CHANNEL_LAYOUT_STEREO;
        List<CefAudioHandler> capturing = new ArrayList<>();
        for (CefAudioHandler handler : client.getAudioHandlers()) {
            CefAudioParameters params = new CefAudioParameters(layout, sampleRate, framesPerBuffer);
            if (handler.getAudioParameters(this, params)) {
                handler.onAudioStreamStarted(this, params, channels);
                capturing.add(handler);
            }
        }
        synchronized (this) {
            audioStarted = true;
            audioChannels = channels;
            audioSampleRate = sampleRate;
            audioFramesSent = 0;
            capturingHandlers.clear();
            capturingHandlers.addAll(capturing);
        }
        return !capturing.isEmpty();
    }

    /**
     * The page plays a packet: planar[channel][frame] float samples, one array per channel of the
     * started stream, all of one length. Each capturing handler gets a pointer to a table of one
     * pointer per channel, each to that channel's floats; pts is the packet's start in milliseconds.
     */
    public void audioPacket(float[][] planar) {
        List<CefAudioHandler> handlers;
        long pts;
        int frames;
        DataPointer data;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (!audioStarted) {
                throw new IllegalStateException("no audio stream: call startAudio first");
            }
            if (planar.length != audioChannels) {
                throw new IllegalArgumentException("expected " + audioChannels + " channels, got " + planar.length);
            }
            frames = planar[0].length;
            DataPointer[] channelData = new DataPointer[planar.length];
            for (int channel = 0; channel < planar.length; channel++) {
                if (planar[channel].length != frames) {
                    throw new IllegalArgumentException("channels differ in length");
                }
                channelData[channel] = DataPointer.ofFloats(planar[channel]);
            }
            data = DataPointer.ofPointers(channelData);
            pts = audioFramesSent * 1000L / audioSampleRate;
            audioFramesSent += frames;
            handlers = List.copyOf(capturingHandlers);
        }
        for (CefAudioHandler handler : handlers) {
            handler.onAudioStreamPacket(this, data, frames, pts);
        }
    }

    /** The page stops playing sound: each capturing handler is told, then forgotten. */
    public void stopAudio() {
        if (isClosed()) {
            return;
        }
        finishAudio();
    }

    private void finishAudio() {
        List<CefAudioHandler> handlers;
        synchronized (this) {
            handlers = List.copyOf(capturingHandlers);
            capturingHandlers.clear();
            audioStarted = false;
        }
        for (CefAudioHandler handler : handlers) {
            handler.onAudioStreamStopped(this);
        }
    }

    // Getters for tests.

    /** The input sent, in order: "move x y", "press x y button", "release x y button",
     * "wheel x y amount", "key keyCode scanCode modifiers", "keyup keyCode scanCode modifiers",
     * "char c". */
    public synchronized List<String> getInputLog() {
        return List.copyOf(inputLog);
    }

    /** Every history entry, oldest first; getHistoryIndex() tells the current one. */
    public synchronized List<String> getHistory() {
        return List.copyOf(history);
    }

    public synchronized int getHistoryIndex() {
        return historyIndex;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized boolean isFocused() {
        return focused;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized int getReloadCount() {
        return reloadCount;
    }

    public synchronized List<ExecutedScript> getExecutedScripts() {
        return List.copyOf(executedScripts);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public synchronized CursorChangeListener getCursorChangeListener() {
        return cursorChangeListener;
    }

    /** The audio handlers capturing the running stream, empty when none runs. */
    public synchronized List<CefAudioHandler> getCapturingAudioHandlers() {
        return List.copyOf(capturingHandlers);
    }

    private synchronized void pushHistory(String url) {
        history.subList(historyIndex + 1, history.size()).clear();
        history.add(url);
        historyIndex = history.size() - 1;
    }

    private synchronized void logInput(String entry) {
        if (closed) {
            return;
        }
        inputLog.add(entry);
    }
}
