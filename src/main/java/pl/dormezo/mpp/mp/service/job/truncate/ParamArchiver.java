/*
 * Deletes every parameter the setup marks for archiving and then evicts it from the parameter
 * cache, logging progress as it goes. Each parameter is handled in its own try block, so one
 * failure is logged and the loop moves on to the rest.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;

@Service
public class ParamArchiver {

    private static final Logger log = LoggerFactory.getLogger(ParamArchiver.class);

    private final MpCrudService2 crudService;
    
    private final ParamCacheManager paramCacheManager;

    @Autowired
    public ParamArchiver(MpCrudService2 crudService, ParamCacheManager paramCacheManager) {
        this.crudService = crudService;
        this.paramCacheManager = paramCacheManager;
    }

    public void archive(ParamTruncateJobSetup setup) {
        List<ParameterDto> toArchive = setup.getToArchive();
        
        log.info("archiving {} params...", toArchive.size());

        int i = 0;
        for (ParameterDto p : toArchive) {
            // The pre-increment makes the count 1-based, e.g. "archiving 1/3" for the first of
            // three.
            log.debug("archiving {}/{} : {}", ++i, toArchive.size(), p);
            
            int pid = p.getId();
            try {
                // Deletion runs before cache removal, so if the delete throws, the cache entry is
                // left in place.
                crudService.deleteParameter(pid);
                paramCacheManager.remove(pid);
            } catch (RuntimeException e) {
                log.error("failed to archive parameter", e);
            }
        }
        log.info("archiving done.");
    }

}
