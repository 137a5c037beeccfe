package pl.dormezo.hyperon.core.environment;

/**
 * Parser chosen per call, applied to the environment's raw reply.
 */
@FunctionalInterface
public interface EnvironmentResultExtractor {

    /**
     * @param response environment's http response body
     * @return parsed result for given {@code response}
     */
    EnvironmentExportResult extract(String response);
}
