/*
 * Uploads a superpack zip to an external environment and turns the reply into an
 * EnvironmentExportResult. The file is sent as the multipart part "file" in a POST to the
 * configured URL, with basic authentication from the same configuration. The response body text is
 * passed to the extractor the caller supplies. One RestTemplate with default settings serves every
 * call.
 */
package pl.dormezo.hyperon.core.environment;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class ExternalEnvironmentExporter {

    private static final Logger log = LoggerFactory.getLogger(ExternalEnvironmentExporter.class);
    private final RestTemplate restTemplate = new RestTemplate();

    public EnvironmentExportResult export(ExternalEnvironmentConfiguration environmentConfiguration,
                                          Path superpackZipPath,
                                          EnvironmentResultExtractor resultExtractor) {
        log.info("exporting file to {} environment: {}", environmentConfiguration.getEnvironmentCode(), environmentConfiguration.getUrl());
        HttpEntity<LinkedMultiValueMap<String, Object>> requestEntity = createRequestEntity(environmentConfiguration,
                superpackZipPath);
        // RestTemplate's default error handler throws for 4xx and 5xx replies, so the extractor
        // only receives bodies of successful responses; an empty body reaches it as null.
        ResponseEntity<String> result = restTemplate.exchange(environmentConfiguration.getUrl().toString(),
                HttpMethod.POST,
                requestEntity,
                String.class);

        return resultExtractor.extract(result.getBody());
    }

    private HttpEntity<LinkedMultiValueMap<String, Object>> createRequestEntity(ExternalEnvironmentConfiguration environmentConfiguration,
                                                                                Path superpackZipPath) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // FileSystemResource reads the file when the request is written, so the zip must still
        // exist during the exchange.
        body.add("file", new FileSystemResource(superpackZipPath));
        return new HttpEntity<>(body, createNecessaryHeaders(environmentConfiguration));
    }

    private HttpHeaders createNecessaryHeaders(ExternalEnvironmentConfiguration environmentConfiguration) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setBasicAuth(environmentConfiguration.getUsername(), environmentConfiguration.getPassword());
        return headers;
    }
}
