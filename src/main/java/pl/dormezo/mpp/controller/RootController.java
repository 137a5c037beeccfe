/*
 * Serves three endpoints under the root path: a health probe that answers with one phrase picked
 * at random, a version probe that prints the injected build version, and a bare root request that
 * is sent on to /app. Both probes write straight to the servlet response and return void, so no
 * view is rendered for them.
 */
package pl.dormezo.mpp.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/")
@Api(value = "Dev", tags = "Dev")
public class RootController {

    /**
     * One generator is shared by all requests; java.util.Random is thread-safe, so concurrent
     * health calls need no locking.
     */
    private static final Random RAND = new Random();

    private static final String[] HEALTH_MESSAGES = new String[]{"good", "never better", "fine", "good enough", "healthy and well",
            "better than average", "all right", "okey dokey", "hunky-dory"};

    /**
     * No default is given, so the application fails to start if this property cannot be resolved.
     */
    @Value("${mpp.build.version}")
    private String hyperonVersion;

    /**
     * Health end point. Okazuje zdrowie aplikacji. Random
     *
     * @param response HttpServletResponse
     * @throws IOException
     */
    @ApiOperation(value = "check instance's health")
    @GetMapping(value = "/health", produces = MediaType.TEXT_PLAIN_VALUE)
    public void health(HttpServletResponse response) throws IOException {
        response.setHeader("Content-Disposition", "inline");
        response.setHeader("Content-Type", "text/plain");
        // nextInt(9) yields 0 to 8, so every index is valid for the nine phrases, and adding or
        // removing phrases needs no change here.
        int index = RAND.nextInt(HEALTH_MESSAGES.length);
        response.getWriter().println(HEALTH_MESSAGES[index]);
    }

    /**
     * Endpoint zwracajacy wersje aplikacji
     *
     * @param response HttpServletResponse
     * @throws IOException
     */
    @ApiOperation(value = "check instance's version")
    @GetMapping(value = "/version", produces = MediaType.TEXT_PLAIN_VALUE)
    public void version(HttpServletResponse response) throws IOException {
        response.setHeader("Content-Disposition", "inline");
        response.setHeader("Content-Type", "text/plain");
        PrintWriter writer = response.getWriter();
        writer.println(hyperonVersion);
    }

    /**
     * This one just redirects to the application.
     */
    @GetMapping(value = "/")
    @ApiOperation(value = "redirect endpoint", hidden = true)
    public String redirectToLoginPage() {
        // The redirect: prefix makes Spring MVC answer with a redirect to /app instead of
        // rendering a view.
        return "redirect:/app";
    }
}
