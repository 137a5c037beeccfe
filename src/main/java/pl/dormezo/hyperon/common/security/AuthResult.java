package pl.dormezo.hyperon.common.security;

import lombok.Value;

/**
 * Outcome of a login attempt: whether it succeeded and the message for the user.
 */
@Value
public class AuthResult {
    boolean success;
    String details;
}
