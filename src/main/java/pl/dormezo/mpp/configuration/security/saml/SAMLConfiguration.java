/*
 * Wires the service-provider side of SAML login into Spring Security. It sets up a SAML-only
 * authentication manager, the entry, processing, logout and metadata filters, and the profiles,
 * HTTP client and context provider those filters rely on. A FilterChainProxy routes each /saml/
 * path to one of these filters, and samlSecurityFilterChain puts that proxy and the metadata
 * generator into the shared guard chain. The context provider takes its scheme, host, port and
 * context path from the configured base URL, so SAML URLs follow that address rather than the
 * incoming request. The HTTP connection manager is created after construction and shut down on
 * destroy.
 */
package pl.dormezo.mpp.configuration.security.saml;

import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.Filter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml.SAMLAuthenticationProvider;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.SAMLLogoutFilter;
import org.springframework.security.saml.SAMLLogoutProcessingFilter;
import org.springframework.security.saml.SAMLProcessingFilter;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.context.SAMLContextProviderLB;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.storage.EmptyStorageFactory;
import org.springframework.security.saml.websso.SingleLogoutProfile;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

import pl.dormezo.mpp.configuration.security.WebSecurityConfiguration;

@Configuration
@EnableWebSecurity
@Conditional(SAMLCondition.class)
class SAMLConfiguration {

    /**
     * A port in this list is left out of generated request URLs whatever the scheme; any other
     * port, such as 8443, is kept.
     */
    private static final List<Integer> DEFAULT_PORT_LIST = Lists.newArrayList(443, 80);

    /**
     * Owned by this configuration: it is created in init, shut down in destroy, and shared by the
     * client from httpClient.
     */
    private MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager;

    @PostConstruct
    void init() {
        multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
    }

    @PreDestroy
    void destroy() {
        // Shutting down the manager closes the pooled connections of the client built on it.
        multiThreadedHttpConnectionManager.shutdown();
    }

    /**
     * Static, so the bootstrap can be created without first instantiating this configuration
     * class.
     */
    @Bean
    static SAMLBootstrap sAMLBootstrap() {
        return new SAMLBootstrap();
    }

    @Bean
    SecurityContextPersistenceFilter securityContextPersistenceFilter() {
        return new SecurityContextPersistenceFilter();
    }

    @Bean
    AuthenticationManager authenticationManager(SAMLAuthenticationProvider samlAuthenticationProvider) {
        // Only the SAML provider is registered, so this manager accepts SAML tokens alone;
        // non-SAML authentication uses the separate manager built in samlSecurityFilterChain.
        return new ProviderManager(Collections.singletonList(samlAuthenticationProvider));
    }

    @Bean
    SAMLAuthenticationProvider samlAuthenticationProvider(SAMLUserDetailsService samlUserDetailsService) {
        SAMLAuthenticationProvider samlAuthenticationProvider = new SAMLAuthenticationProvider();
        // Keeps the object from samlUserDetailsService as the principal instead of a plain string,
        // which SAMLAuthorizationManager needs for its cast to MppUserDetails.
        samlAuthenticationProvider.setForcePrincipalAsString(false);
        samlAuthenticationProvider.setUserDetails(samlUserDetailsService);
        return samlAuthenticationProvider;
    }

    @Bean
    SAMLEntryPoint samlEntryPoint() {
        SAMLEntryPoint samlEntryPoint = new SAMLEntryPoint();
        // In a @Configuration class this call returns the defaultWebSSOProfileOptions singleton
        // rather than a new instance.
        samlEntryPoint.setDefaultProfileOptions(defaultWebSSOProfileOptions());
        return samlEntryPoint;
    }

    @Bean
    WebSSOProfileOptions defaultWebSSOProfileOptions() {
        WebSSOProfileOptions webSSOProfileOptions = new WebSSOProfileOptions();
        // Authentication requests are sent without a Scoping element.
        webSSOProfileOptions.setIncludeScoping(false);
        return webSSOProfileOptions;
    }

