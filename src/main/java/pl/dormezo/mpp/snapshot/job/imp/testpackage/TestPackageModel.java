package pl.dormezo.mpp.snapshot.job.imp.testpackage;

import java.util.List;

import pl.dormezo.mpp.snapshot.job.imp.test.TestCaseModel;

/**
 * Test package name and test cases read from a snapshot directory.
 */
public record TestPackageModel(String name, List<TestCaseModel> testCases) {

}
