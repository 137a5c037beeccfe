/*
 * Builds the LicenseService facade by hand in a single bean method. It first creates one
 * VerifyLicenseUseCase and reuses it inside the activate and verify-active use cases. It then
 * builds the remaining use cases, one shared LicenseMapper with three response mappers, and the
 * five Default services handed to LicenseService. Decoders, encoders, repositories and the event
 * publisher are pulled from the ApplicationContext while that method runs, so they must already be
 * defined as beans.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.domain.ports.inbound.ActivateLicenseUseCase;
import io.oblevik.core.license.domain.ports.inbound.DeactivateLicensesUseCase;
import io.oblevik.core.license.domain.ports.inbound.EncodeLicenseUseCase;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;
import io.oblevik.core.license.domain.ports.inbound.VerifyLicenseUseCase;
import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;
import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import lombok.RequiredArgsConstructor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

@RequiredArgsConstructor
public class LicenseServiceConfiguration {

  /**
   * Every collaborator is looked up through this context when licenseService is created. A missing
   * one makes getBean throw, and the LicenseService bean fails to build.
   */
  private final ApplicationContext applicationContext;

  @Bean
  LicenseService licenseService() {

    // Created once and shared, so checking a license text behaves the same whether it is reached
    // directly, through activation, or through the active-license check.
    VerifyLicenseUseCase verifyLicenseUseCase = verifyLicenseUseCase();

    ActivateLicenseUseCase activateLicenseUseCase = importLicenseUseCase(verifyLicenseUseCase);
    DeactivateLicensesUseCase deactivateLicensesUseCase = deactivateLicensesUseCase();
    EncodeLicenseUseCase encodeLicenseUseCase = encodeLicenseUseCase();
    VerifyActiveLicenseUseCase verifyActiveLicenseUseCase = verifyActiveLicenseUseCase(verifyLicenseUseCase);

    // This mapper holds no state, so one instance serves all three response mappers.
    LicenseMapper licenseMapper = new LicenseMapper();

    ActivateMapper activateMapper = new ActivateMapper(licenseMapper);
    VerifyMapper verifyMapper = new VerifyMapper(licenseMapper);
    VerifyActiveMapper verifyActiveMapper = new VerifyActiveMapper(licenseMapper);

    return new LicenseService(
        new ActivateService.Default(activateMapper, activateLicenseUseCase),
        new DeactivateService.Default(deactivateLicensesUseCase),
        new EncodeService.Default(encodeLicenseUseCase),
        new VerifyService.Default(verifyMapper, verifyLicenseUseCase),
        new VerifyActiveService.Default(verifyActiveMapper, verifyActiveLicenseUseCase)
    );
  }

  /**
   * The save repository is fetched by bean name, so a bean named saveLicenseCachingRepositoryProxy
   * of type SaveLicenseRepository must exist. The other collaborators are matched by type alone.
   */
  ActivateLicenseUseCase importLicenseUseCase(VerifyLicenseUseCase verifyLicenseUseCase) {
    return new ActivateLicenseUseCase(
        applicationContext.getBean(LicenseDecoder.class),
        applicationContext.getBean(LicenseEventPublisher.class),
        verifyLicenseUseCase,
        applicationContext.getBean("saveLicenseCachingRepositoryProxy",
            SaveLicenseRepository.class),
        applicationContext.getBean(FindLicenseByNumberRepository.class)
    );
  }

  DeactivateLicensesUseCase deactivateLicensesUseCase() {
    return new DeactivateLicensesUseCase(
        applicationContext.getBean(LicenseEventPublisher.class),
        applicationContext.getBean("deleteLicensesByIdCachingRepositoryProxy",
            DeleteLicensesByIdRepository.class)
    );
  }

  EncodeLicenseUseCase encodeLicenseUseCase() {
    return new EncodeLicenseUseCase(
        applicationContext.getBean(LicenseEncoder.class),
        applicationContext.getBean(FindLicenseByIdRepository.class)
    );
  }

  VerifyLicenseUseCase verifyLicenseUseCase() {
    return new VerifyLicenseUseCase(
        applicationContext.getBean(LicenseDecoder.class),
        applicationContext.getBean(LicenseVerifier.class)
    );
  }

  /**
   * Receives the shared verify use case, plus the active-license repository looked up by name like
   * the save and delete repositories.
   */
  VerifyActiveLicenseUseCase verifyActiveLicenseUseCase(VerifyLicenseUseCase verifyLicenseUseCase) {
    return new VerifyActiveLicenseUseCase(
        verifyLicenseUseCase,
        applicationContext.getBean(LicenseEventPublisher.class),
        applicationContext.getBean("findActiveLicenseCachingRepositoryProxy",
            FindActiveLicenseRepository.class)
    );
  }
}
