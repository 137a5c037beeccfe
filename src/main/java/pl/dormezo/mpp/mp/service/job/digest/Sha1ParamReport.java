/*
 * Counts correct and incorrect entries for one parameter id during the SHA-1 check.
 */
package pl.dormezo.mpp.mp.service.job.digest;

public class Sha1ParamReport {

    private final int pid;
    private int correctEntries;
    private int incorrectEntires;

    public Sha1ParamReport(int pid) {
        this.pid = pid;
    }

    public void foundCorrect() {
        correctEntries++;
    }

    public void foundIncorrect() {
        incorrectEntires++;
    }

    public int getCorrectEntries() {
        return correctEntries;
    }

    public int getIncorrectEntires() {
        return incorrectEntires;
    }

    /**
     * A parameter is correct when no entry was found incorrect, and this includes the case where
     * no entry was counted at all.
     */
    public boolean isCorrect() {
        return incorrectEntires == 0;
    }

    public boolean isIncorrect() {
        return !isCorrect();
    }

    public int getPid() {
        return pid;
    }

    @Override
    public String toString() {
        return "Sha1ParamReport[" +
                "pid=" + pid +
                ", correct=" + correctEntries +
                ", incorrect=" + incorrectEntires +
                ']';
    }
}
