package pl.dormezo.mpp.mp.test;

/** Identifies a test element: its type and code (written as "type@code"). */
public record TestElementUid(TestElementType type, String code) {
}
