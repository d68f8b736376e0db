package io.dcloud.feature.ad;

/** Plays a caller in the DCloud runtime's ad code, the host around the app. */
public final class DcloudAdToaster {
    private DcloudAdToaster() {
    }

    /**
     * Runs the toast synchronously, so this class's frame stays on the stack while the toast is
     * shown.
     */
    public static void run(Runnable showToast) {
        showToast.run();
    }
}
