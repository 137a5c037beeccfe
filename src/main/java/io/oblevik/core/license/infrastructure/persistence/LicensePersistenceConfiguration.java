/*
 * Entry point for license persistence, which only pulls in the JPA configuration through @Import.
 */
package io.oblevik.core.license.infrastructure.persistence;

import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration;

import org.springframework.context.annotation.Import;

@Import(LicenseJPAPersistenceConfiguration.class)
public class LicensePersistenceConfiguration {

}
