/*
 * Exercises the services behind the licence screens inside a Spring Boot context. Two tests feed
 * keys that must be refused: a garbled text, and a properly encoded licence signed with a freshly
 * generated RSA key. For each, the add presenter must return null, the service or the manager must
 * throw, and nothing may be stored. The third test stores a licence directly through the caching
 * repository proxy. The manager must then list, show and delete it, after which verifyActive
 * reports no licence.
 */
package pl.dormezo.mpp.ui.mp.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;
import io.oblevik.core.license.infrastructure.encoding.MalformedLicenseException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.utils.hash.DigestAlgorithm;
import io.oblevik.runtime.utils.hash.HashUtils;

/**
 * The licence screens' services: no key is accepted, since no public key ships to verify it; a stored
 * licence is listed, shown and deleted.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class LicenseScreensTest {

    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private LicenseEncoder encoder;
    /**
     * The qualifier selects one SaveLicenseRepository bean by its name.
     */
    @Autowired
    @Qualifier("saveLicenseCachingRepositoryProxy")
    private SaveLicenseRepository saveRepository;

    @Test
    void garbledKeyIsRefused() {
        // The text carries the licence header line but no body that the decoder can read.
        String garbled = "---- BEGIN LICENSE ----\nnot a licence";
        // The presenter answers a refused key with null, while the service itself throws
        // MalformedLicenseException for the same text.
        assertThat(addPresenter().verify(garbled)).isNull();
        assertThatThrownBy(() -> licenseService.verify(VerifyLicenseRequestDto.builder().encodedLicense(garbled).build()))
                .isInstanceOf(MalformedLicenseException.class);
        // The manager reports a key it cannot decode through OblevikRuntimeException with exactly
        // this message.
        assertThatThrownBy(() -> licenseManager.save("bm90IGEgbGljZW5jZQ=="))
                .isInstanceOf(OblevikRuntimeException.class).hasMessage("Cannot decode license");
    }

    @Test
    void licenceSignedByAnotherKeyIsRefused() throws Exception {
        // A fresh 2048-bit RSA pair; only its private key is used, to sign the licence below.
        var keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        // The encoder produces only the body, so the header and footer lines are added around it
        // here.
        String key = "---- BEGIN LICENSE ----\n" + encoder.encode(signed("TESTKEY1", keys.generateKeyPair().getPrivate()))
                + "\n---- END LICENSE ----";

        assertThat(addPresenter().verify(key)).isNull();
        // The refusal must mention the public key, and the listing check that follows shows the
        // licence number was not stored.
        assertThatThrownBy(() -> licenseManager.save(key)).isInstanceOf(OblevikRuntimeException.class)
                .hasMessageContaining("public key");
        assertThat(licenseManager.getAll()).noneMatch(l -> l.getLicenseNumber().equals("TESTKEY1"));
    }

    @Test
    void deletingRemovesAStoredLicence() {
        // Stored through the repository instead of the manager; the id is read from the object the
        // save returns.
        int id = saveRepository.save(new SignedLicense(null, new byte[] {1}, new Date(), null, "STORED01", "Licensee", 4, null)).getId();
        assertThat(licenseManager.getAll()).anyMatch(l -> l.getId() == id);
        assertThat(licenseManager.get(id).getLicensee()).isEqualTo("Licensee");

        licenseManager.delete(id);

        assertThat(licenseManager.get(id)).isNull();
        // Once the delete has run, verifyActive is still expected to return a result, but with a
        // null licence DTO.
        assertThat(licenseService.verifyActive().getLicenseDto()).as("no active licence left").isNull();
    }

    private LicenseAddPresenter addPresenter() {
        // Built fresh for each call, with its second dependency passed as null, so verify has to
        // work without it.
        return new LicenseAddPresenter(licenseManager, null, licenseService);
    }

    private static SignedLicense signed(String number, PrivateKey privateKey) throws Exception {
        // The text to sign comes from getString on a licence built without a signature, with the
        // same fields as the signed one made below.
        String text = new SignedLicense(null, null, new Date(), null, number, "Licensee", 4, null).getString();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        // What gets signed is the bytes of the MD5 hash string of that text, not the text itself;
        // SHA256withRSA is then applied over those bytes.
        signature.update(HashUtils.hashText(DigestAlgorithm.MD5, text).getBytes());
        return new SignedLicense(null, signature.sign(), new Date(), null, number, "Licensee", 4, null);
    }
}
