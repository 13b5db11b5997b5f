/**
 * Saves a score and rank through DeviceInput, flushes and always returns true. setMuted clears the
 * hint countdown, then mutes or unmutes.
 */
public final class ScoreSubmitter {
    public static boolean submitScore(int score, int rank) {
        DeviceInput.storeScore(score, rank);
        DeviceInput.flush();
        return true;
    }

    public static void setMuted(boolean silent) {
        DCTuxedo.hintCountdown = 0;
        if (!silent) {
            DeviceInput.unmute();
        } else {
            DeviceInput.mute();
        }
    }
}
