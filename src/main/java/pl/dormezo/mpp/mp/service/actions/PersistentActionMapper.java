/*
 * Converts between the scheduling DTOs and the PersistentAction entity, in both directions. Going
 * to the entity, mapBasicAction copies the shared fields and writes the input object as a string
 * with Jackson. The periodic or cron fields are then added, chosen by the DTO's exact class. Going
 * back, the stored string is read into the caller's input class, and a non-null cron selects a
 * cron DTO over a periodic one. The id, timestamps, retry limits and execution count are copied
 * after the DTO is built. Jackson failures are logged and rethrown as PersistentExecutorException.
 */
package pl.dormezo.mpp.mp.service.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PersistentActionMapper {
    private static final Logger log = LoggerFactory.getLogger(PersistentActionMapper.class);
    /**
     * A single ObjectMapper is reused for every input conversion done by this mapper.
     */
    private ObjectMapper mapper = new ObjectMapper();

    <T> PersistentAction mapFromDto(PeriodicActionDto<T> periodicActionDto) {
        PersistentAction persistentAction = mapBasicAction(periodicActionDto);
        persistentAction.setInitialDelay(periodicActionDto.getInitialDelay());
        persistentAction.setPeriod(periodicActionDto.getPeriod());
        persistentAction.setFixedRate(periodicActionDto.isFixedRate());
        return persistentAction;
    }

    <T> PersistentAction mapFromDto(CronActionDto<T> cronActionDto) {
        PersistentAction persistentAction = mapBasicAction(cronActionDto);
        persistentAction.setCron(cronActionDto.getCron());
        persistentAction.setTimeZoneId(cronActionDto.getTimeZoneId());
        return persistentAction;
    }

    <T> PersistentAction mapFromDto(BasicActionDto<T> basicActionDto) {
        // The check compares exact classes, not instanceof, so a subclass of either DTO type falls
        // through to the IllegalArgumentException below.
        if (basicActionDto.getClass() == PeriodicActionDto.class) {
            return mapFromDto((PeriodicActionDto) basicActionDto);
        }
        if (basicActionDto.getClass() == CronActionDto.class) {
            return mapFromDto((CronActionDto) basicActionDto);
        }
        String errorMsg = "Unknown type of periodic action Dto: " + basicActionDto.getClass().getSimpleName();
        throw new IllegalArgumentException(errorMsg);
    }

    <T> BasicActionDto<T> mapToDto(PersistentAction persistentAction, Class<T> inputClass) {
        String cron = persistentAction.getCron();
        String action = persistentAction.getAction();
        // A null stored input gives a null DTO input. This mirrors mapBasicAction, which leaves
        // the entity input unset when the DTO input is null.
        T input = readInputFromString(persistentAction.getInput(), inputClass);
        boolean endOnSuccess = persistentAction.shouldEndOnSuccess();
        BasicActionDto<T> basicActionDto;
        // The cron field alone decides the DTO type. Any entity with a cron becomes a
        // CronActionDto, and every other entity becomes a periodic one.
        if (cron != null) {
            basicActionDto = new CronActionDto.CronActionDtoBuilder<>(action, input, endOnSuccess, cron,
                    persistentAction.getTimeZoneId()).build();
        } else {
            basicActionDto = new PeriodicActionDto.PeriodicActionDtoBuilder<>(action, input, endOnSuccess,
                    persistentAction.getInitialDelay(), persistentAction.getPeriod(),
                    persistentAction.isFixedRate()).build();
        }
        // The builders take only action, input, endOnSuccess and the scheduling fields, so the
        // bookkeeping fields are filled in here after build.
        copyProperties(persistentAction, basicActionDto);
        return basicActionDto;
    }

    private <T> T readInputFromString(String input, Class<T> inputClass) {
        if (input == null) {
            return null;
        }
        try {
            return mapper.readValue(input, inputClass);
        } catch (IOException e) {
            String errorMsg = "Problem encountered during reading persistent action from String.";
            log.error(errorMsg);
            throw new PersistentExecutorException(errorMsg, e);
        }
    }

    /**
     * Copies only the persisted bookkeeping fields; action, input and scheduling fields were
     * already given to the builder in mapToDto.
     */
    private <T> void copyProperties(PersistentAction from, BasicActionDto<T> to) {
        to.setId(from.getId());
        to.setCreated(from.getCreated());
        to.setLastExecuted(from.getLastExecuted());
        to.setLastCompleted(from.getLastCompleted());
        to.setMaxTries(from.getMaxTries());
        to.setTryUntil(from.getTryUntil());
        to.setExecutionCount(from.getExecutionCount());
    }

    /**
     * Fills the entity fields that both DTO kinds share; the two typed mapFromDto overloads add
     * the periodic or cron fields afterwards.
     */
    private <T> PersistentAction mapBasicAction(BasicActionDto<T> basicActionDto) {
        PersistentAction persistentAction = new PersistentAction();
        persistentAction.setId(basicActionDto.getId());
        persistentAction.setCreated(basicActionDto.getCreated());
        persistentAction.setLastExecuted(basicActionDto.getLastExecuted());
        persistentAction.setLastCompleted(basicActionDto.getLastCompleted());
        persistentAction.setAction(basicActionDto.getAction());
        T input = basicActionDto.getInput();
        // A null input skips serialization, so the entity input stays unset rather than holding a
        // serialized null.
        if (input != null) {
            try {
                persistentAction.setInput(mapper.writeValueAsString(input));
            } catch (JsonProcessingException e) {
                String errorMsg = "Problem encountered during converting persistent action input data to String.";
                log.error(errorMsg);
                throw new PersistentExecutorException(errorMsg, e);
            }
        }
        persistentAction.setEndOnSuccess(basicActionDto.isEndOnSuccess());
        persistentAction.setMaxTries(basicActionDto.getMaxTries());
        persistentAction.setTryUntil(basicActionDto.getTryUntil());
        persistentAction.setExecutionCount(basicActionDto.getExecutionCount());
        return persistentAction;
    }
}
