/*
 * Publishes Swagger 2 API documentation through springfox for the application's request handlers.
 * The imported bean-validator plugin configuration adds validation constraints to the documented
 * models. The Docket bean also declares named tags with descriptions and attaches the general API
 * information built by createApiInfo.
 */
package pl.dormezo.mpp.configuration.servlet;

import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.service.Tag;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
@Import(BeanValidatorPluginsConfiguration.class)
public class SwaggerConfiguration {

    @Bean
    public Docket api() {
        // Selecting any() for both handlers and paths documents everything, so endpoints are left
        // out only by per-controller annotations such as ApiIgnore, which the profiler controllers
        // carry.
        return new Docket(DocumentationType.SWAGGER_2).select()
                .apis(RequestHandlerSelectors.any()).paths(PathSelectors.any())
                .build().apiInfo(createApiInfo())
                .tags(new Tag("Function", "Endpoint related to function"),
                        new Tag("Local Work Session", "Endpoint related to default user work session in Hyperon Studio"),
                        new Tag("Metadata", "Endpoint related to Hyperon element's metadata"),
                        new Tag("Parameter", "Endpoint related to parameter"),
                        new Tag("Parameter Entry", "Endpoint related to parameter entries"),
                        new Tag("Remote Operations", "Endpoint related to different remote operations"),
                        new Tag("Remote Work Session", "Endpoint related to remote work session in Hyperon Studio"),
                        new Tag("Snapshot", "Endpoint related to Snapshot file structure"),
                        new Tag("Superpack", "Endpoint related to Superpack file structure"),
                        new Tag("Work Session", "Endpoint related to work session in Hyperon Studio"),
                        new Tag("Dev", "Endpoint related to Hyperon instance dev tools"));
    }

    private ApiInfo createApiInfo() {
        // Arguments follow springfox's order: title, description, version, terms-of-service URL,
        // contact, license, license URL and vendor extensions; the nulls leave terms and license
        // out of the document.
        return new ApiInfo(
                "Hyperon REST API",
                "Hyperon Studio REST API endpoints with description",
                "1",
                null,
                new Contact("Hyperon team", "product.example", "contact@product.example"),
                null,
                null,
                Collections.emptyList());
    }

}
