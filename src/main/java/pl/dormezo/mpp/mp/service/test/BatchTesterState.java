/*
 * Keeps a running flag per thread. startRunning sets it for the calling thread, stopRunning
 * removes it, and an unset flag reads as not running.
 */
package pl.dormezo.mpp.mp.service.test;

public class BatchTesterState {

    private static final ThreadLocal<Boolean> running = new ThreadLocal<>();

    public static boolean isRunning() {
        return Boolean.TRUE.equals(running.get());
    }

    public static boolean isNotRunning() {
        return !isRunning();
    }

    public static void startRunning() {
        running.set(true);
    }

    public static void stopRunning() {
        running.remove();
    }
}
