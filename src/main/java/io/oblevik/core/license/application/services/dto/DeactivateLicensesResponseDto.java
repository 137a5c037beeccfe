/*
 * Declares no fields or methods, so instances carry no data at all.
 */
package io.oblevik.core.license.application.services.dto;

public class DeactivateLicensesResponseDto {
}
