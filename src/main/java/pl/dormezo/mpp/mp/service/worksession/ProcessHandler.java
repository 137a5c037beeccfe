package pl.dormezo.mpp.mp.service.worksession;

/**
 * Runs a prepared process once the user (or a controller) has decided whether to go on.
 */
@FunctionalInterface
public interface ProcessHandler {

    void handleProcess(boolean process);
}
