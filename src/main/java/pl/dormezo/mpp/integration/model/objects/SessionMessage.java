package pl.dormezo.mpp.integration.model.objects;

import lombok.Data;

/**
 * Optional message (comment) given when a work session is published or rejected.
 */
@Data
public class SessionMessage {
    private String message;
}
