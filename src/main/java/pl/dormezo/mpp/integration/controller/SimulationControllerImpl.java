/*
 * Runs policy value simulations, either one per request or a batch split across a small thread
 * pool. A single run fills in a default fund parameter when none is given, converts the request
 * and runs the simulation service with a fresh ResultBuilder as listener. It returns whatever the
 * builder collected, adding the exception message if the run failed. A batch is cut into
 * consecutive slices, one per pool thread, and each thread carries the caller's security context.
 * The caller waits with a size-based timeout, concatenates the slice results in order and fails if
 * any are missing.
 */
package pl.dormezo.mpp.integration.controller;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.integration.controller.simulation.ParametersConverter;
import pl.dormezo.mpp.integration.controller.simulation.ResultBuilder;
import pl.dormezo.mpp.integration.model.simulation.params.SimulationParameters;
import pl.dormezo.mpp.integration.model.simulation.result.SimulationResult;
import pl.dormezo.mpp.mp.service.simulation.SimulationExecutionService;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class SimulationControllerImpl implements SimulationController {
   private static final Logger log = LoggerFactory.getLogger(SimulationControllerImpl.class);
   /**
    * Created here rather than injected, and shared by every call, including calls made from worker
    * threads.
    */
   private final ParametersConverter parametersConverter = new ParametersConverter();
   private final SimulationExecutionService simulationService;

   @Autowired
   public SimulationControllerImpl(SimulationExecutionService simulationService) {
      this.simulationService = simulationService;
   }

   @Override
   public SimulationResult execute(@RequestBody SimulationParameters parameters) {
      log.debug("Received simulation request: {}", parameters);
      // isBlank treats null, empty and whitespace-only values alike. The default is written back
      // into the caller's request object before conversion.
      if (StringUtils.isBlank(parameters.getFundsParameter())) {
         log.debug("Fund parameter set to default: {}", "a2.life.auto.dict.fund");
         parameters.setFundsParameter("a2.life.auto.dict.fund");
      }
      PolicyValueSimulationParameters params = parametersConverter.convert(parameters);

      // The builder collects results through listener callbacks, so each call needs its own
      // instance.
      ResultBuilder resultBuilder = new ResultBuilder();
      try {
         // Conversion above sits outside this try. A failure there propagates, while a failure
         // inside the simulation is turned into a result.
         simulationService.executeSimulation(params, new SimulationListener[]{resultBuilder});
         SimulationResult result = resultBuilder.getSimulationResult();
         log.debug("Simulation result: {}", result);
         return result;
      } catch (Exception e) {
         log.error("", e);
         SimulationResult result = resultBuilder.getSimulationResult();
         result.setErrorMsg(e.getMessage());
         return result;
      }
   }

   @Override
   public List<SimulationResult> executeMulti(@RequestBody List<SimulationParameters> parametersList) {
      log.debug("Enter: executeMulti() with size {}", parametersList.size());
      List<SimulationResult> result = new ArrayList<>(parametersList.size());

      // The context is captured on the request thread so it can be installed on pool threads.
      // Without it, an empty list is returned.
      SecurityContext sc = SecurityHelper.getSecurityContext();
      if (sc == null) {
         log.error("security problems");
         return result;
      }

      // Returning here also keeps howManyThread from being zero in the division below.
      if (parametersList.isEmpty()) {
         return result;
      }

      int maxThreads = 3;
      int howManyThread = Math.min(maxThreads, parametersList.size());
      // Slice size comes from integer division, plus one when there are more than three inputs.
      // For example, 10 inputs give 10/3+1=4, so slices of 4, 4 and 2. 2 inputs give 2/2=1, so two
      // slices of 1. 4 inputs give 4/3+1=2, so only two slices of 2.
      int howBigSubList = parametersList.size() / howManyThread + ((parametersList.size() <= maxThreads) ? 0 : 1);
      List<List<SimulationParameters>> subLists = Lists.partition(parametersList, howBigSubList);

      // it may be more or less depends on approx function :(
      howManyThread = subLists.size();
      // The pool is sized from the actual slice count. In the 4-input case it gets two threads,
      // not three.
      ExecutorService executor = Executors.newFixedThreadPool(howManyThread);

      // Each worker appends only to its own list at the same index as its slice. Slices are
      // consecutive, so concatenating the lists by index restores the input order.
      List<List<SimulationResult>> subResults = new ArrayList<>(howManyThread);
      log.debug("runs with {} threads and {} subLists size, first subList size {}",
            howManyThread, howBigSubList, subLists.get(0).size());

      for (int i = 0; i < howManyThread; i++) {
         subResults.add(i, new ArrayList<SimulationResult>());
         // The returned Future is discarded, so an exception inside a worker surfaces only as
         // missing results in the count check below.
         executor.submit(new SimulationThread(subLists.get(i), subResults.get(i), sc));
      }

      // shutdown only stops new submissions. Already submitted workers keep running, and
      // awaitTermination below waits for them.
      executor.shutdown();
      // timeout grows with the number of simulations
      int timeout = 2 * parametersList.size() + 10;
      boolean finished = false;
      try {
         finished = executor.awaitTermination(timeout, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         log.error("", e);
         // The interrupt flag is restored and finished stays false, so the call ends with the
         // timeout exception below.
         Thread.currentThread().interrupt();
      }
      if (!finished) {
         // A timeout does not stop the workers; they go on running in the pool after this
         // exception is thrown.
         throw new OblevikRuntimeException("Simulation not finished in assumed time [" + timeout + "]");
      }

      for (List<SimulationResult> subResult : subResults) {
         result.addAll(subResult);
      }

      log.debug("collected {}/{} results ", result.size(), parametersList.size());
      // A worker that stopped early leaves fewer results than inputs. The partial
      // results are dropped and the call fails.
      if (result.size() < parametersList.size()) {
         throw new OblevikRuntimeException("Simulation stopped early, " +
               "only " + result.size() + "/" + parametersList.size() + " results collected");
      }

      return result;
   }

   /**
    * Runs one slice sequentially on a pool thread and appends each result to the list shared with
    * the caller.
    */
   final class SimulationThread implements Runnable {
      private List<SimulationParameters> parametersList;
      private List<SimulationResult> result;
      private SecurityContext sc;

      @Override
      public void run() {
         log.debug("start processing simulation for {} parameters", parametersList.size());
         // The pool thread has no context of its own. The finally block resets it so the thread
         // does not keep it after the task.
         SecurityHelper.setSecurityContext(sc);

         long start = System.currentTimeMillis();
         try {
            for (SimulationParameters parameters : parametersList) {
               // execute catches failures inside the simulation itself. A runtime exception
               // escaping it, for example from conversion, ends the loop and leaves the rest of
               // the slice without results.
               result.add(execute(parameters));
            }
         } catch (RuntimeException e) {
            log.error("Simulation worker failed", e);
            // Rethrowing ends the task with the exception stored in the discarded Future; it is
            // only logged here.
            throw e;
         } finally {
            SecurityHelper.resetSecurityContext();
            long end = System.currentTimeMillis();
            log.info("Total process time: " + (end - start));
         }
      }

      /**
       * The result list is the same instance held in subResults, which is how the caller sees what
       * the worker added.
       */
      public SimulationThread(List<SimulationParameters> parametersList, List<SimulationResult> result,
                              SecurityContext sc) {
         this.parametersList = parametersList;
         this.result = result;
         this.sc = sc;
      }
   }
}
