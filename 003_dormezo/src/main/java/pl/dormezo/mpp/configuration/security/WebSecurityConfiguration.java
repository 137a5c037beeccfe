package pl.dormezo.mpp.configuration.security;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Security when SAML is not the login type: the screens log in by themselves through AccessGateway,
 * so they and their resources open without a Spring login page; a REST call runs as its caller,
 * authenticated with HTTP Basic against the studio's users.
 */
@Configuration
@EnableWebSecurity
@ConditionalOnExpression("!'saml'.equalsIgnoreCase('${authType:}')")
public class WebSecurityConfiguration {

    private static final String[] REST_PATHS = {"/execution/**", "/simulation/**", "/function/**", "/domain/**",
            "/parameter/**", "/metadata/**", "/workSession/**", "/remoteOperations/**", "/push/**", "/snapshot/**",
            "/superpack/**"};

    @Bean
    AuthenticationManager authenticationManager(UserDetailsService userDetailsService,
                                                @Qualifier("hyperonPasswordEncoder") PasswordEncoder passwordEncoder) {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        return new ProviderManager(provider);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, AuthenticationManager authenticationManager) throws Exception {
        http.csrf().disable()
            .headers().frameOptions().sameOrigin().and()
            .authenticationManager(authenticationManager)
            .authorizeRequests().antMatchers(REST_PATHS).authenticated().anyRequest().permitAll().and()
            .httpBasic();
        return http.build();
    }
}
