/*
 * Starts the application with SAML sign-in. Before that, it generates a keystore with the running
 * JDK's keytool and writes an identity provider metadata file with one endpoint, and their paths
 * reach the context as dynamic properties. The first test checks the HTTP side with real requests.
 * The second builds OpenSAML credentials by hand and passes them through the SAML user details
 * service and the authorization manager, leaving a token in the thread's security context that
 * logout() removes after each test.
 */
package pl.dormezo.mpp.configuration.security.saml;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.ProcessBuilder.Redirect;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * SAML sign-in with a keystore and an identity provider metadata file made here: /saml/metadata describes
 * the studio, /saml/login sends the browser to the provider, the screens open and REST still takes HTTP Basic; the
 * user of an assertion becomes an external studio user, let in only with a role that gives access.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"authType=saml",
        "hyperon.saml.entityId=mpp-test-sp", "hyperon.saml.keyStore.pass=secret", "hyperon.saml.keyStore.alias=sp",
        "hyperon.saml.keyStore.keyPass=secret", "hyperon.saml.roles.origin=saml"})
@ActiveProfiles("test")
class SamlLoginTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private SAMLUserDetailsService samlUsers;
    @Autowired
    private SAMLAuthorizationManager authorization;
    @Autowired
    private UserManagementService users;

    // Runs before the application context is built, so both files exist when the SAML
    // configuration reads them; the alias sp and the password secret must match the properties on
    // the class annotation.
    @DynamicPropertySource
    static void samlFiles(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("saml-test");
        Path keyStore = dir.resolve("sp.jks");
        // keytool is taken from the running JVM's java.home; its output is discarded, and waitFor
        // blocks until the keystore is written, with a non-zero exit failing the setup.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "sp", "-keyalg", "RSA", "-dname", "CN=sp", "-storetype", "JKS", "-keystore",
                keyStore.toString(), "-storepass", "secret", "-keypass", "secret")
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        assertThat(keytool.waitFor()).isZero();
        Path idp = Files.writeString(dir.resolve("idp.xml"), "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " entityID=\"http://idp.test\"><IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://idp.test/sso\"/>"
                + "</IDPSSODescriptor></EntityDescriptor>");
        registry.add("hyperon.saml.keyStore.path", keyStore::toString);
        registry.add("hyperon.saml.idpMetadataFilePath", idp::toString);
    }

    @AfterEach
    void logout() {
        // authorize() stores its token in the thread-bound security context; without clearing it,
        // later tests on the same thread would run as that SAML user.
        SecurityContextHolder.clearContext();
    }

    @Test
    void metadataAnswersLoginGoesToTheProviderAndRestTakesBasic() throws Exception {
        // The expected sign-on location names port 8080, not the random port the test server
        // listens on.
        assertThat(rest.getForObject("/saml/metadata", String.class))
                .contains("entityID=\"mpp-test-sp\"", "Location=\"http://localhost:8080/saml/SSO\"");
        // A plain java.net.http client does not follow redirects by default, so the 302 and its
        // Location header are seen exactly as sent.
        HttpResponse<Void> login = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/saml/login")).build(), HttpResponse.BodyHandlers.discarding());
        assertThat(login.statusCode()).isEqualTo(302);
        assertThat(login.headers().firstValue("Location")).get().asString().startsWith("http://idp.test/sso?SAMLRequest=");

        // The screens open without any login, REST without credentials gets 401, and HTTP Basic as
        // admin still gets through under SAML.
        assertThat(rest.getForEntity("/app", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForEntity("/metadata/all", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.withBasicAuth("admin", "admin").getForEntity("/metadata/all", String.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }

    @Test
    void assertionUserGetsInOnlyWithARoleThatGivesAccess() {
        // The assertion names Sam.Saml, and the stored user is then found under the lower-case
        // login with status EXTERNAL; a credential whose roles attribute has no values is refused.
        assertThat(authorize(credential("Sam.Saml", "ADMIN"))).isTrue();
        assertThat(users.getUserByLogin("sam.saml").getStatus()).isEqualTo(UserStatus.EXTERNAL);
        assertThat(authorize(credential("nora.saml"))).isFalse();
    }

    private boolean authorize(SAMLCredential credential) {
        // Loads the user from the credential, wraps it in a token with no expiry date and the
        // credential as its credentials, installs that as the current authentication, then asks
        // the authorization manager.
        MppUserDetails user = (MppUserDetails) samlUsers.loadUserBySAML(credential);
        ExpiringUsernameAuthenticationToken token = new ExpiringUsernameAuthenticationToken(null, user, credential, user.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(token);
        return authorization.authorize(token);
    }

    // The NameID carries the login, and the roles attribute gets one value per role, none when no
    // role is given; the issuer and local entity id match the metadata file and the entityId
    // property.
    private static SAMLCredential credential(String login, String... roles) {
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(login);
        List<Attribute> attributes = List.of(attribute("firstname", "Sam"), attribute("surname", "Saml"),
                attribute("mail", login + "@example.com"), attribute("roles", roles));
        return new SAMLCredential(nameId, build(Assertion.DEFAULT_ELEMENT_NAME), "http://idp.test", attributes, "mpp-test-sp");
    }

    // Looks up the builder for the element name in OpenSAML's global builder factory; the
    // unchecked cast relies on the caller asking for the type that name builds.
    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static Attribute attribute(String name, String... values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            // Each value becomes an AttributeValue element typed as xs:string.
            XSString xs = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xs.setValue(value);
            attribute.getAttributeValues().add(xs);
        }
        return attribute;
    }
}
