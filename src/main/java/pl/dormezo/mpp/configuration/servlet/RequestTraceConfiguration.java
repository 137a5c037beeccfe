package pl.dormezo.mpp.configuration.servlet;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import pl.dormezo.mpp.web.RequestTraceFilter;

/**
 * Registers RequestTraceFilter for every request, so that /profiler/usage/http shows their times.
 */
@Configuration
public class RequestTraceConfiguration {

    @Bean
    FilterRegistrationBean<RequestTraceFilter> requestTraceFilter() {
        return new FilterRegistrationBean<>(new RequestTraceFilter());
    }
}
