package pl.dormezo.mpp.snapshot.job.imp.test;

/**
 * A test case file of a snapshot: the test name, the file name and the raw content.
 */
public record TestCaseModel(String name, String fileName, String content) {
}