    @Bean
    MetadataDisplayFilter metadataDisplayFilter() {
        return new MetadataDisplayFilter();
    }

    @Bean
    AuthenticationFailureHandler authenticationFailureHandler() {
        return new SAMLAuthenticationFailureHandler();
    }

    @Bean
    SavedRequestAwareAuthenticationSuccessHandler successRedirectHandler() {
        SavedRequestAwareAuthenticationSuccessHandler successRedirectHandler =
                new SavedRequestAwareAuthenticationSuccessHandler();
        // When no request was saved before login, the user is redirected to the application root
        // after a successful login.
        successRedirectHandler.setDefaultTargetUrl("/");
        return successRedirectHandler;
    }

    @Bean
    SAMLProcessingFilter samlProcessingFilter(AuthenticationManager authenticationManager) {
        SAMLProcessingFilter samlProcessingFilter = new SAMLProcessingFilter();
        samlProcessingFilter.setAuthenticationManager(authenticationManager);
        // Success goes to the saved or root URL; failure gets a 401 response from
        // SAMLAuthenticationFailureHandler.
        samlProcessingFilter.setAuthenticationSuccessHandler(successRedirectHandler());
        samlProcessingFilter.setAuthenticationFailureHandler(authenticationFailureHandler());
        return samlProcessingFilter;
    }

    @Bean
    SimpleUrlLogoutSuccessHandler successLogoutHandler() {
        SimpleUrlLogoutSuccessHandler simpleUrlLogoutSuccessHandler = new SimpleUrlLogoutSuccessHandler();
        // No target URL is set, so after logout the handler redirects to its default, the root.
        return simpleUrlLogoutSuccessHandler;
    }

    @Bean
    SecurityContextLogoutHandler logoutHandler() {
        SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
        // On logout the HTTP session is invalidated and the authentication is removed from the
        // security context.
        logoutHandler.setInvalidateHttpSession(true);
        logoutHandler.setClearAuthentication(true);
        return logoutHandler;
    }

    @Bean
    SAMLLogoutFilter samlLogoutFilter() {
        // The first handler array runs on local logout and the second on global single logout;
        // both hold the same singleton handler, which clears only this application's session.
        return new SAMLLogoutFilter(successLogoutHandler(),
                new LogoutHandler[]{logoutHandler()},
                new LogoutHandler[]{logoutHandler()});
    }

