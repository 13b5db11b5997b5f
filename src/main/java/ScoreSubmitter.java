public final class ScoreSubmitter {
    public static boolean submitScore(int score, int rank) {
        Util.storeScore(score, rank);
        System.currentTimeMillis();
        Util.flush();
        return true;
    }

    public static void setMuted(boolean silent) {
        DCTuxedo.hintCountdown = 0;
        if (!silent) {
            Util.unmute();
        } else {
            Util.mute();
        }
    }
}
