package pl.dormezo.mpp.mp.helper.url;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** User name and password (null when not given) taken from the user info of a URL. */
@Getter
@AllArgsConstructor
public class Credentials {

    private final String username;
    private final String password;
}
