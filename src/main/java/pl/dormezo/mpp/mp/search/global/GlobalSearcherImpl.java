/*
 * Starts a global search by turning a configuration into one job per included category. The jobs
 * run on a thread pool built for this call and feed a shared blocking queue. One
 * GlobalSearchConsumer reads that queue, holds the listeners and is told the job count. The
 * returned future belongs to that consumer, not to the individual jobs. The pool is shut down as
 * soon as everything is submitted, so its threads end once the work finishes, without the caller
 * waiting.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.job.ContextSearchJob;
import pl.dormezo.mpp.mp.search.global.job.DomainSearchJob;
import pl.dormezo.mpp.mp.search.global.job.FlowSearchJob;
import pl.dormezo.mpp.mp.search.global.job.FunctionSearchJob;
import pl.dormezo.mpp.mp.search.global.job.GlobalSearchJob;
import pl.dormezo.mpp.mp.search.global.job.ParameterMatrixSearchJob;
import pl.dormezo.mpp.mp.search.global.job.ParameterSearchJob;
import pl.dormezo.mpp.mp.search.global.job.SearchJobArgumentsDto;

@Service
public class GlobalSearcherImpl implements GlobalSearcher {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearcherImpl.class);

    /**
     * One facade instance is handed to every job this searcher creates.
     */
    private final GlobalSearchFacade searchFacade;

    @Override
    public Future<Void> search(int globalSearchJobId, GlobalSearchConfiguration globalSearchConfiguration,
                               GlobalSearchListener listener, String currentProfileCode) {
        // Wraps a single listener so both overloads share one path.
        return search(globalSearchJobId, globalSearchConfiguration, Collections.singletonList(listener), currentProfileCode);
    }

    @Override
    public Future<Void> search(int globalSearchJobId, GlobalSearchConfiguration globalSearchConfiguration,
                               Collection<GlobalSearchListener> listeners, String currentProfileCode) {
        log.info("starting global search with id {} for configuration {}", globalSearchJobId,
                globalSearchConfiguration);
        // The queue is unbounded, so jobs never block when adding results, however slowly the
        // consumer reads.
        BlockingQueue<GlobalSearchEntry> messageQueue = new LinkedBlockingQueue<>();
        List<GlobalSearchJob> searchJobs = createSearchJobsFromConfiguration(globalSearchJobId, globalSearchConfiguration, messageQueue, currentProfileCode);
        if (searchJobs.isEmpty()) {
            // When no category is included, no pool is built and an already completed future is
            // returned.
            return CompletableFuture.completedFuture(null);
        }
        int searchJobCount = searchJobs.size();
        // The fixed pool gets one thread per job plus one for the consumer, so all tasks run at
        // once and none waits in the pool queue. For example, 3 included categories give 4
        // threads.
        int consumerJobCount = searchJobCount + 1;
        ExecutorService pool = createExecutorService(consumerJobCount);
        try {
            // The consumer is submitted first, with a null result, so the future completes when
            // its run returns.
            Future<Void> future = pool.submit(new GlobalSearchConsumer(messageQueue, listeners, searchJobCount), (Void) null);
            searchJobs.forEach(pool::submit);
            log.info("jobs for global search with id {} submitted for execution", globalSearchJobId);
            return future;
        } finally {
            // Shutdown in finally stops new submissions but lets submitted tasks finish, and does
            // not wait for them. It also runs if a submission throws.
            pool.shutdown();
        }
    }

    private ExecutorService createExecutorService(int size) {
        // The counter belongs to each new pool, so thread names restart at Global-Search-1 for
        // every search.
        return Executors.newFixedThreadPool(size, new ThreadFactory() {
            private AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, String.format("%s-%d", "Global-Search", counter.getAndIncrement()));
            }
        });
    }

    /**
     * Categories are visited in enum declaration order. Each included category gets the shared
     * like, break-on-first-match, all-perspectives and search-value settings, plus its own
     * category configuration and extra filters.
     */
    private List<GlobalSearchJob> createSearchJobsFromConfiguration(int globalSearchJobId,
                                                                    GlobalSearchConfiguration globalSearchConfiguration,
                                                                    BlockingQueue<GlobalSearchEntry> messageQueue,
                                                                    String currentProfileCode) {
        List<GlobalSearchJob> searchJobs = new ArrayList<>();
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            if (globalSearchConfiguration.isIncludedInSearch(category)) {
                CategoryConfiguration categoryConfiguration = globalSearchConfiguration.getCategoryConfiguration(category);
                log.debug("adding global search in {} for elements:{}", category, categoryConfiguration);
                SearchJobArgumentsDto argumentsDto = new SearchJobArgumentsDto(globalSearchJobId, categoryConfiguration,
                        globalSearchConfiguration.isLikeSearch(), globalSearchConfiguration.isBreakOnFirstMatch(),
                        globalSearchConfiguration.isConsiderAllPossiblePerspectives(), globalSearchConfiguration.getSearchValues(),
                        globalSearchConfiguration.getExtraFilters(category));
                GlobalSearchJob searchJob = createSearchJob(argumentsDto, messageQueue, category, currentProfileCode);
                searchJobs.add(searchJob);
            } else {
                log.debug("skipping global search in {}", category);
            }
        }
        return searchJobs;
    }

    private GlobalSearchJob createSearchJob(SearchJobArgumentsDto argumentsDto,
                                            BlockingQueue<GlobalSearchEntry> messageQueue,
                                            GlobalSearchCategory category,
                                            String currentProfileCode) {
        // The security context is read here on the calling thread and handed to each job before
        // the jobs move to pool threads. The parameter-matrix job is the one case built without
        // the profile code.
        GlobalSearchJob job;
        switch (category) {
            case PARAMETER:
                job = new ParameterSearchJob(argumentsDto, searchFacade, messageQueue,
                        SecurityHelper.getSecurityContext(), currentProfileCode);
                break;
            case PARAMETER_MATRIX:
                job = new ParameterMatrixSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext());
                break;
            case CONTEXT:
                job = new ContextSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext(),
                        currentProfileCode);
                break;
            case DOMAIN:
                job = new DomainSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext(),
                        currentProfileCode);
                break;
            case FUNCTION:
                job = new FunctionSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext(),
                        currentProfileCode);
                break;
            case FLOW:
                job = new FlowSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext(),
                        currentProfileCode);
                break;
            default:
                // Reached only by an enum constant that has no case above.
                throw new IncompatibleClassChangeError();
        }
        return job;
    }

    /**
     * The facade arrives through the constructor and is stored for all jobs.
     */
    public GlobalSearcherImpl(GlobalSearchFacade searchFacade) {
        this.searchFacade = searchFacade;
    }
}
