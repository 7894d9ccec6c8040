package app.sprite;

import android.util.Log;

/**
 * Warning output for the game engine.
 */
public class GameLog {

    /**
     * Logs the warning under the "GameEngine" tag and prints a stack trace of the caller.
     */
    public static void logWarning(String msg) {
        // Logged at error level even though it is a warning, so it shows in default logcat
        // filters.
        Log.e("GameEngine", "GAME ENGINE WARNING: " + msg);
        new Exception("GAME ENGINE WARNING: " + msg).printStackTrace();
    }
}
