package pl.dormezo.mpp.integration.model.objects.result;

/**
 * Status of an API result or message, from mildest to worst.
 */
public enum ResultStatus {
    OK, WARN, ERROR
}
