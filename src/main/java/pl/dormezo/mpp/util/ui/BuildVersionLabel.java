/*
 * Supplies the per-UI version and license texts: the version string joins the build version and
 * number from properties, while the license label and message depend on whether the license
 * service verifies an active license. Each of isActiveLicence, getLicense and getLicenseMessage
 * asks the service again, and a failed check counts as no license and gives the development texts.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.ui.Messages;

@SpringComponent
@UIScope
public class BuildVersionLabel {

    private static final String LICENSE_DATE_FORMAT = "dd.MM.yyyy";

    @Value("${mpp.build.version}")
    private String buildVersion;

    @Value("${mpp.build.number}")
    private String buildNumber;

    private LicenseService licenseService;

    @Autowired
    public BuildVersionLabel(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public String getVersion() {
        // Joins with "-sha1:", so a version "1.2" and number "abc" give "1.2-sha1:abc", placed
        // after the localized version prefix.
        String buildInfo = StringUtils.join(Arrays.asList(buildVersion,buildNumber), "-sha1:");
        return Messages.message("mpp.version") + " " + buildInfo;
    }

    public String getLicense() {
        return isActiveLicence() ? Messages.message("mpp.license.prod") : Messages.message("mpp.license.dev");
    }

    public boolean isActiveLicence() {
        return getActiveLicense().isPresent();
    }

    /**
     * The active license that passes verification; a license that fails it (or cannot be checked)
     * counts as none.
     */
    private Optional<LicenseDto> getActiveLicense() {
        try {
            // A successful verification that carries no license DTO also ends as empty.
            return Optional.ofNullable(licenseService.verifyActive().getLicenseDto());
        } catch (ActiveLicenseVerificationFailedException | OblevikRuntimeException e) {
            return Optional.empty();
        }
    }

    public String getLicenseMessage() {
        return getActiveLicense()
                .map(this::getActiveLicenseMessage)
                .orElseGet(() -> Messages.message("mpp.license.dev.message"));
    }

    private String getActiveLicenseMessage(LicenseDto activeLicense) {
        // The format pool is fetched even for a permanent license, where no date is formatted.
        final SimpleDateFormat dateFormatPool = SimpleDateFormatPool.get(LICENSE_DATE_FORMAT);
        // A null validTo means permanent, so the message uses only the licensee; otherwise the end
        // date is added in dd.MM.yyyy form.
        return isPermanent(activeLicense)
                ? Messages.message("mpp.license.prod.messageWithoutDate", activeLicense.getLicensee())
                : Messages.message("mpp.license.prod.messageWithDate", activeLicense.getLicensee(),
                dateFormatPool.format(activeLicense.getValidTo()));
    }

    private boolean isPermanent(LicenseDto activeLicense) {
        return activeLicense.getValidTo() == null;
    }

}
