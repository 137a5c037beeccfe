/*
 * Builds a function report for the current profile through the sonar service and exposes it two
 * ways: as a text page and as the model of the "sonar" view. The text page makes one pass over the
 * functions, tallying each as OK or ERR in a profiler and keeping the failed results aside. It
 * then prints the profiler summary, followed by the messages of each failed function.
 */
package pl.dormezo.mpp.controller.sonar;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import io.oblevik.runtime.profiler.CommonProfiler;
import io.oblevik.runtime.profiler.ProfilerHelper;
import pl.dormezo.mpp.mp.service.function.ValidationResult;
import pl.dormezo.mpp.mp.service.sonar.FunctionResult;
import pl.dormezo.mpp.mp.service.sonar.SonarReport;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;
import pl.dormezo.hyperon.common.utils.LoginHelper;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Reports for the profile the current user chose (all profiles without one).
 */
@ApiIgnore
@Controller
@RequestMapping(value = "/sonar")
public class SonarController {

    private final SonarService sonarService;

    /**
     * Function report as plain text: a summary of all functions, followed by the validation messages of the failed ones.
     *
     * @throws IOException
     */
    @GetMapping(value = "/text", produces = MediaType.TEXT_HTML_VALUE)
    public void functionsProfiler(HttpServletResponse response) throws IOException {

        // The profiler serves only as a tally here: the value passed as time is the number of
        // validation messages, not a duration.
        CommonProfiler report = new CommonProfiler();

        PrintWriter writer = response.getWriter();
        // Insertion order keeps the failed functions in the order the report lists them; a
        // repeated function code would replace the earlier entry.
        Map<String, ValidationResult> errMap = new LinkedHashMap<>();

        final SonarReport sonarReport = sonarService.createReport(LoginHelper.getCurrentProfileCode());
        for (FunctionResult fr : sonarReport.getFunctionReport().getFunctions()) {

            ValidationResult result = fr.getValidationResult();
            if (!result.getMessages().isEmpty()) {
                // For example, function code F1 with 3 messages is recorded as "[ ERR ] F1" with
                // value 3; the OK label is padded to the same width so the codes line up.
                report.addTime("[ ERR ] " + fr.getCode(), result.getMessages().size());
                errMap.put(fr.getCode(), result);
            } else {
                report.addTime("[ OK  ] " + fr.getCode(), 0L);
            }
        }

        ProfilerHelper.writeSummary(writer, report.getStatistics(), "function report");

        writer.println();
        writer.println();

        for (Map.Entry<String, ValidationResult> e : errMap.entrySet()) {
            writer.println("=== " + e.getKey());
            for (SonarValidationMessage m : e.getValue().getMessages()) {
                // Each message is indented under its function heading and printed through its
                // toString.
                writer.println("        " + m);
            }
            writer.println();
        }
    }

    /**
     * Action wyswietlajaca raport funkcji dla aktualnego profilu
     *
     * @param model    Model
     * @param response HttpServletResponse
     * @return String
     */
    @GetMapping("/report")
    public String test(Model model, HttpServletResponse response) {

        // Disabling caching makes the browser fetch a fresh report on each visit, since the report
        // is rebuilt on every call.
        response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
        response.setHeader("Pragma", "no-cache");

        final SonarReport report = sonarService.createReport(LoginHelper.getCurrentProfileCode());
        model.addAttribute("report", report.getFunctionReport());
        return "sonar";
    }

    public SonarController(SonarService sonarService) {
        this.sonarService = sonarService;
    }

}
