/*
 * Static helpers that read a named attribute from a SAML credential, either as one string or as a
 * string array, plus the attribute-name constants passed to them. The private constructor keeps
 * the class from being instantiated.
 */
package pl.dormezo.mpp.configuration.security.saml;

import org.springframework.security.saml.SAMLCredential;

class SAMLAttributeUtils {

	static final String FIRST_NAME_ATTRIBUTE_NAME = "firstname";

    static final String SURENAME_ATTRIBUTE_NAME = "surname";

    static final String MAIL_ATTRIBUTE_NAME = "mail";

    static final String ROLES_ATTRIBUTE_NAME = "roles";

    static String getAttribute(SAMLCredential credential, String name) {
        return credential.getAttributeAsString(name);
    }

    static String[] getAttributeArray(SAMLCredential credential, String name) {
        return credential.getAttributeAsStringArray(name);
    }

    private SAMLAttributeUtils() {
    }

}
