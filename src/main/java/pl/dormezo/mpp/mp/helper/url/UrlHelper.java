/*
 * Static helpers that read and strip the user-info part of a URL string. getUserInfo parses it
 * with java.net.URL, which throws MalformedURLException on invalid input, and splits the user info
 * at the first colon. getUsername and getPassword read from that result. removePassword rebuilds
 * the URL with Spring's UriComponentsBuilder and keeps only the user name.
 */
package pl.dormezo.mpp.mp.helper.url;

import javax.validation.constraints.NotNull;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.web.util.UriComponentsBuilder;

public final class UrlHelper {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private UrlHelper() {
        throw new UnsupportedOperationException();
    }

    public static String removePassword(@NotNull String url) throws MalformedURLException {
        Credentials credentials = getUserInfo(url);

        return UriComponentsBuilder.fromUriString(url)
                .userInfo(credentials == null ? null : credentials.getUsername())
                .toUriString();
    }

    public static String removeUserInfo(@NotNull String url) throws MalformedURLException {
        throwExceptionIfInvalidUrl(url);

        return UriComponentsBuilder.fromUriString(url)
                .userInfo(null)
                .toUriString();
    }

    public static Credentials getUserInfo(@NotNull String url) throws MalformedURLException {
        URL decodedUrl = new URL(url);

        String userInfo = decodedUrl.getUserInfo();
        if (userInfo == null) {
            return null;
        } else {
            // The limit of 2 splits only at the first colon, so "bob:a:b" gives user "bob" and
            // password "a:b"; a missing or empty password becomes null.
            String[] userInfoComponents = userInfo.split(":", 2);
            if (userInfoComponents.length < 2 || userInfoComponents[1].isEmpty()) {
                return new Credentials(userInfoComponents[0], null);
            }

            return new Credentials(userInfoComponents[0], userInfoComponents[1]);
        }
    }


    public static String getUsername(@NotNull String url) throws MalformedURLException {
        Credentials credentials = getUserInfo(url);
        if (credentials == null) {
            return null;
        }

        return credentials.getUsername();
    }

    public static String getPassword(@NotNull String url) throws MalformedURLException {
        Credentials credentials = getUserInfo(url);
        if (credentials == null) {
            return null;
        }

        return credentials.getPassword();
    }

    /**
     * The URL is built only for the exception it throws on an invalid string, and the object is
     * discarded.
     */
    private static void throwExceptionIfInvalidUrl(String url) throws MalformedURLException {
        new URL(url);
    }
}
