/*
 * Declares POST endpoints that run one simulation or a list of them and return one result or a
 * list of results. @ApiIgnore keeps the whole interface out of the generated Swagger
 * documentation.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.simulation.params.SimulationParameters;
import pl.dormezo.mpp.integration.model.simulation.result.SimulationResult;

import springfox.documentation.annotations.ApiIgnore;

@RequestMapping("/simulation")
@ApiIgnore
public interface SimulationController {

    @PostMapping("/execute")
    SimulationResult execute(SimulationParameters parameters);

    @PostMapping("/executeMulti")
    List<SimulationResult> executeMulti(List<SimulationParameters> parameters);
}
