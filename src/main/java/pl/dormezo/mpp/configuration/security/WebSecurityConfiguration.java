/*
 * Wires the authentication path for the non-SAML setup. The authenticationManager bean receives
 * the directory mapper bean, and securityFilterChain then attaches that manager through guard. The
 * two static methods hold no Spring state, so another configuration can build the same database
 * provider and rules from its own beans. guard only configures the HttpSecurity it is given, and
 * the caller calls build.
 */
package pl.dormezo.mpp.configuration.security;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.web.SecurityFilterChain;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.security.ad.ActiveDirectoryUserDetailsMapper;
import pl.dormezo.mpp.ui.security.ad.ActiveDirectoryUserDetailsValidator;

/**
 * Security when SAML is not the login type: the screens log in by themselves through AccessGateway,
 * so they and their resources open without a Spring login page; a REST call runs as its caller,
 * authenticated with HTTP Basic against the studio's users. With hyperon.ad.domain and hyperon.ad.url
 * set, a login is tried against Active Directory first, then against the studio's users; when both fail,
 * the directory's reason stands unless it only found the credentials bad.
 * SAMLConfiguration builds its chain with {@link #guard} and {@link #databaseAuthentication}.
 */
@Configuration
@EnableWebSecurity
@ConditionalOnExpression("!'saml'.equalsIgnoreCase('${authType:}')")
public class WebSecurityConfiguration {

    private static final String[] REST_PATHS = {"/execution/**", "/simulation/**", "/function/**", "/domain/**",
            "/parameter/**", "/metadata/**", "/workSession/**", "/remoteOperations/**", "/push/**", "/snapshot/**",
            "/superpack/**"};

    /**
     * Both properties default to an empty string. isAnyBlank treats null, empty and
     * whitespace-only values as blank, so setting only one of them leaves the directory out and
     * only the database provider is used.
     */
    @Bean
    AuthenticationManager authenticationManager(UserDetailsService userDetailsService,
                                                @Qualifier("hyperonPasswordEncoder") PasswordEncoder passwordEncoder,
                                                @Value("${hyperon.ad.domain:}") String adDomain,
                                                @Value("${hyperon.ad.url:}") String adUrl,
                                                ActiveDirectoryUserDetailsMapper adMapper) {
        DaoAuthenticationProvider provider = databaseAuthentication(userDetailsService, passwordEncoder);
        if (StringUtils.isAnyBlank(adDomain, adUrl)) {
            return new ProviderManager(provider);
        }
        ActiveDirectoryLdapAuthenticationProvider adProvider = new ActiveDirectoryLdapAuthenticationProvider(adDomain, adUrl);
        // The mapper turns the directory's answer for the login into the user details that the
        // rest of the application works with.
        adProvider.setUserDetailsContextMapper(adMapper);
        // Each provider gets its own ProviderManager so the lambda below can catch the directory's
        // failure, try the database, and choose which of the two exceptions to rethrow.
        ProviderManager directory = new ProviderManager(adProvider);
        ProviderManager database = new ProviderManager(provider);
        return authentication -> {
            try {
                return directory.authenticate(authentication);
            } catch (AuthenticationException refusal) {
                try {
                    return database.authenticate(authentication);
                } catch (AuthenticationException failure) {
                    // If the directory rejected only the credentials and the database also fails,
                    // the database's exception is thrown. Any other directory error, such as an
                    // account or connection problem, is thrown instead of the database's failure.
                    throw refusal instanceof BadCredentialsException ? failure : refusal;
                }
            }
        };
    }

    @Bean
    ActiveDirectoryUserDetailsMapper activeDirectoryUserDetailsMapper(UserManagementService userService,
            SystemRoleManagementService roleService, UsersCacheManager userCache, ActiveDirectoryUserDetailsValidator validator) {
        return new ActiveDirectoryUserDetailsMapper(userService, roleService, userCache, validator);
    }

    /**
     * guard hands back the HttpSecurity without building it, so the chain is built here.
     */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, AuthenticationManager authenticationManager) throws Exception {
        return guard(http, authenticationManager).build();
    }

    /**
     * DaoAuthenticationProvider checks a password with passwordEncoder.matches against the stored
     * value. The encoder passed in must therefore match how stored passwords were encoded, or
     * every database login fails.
     */
    public static DaoAuthenticationProvider databaseAuthentication(UserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        return provider;
    }

    /**
     * With CSRF off, POSTs that carry only Basic credentials are not rejected for a missing token.
     * sameOrigin lets only pages of the same origin frame these responses. The anyRequest rule
     * must stay after antMatchers, because Spring refuses matchers declared after anyRequest.
     */
    public static HttpSecurity guard(HttpSecurity http, AuthenticationManager restAuthentication) throws Exception {
        return http.csrf().disable()
            .headers().frameOptions().sameOrigin().and()
            .authenticationManager(restAuthentication)
            .authorizeRequests().antMatchers(REST_PATHS).authenticated().anyRequest().permitAll().and()
            .httpBasic().and();
    }
}
