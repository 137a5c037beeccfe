package pl.dormezo.mpp.mp.service.region;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;

@Slf4j
@Service
@AllArgsConstructor
public class RegionScheduleUpdater {

    private final RegionService regionService;

    /**
     * Runs on the cron from oblevik.studio.region.updater.task-cron. The end message is logged in
     * finally, so it still appears when the update throws.
     */
    @LogExecutionTime
    @Scheduled(cron = "${oblevik.studio.region.updater.task-cron}")
    public void updateSystemVersion() {
        log.info("starting system version update");
        try {
            regionService.updateSystemVersions();
        } finally {
            log.info("system version update ended");
        }
    }

}
