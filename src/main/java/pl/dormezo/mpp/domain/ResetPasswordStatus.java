/*
 * States of a reset password token, which the token entity stores by name.
 */
package pl.dormezo.mpp.domain;

public enum ResetPasswordStatus {
    NEW, ACTIVE, CLOSED
}
