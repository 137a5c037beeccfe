package pl.dormezo.mpp.imports;

/**
 * Listener for runs that show no progress.
 */
public class FakeProgressListener implements ProgressListener {

    @Override
    public void nextFile(String filename) {
    }

    @Override
    public void nextFile(String filename, int totalFiles) {
    }
}
