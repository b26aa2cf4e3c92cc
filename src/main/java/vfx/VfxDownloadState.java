/*
 * An immutable download step. While finished is false, the step is in progress and progress holds
 * a percentage. Once finished is true, success decides between done and error.
 */
package vfx;

/**
 * A step of an effect download: in progress (0 to 100), done, or failed.
 */
public class VfxDownloadState {

    public final int progress;
    public final boolean success;
    private final boolean finished;

    /**
     * Package-private, so only code in the vfx package builds states.
     */
    VfxDownloadState(int progress, boolean success, boolean finished) {
        this.progress = progress;
        this.success = success;
        this.finished = finished;
    }

    public boolean isError() {
        return finished && !success;
    }

    public boolean isDone() {
        return finished && success;
    }

    public boolean isInProgress() {
        return !finished;
    }
}
