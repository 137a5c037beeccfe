package pl.dormezo.mpp.mp.service.util;

/**
 * Stands in where a caller passed no listener; ignores all progress.
 */
public class NullProcessProgressListener extends FakeProcessProgressListener {
}