    @Bean
    SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
        // Processes logout messages that arrive from the identity provider, clears the local
        // session, then redirects through the success handler.
        return new SAMLLogoutProcessingFilter(successLogoutHandler(), new LogoutHandler[]{logoutHandler()});
    }

    @Bean
    FilterChainProxy samlFilter(SAMLProcessingFilter samlProcessingFilter) throws Exception {
        // Each chain holds one filter for its path pattern. A request outside these patterns
        // matches no chain and passes through the proxy unchanged.
        List<SecurityFilterChain> chains = new ArrayList<>();
        // Only /saml/login is matched exactly, and it starts the redirect to the identity
        // provider; the other patterns also cover their subpaths.
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/login"), new Filter[]{samlEntryPoint()}));
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/logout/**"), new Filter[]{samlLogoutFilter()}));
        // The identity provider posts its responses under /saml/SSO, where samlProcessingFilter
        // turns them into an authentication.
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/SSO/**"), new Filter[]{samlProcessingFilter}));
        // Serves this service provider's metadata.
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/metadata/**"), new Filter[]{metadataDisplayFilter()}));
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/SingleLogout/**"), new Filter[]{samlLogoutProcessingFilter()}));
        return new FilterChainProxy(chains);
    }

    /**
     * The studio's security chain with the SAML filters in it: metadata is generated before anything
     * else runs, /saml/* is served by samlFilter, the screens open (UIViewImpl sends a visitor without
     * a SAML login to /saml/login) and REST calls authenticate with HTTP Basic against the studio's
     * users.
     */
    @Bean
    SecurityFilterChain samlSecurityFilterChain(HttpSecurity http, MetadataGeneratorFilter metadataGeneratorFilter,
            SAMLProcessingFilter samlProcessingFilter, UserDetailsService userDetailsService,
            @Qualifier("hyperonPasswordEncoder") PasswordEncoder passwordEncoder) throws Exception {
        // A second manager, built from userDetailsService and the hyperonPasswordEncoder, handles
        // non-SAML authentication in the guard chain, separate from the SAML-only
        // authenticationManager bean.
        AuthenticationManager restAuthentication =
                new ProviderManager(WebSecurityConfiguration.databaseAuthentication(userDetailsService, passwordEncoder));
        // samlFilter(...) goes through the configuration proxy, so the same FilterChainProxy bean
        // is added here; it sits after BasicAuthenticationFilter, so REST credentials are checked
        // first.
        return WebSecurityConfiguration.guard(http, restAuthentication)
                .addFilterBefore(metadataGeneratorFilter, ChannelProcessingFilter.class)
                .addFilterAfter(samlFilter(samlProcessingFilter), BasicAuthenticationFilter.class)
                .build();
    }

    @Bean
    HttpClient httpClient() {
        // Built on the shared multi-threaded connection manager, so one client can serve
        // concurrent requests.
        return new HttpClient(multiThreadedHttpConnectionManager);
    }

    @Bean
    SAMLDefaultLogger samlLogger() {
        return new SAMLDefaultLogger();
    }

    @Bean
    WebSSOProfileConsumer webSSOprofileConsumer(MetadataManager metadataManager, SAMLProperties samlProperties) {
        WebSSOProfileConsumerImpl webSSOProfileConsumer = new WebSSOProfileConsumerImpl();
        webSSOProfileConsumer.setMetadata(metadataManager);
        // The allowed clock difference between this server and the identity provider, in seconds,
        // used when the timestamps of a response are checked.
        webSSOProfileConsumer.setResponseSkew(samlProperties.getResponseSkew());
        return webSSOProfileConsumer;
    }

    @Bean
    WebSSOProfile webSSOprofile() {
        return new WebSSOProfileImpl();
    }

    @Bean
    WebSSOProfileConsumerHoKImpl hokWebSSOprofileConsumer() {
        return new WebSSOProfileConsumerHoKImpl();
    }

    @Bean
    SingleLogoutProfile logoutProfile() {
        return new SingleLogoutProfileImpl();
    }

    @Bean
    SAMLContextProviderImpl contextProvider(SAMLProperties samlProperties) throws MalformedURLException {
        // The load-balancer variant builds URLs from the values set here rather than from each
        // request, so a proxy in front does not change them; it is returned as its superclass.
        SAMLContextProviderLB samlContextProviderLB = new SAMLContextProviderLB();
        // For example, a base URL with scheme https, no port and path /app/ loses its trailing
        // slash, takes port 443, which is omitted from URLs, and gets the context path /app. A
        // malformed base URL throws and stops bean creation.
        URL url = new URL(cleanUrl(samlProperties.getBaseUrl()));
        samlContextProviderLB.setScheme(url.getProtocol());
        samlContextProviderLB.setServerName(url.getHost());
        // a URL without an explicit port uses the protocol's default port
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        samlContextProviderLB.setServerPort(port);
        // For example, port 8080 is written into request URLs, while 80 and 443 are omitted.
        samlContextProviderLB.setIncludeServerPortInRequestURL(!DEFAULT_PORT_LIST.contains(port));
        // A base URL that is only the host with a trailing slash gives an empty context path.
        samlContextProviderLB.setContextPath(url.getPath());
        // An empty storage keeps no sent messages, so incoming responses are not matched against
        // stored requests.
        samlContextProviderLB.setStorageFactory(storageFactory());
        return samlContextProviderLB;
    }

    private String cleanUrl(String url) {
        // Only one trailing slash is removed, so a value ending in two slashes keeps one.
        return StringUtils.removeEnd(url, "/");
    }

    @Bean
    EmptyStorageFactory storageFactory() {
        return new EmptyStorageFactory();
    }
}
