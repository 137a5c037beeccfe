package pl.dormezo.mpp.mp.service.sonar;

/** One issue found by an inspection: where it is, its kind and its message. */
public interface SonarValidationMessage {

    String getPosition();

    /** Message key of the caption of the position (e.g. line number, level code). */
    String getPositionTypeMessageKey();

    String getValidationResult();

    String getMessage();
}
