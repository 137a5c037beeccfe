package pl.dormezo.mpp.mp.service.util;

/**
 * Ignores all progress; for processes run with nobody watching.
 */
public class FakeProcessProgressListener implements ProcessProgressListener {

    @Override
    public void setHeadTotal(int total) {
    }

    @Override
    public void processHeadPosition(int current, String message) {
    }

    @Override
    public void processIsFinished(String message) {
    }
}
