/*
 * Keeps a monitoring session's state as bit flags packed into one int, with a getter per state and
 * a nested holder for the ad view flag. Each setter sets or clears only its own bit. reset clears
 * every bit at once but leaves adStatus and enabled unchanged.
 */
package jp.melrovio.streaksplayer.monitor;

public class MonitoringStatus {
    /**
     * Keeps its own flag word, which reset does not clear.
     */
    MonitoringAdStatus adStatus = new MonitoringAdStatus();
    /**
     * Example: setBuffering(true) then setAd(true) gives 128|512 = 640; setBuffering(false) then
     * leaves 512.
     */
    private int flags;

    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setAd(boolean isAd) {
        updateFlag(512, isAd);
    }

    public boolean isAd() {
        return hasFlag(512);
    }

    public void setBuffering(boolean isBuffering) {
        updateFlag(128, isBuffering);
    }

    public boolean isBuffering() {
        return hasFlag(128);
    }

    public void setEnd(boolean isEnd) {
        updateFlag(2048, isEnd);
    }

    public boolean isEnd() {
        return hasFlag(2048);
    }

    public void setFail(boolean isFail) {
        updateFlag(1024, isFail);
    }

    public boolean isFail() {
        return hasFlag(1024);
    }

    public void setInit(boolean isInit) {
        updateFlag(1, isInit);
    }

    public boolean isFallback() {
        return hasFlag(256);
    }

    public void setPlay(boolean isPlay) {
        updateFlag(4, isPlay);
    }

    public boolean isInit() {
        return hasFlag(1);
    }

    public void setPause(boolean isPaused) {
        updateFlag(16, isPaused);
    }

    public boolean isPlay() {
        return hasFlag(4);
    }

    public void setResume(boolean isResumed) {
        updateFlag(32, isResumed);
    }

    public boolean isPause() {
        return hasFlag(16);
    }

    public void setStart(boolean isStart) {
        updateFlag(2, isStart);
    }

    public boolean isResume() {
        return hasFlag(32);
    }

    public void setJoin(boolean isJoin) {
        updateFlag(8, isJoin);
    }

    public boolean isSeek() {
        return hasFlag(64);
    }

    public boolean isStart() {
        return hasFlag(2);
    }

    public boolean isJoin() {
        return hasFlag(8);
    }

    public void reset() {
        flags = 0;
    }

    private void updateFlag(int flag, boolean enabled) {
        // Enabling ORs the bit in; disabling ANDs with its complement, so the other bits stay as
        // they were.
        flags = enabled ? (flags | flag) : (flags & ~flag);
    }

    @Override
    public String toString() {
        // Prints every state flag, the ad status and the enabled field, in that order.
        return "MonitoringStatus{" +
                "init=" + isInit() +
                ", start=" + isStart() +
                ", join=" + isJoin() +
                ", pause=" + isPause() +
                ", resume=" + isResume() +
                ", seek=" + isSeek() +
                ", buffer=" + isBuffering() +
                ", fallback=" + isFallback() +
                ", ad=" + isAd() +
                ", fail=" + isFail() +
                ", end=" + isEnd() +
                ", adStatus=" + adStatus +
                ", enable=" + enabled +
                '}';
    }

    /**
     * Ad-specific flags kept apart from the session flags, with the same set-and-clear rules; only
     * the view bit is used.
     */
    static class MonitoringAdStatus {
        private int flags;

        private boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }

        public void setView(boolean isView) {
            updateFlag(4, isView);
        }

        public boolean isView() {
            return hasFlag(4);
        }

        private void updateFlag(int flag, boolean enabled) {
            flags = enabled ? (flags | flag) : (flags & ~flag);
        }

        @Override
        public String toString() {
            return "MonitoringAdStatus{" +
                    "view=" + isView() +
                    '}';
        }
    }

    /**
     * Starts true, is not changed by reset, and is printed by toString.
     */
    boolean enabled = true;
}
