/*
 * Handles Spring context lifecycle events for the root context or for a context whose parent has
 * id "bootstrap". On refresh it configures external data sources and builds the Oblevik engine
 * through one factory. It then wires the domain cache, script invokers and region services, fills
 * the function, parameter, version and session caches, and starts the watchers last if enabled. On
 * close it stops the watchers and jobs, pauses, and closes external data sources. The factory must
 * be fully configured before create(), and the caches must be loaded before setupWatchers runs.
 */
package pl.dormezo.mpp.mp.watcher;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.core.OblevikEngineImpl;
import io.oblevik.runtime.core.StdFunctionInterceptor;
import io.oblevik.runtime.core.datasource.database.OblevikDbDataSource;
import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.core.domain.AttributeValueResolver;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.invoker.context.RhinoContextFactory;
import io.oblevik.runtime.rhino.RhinoOblevik;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

import pl.dormezo.hyperon.common.external.ExternalDataSourceProvider;
import pl.dormezo.mpp.cache.users.UserCacheWatcher;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCacheManager;
import pl.dormezo.mpp.cache.domain.GUIMpDomainRefreshController;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainPathService;
import pl.dormezo.mpp.mp.service.function.groovy.GroovyTestInvoker;
import pl.dormezo.mpp.mp.service.function.log.SimulationLogListener;
import pl.dormezo.mpp.mp.service.function.python.PythonTestInvoker;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.RhinoTestInvoker;
import pl.dormezo.mpp.mp.service.job.reject.ExpiredRemoteSessionRejectJob;
import pl.dormezo.mpp.mp.service.job.truncate.ParamTruncateJob;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.SessionCacheSynchronizer;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamServiceImpl;
import pl.dormezo.mpp.mp.tordetra.proxy.SpringConnectionInterceptor;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Monitors start up and shutdown of {@link ApplicationContext}. Registers connection pool
 * management interceptor and performs basic Oblevik Studio services initialization.
 */
@Component
public class SpringContextMonitor implements ApplicationListener<ApplicationEvent> {

    private static final Logger log = LoggerFactory.getLogger(SpringContextMonitor.class);
    /**
     * Passed to ZipSecureFile.setMinInflateRatio. POI rejects an entry whose
     * compressed-to-unpacked ratio is below this, so 1 MB compressed is refused once it unpacks
     * past 100 MB.
     */
    private static final double ZIP_RATIO = 0.01;

    /**
     * Passed to GUIMpDomainRefreshController in setup. It defaults to true when the property is
     * missing.
     */
    @Value("${oblevik.studio.domain.freshness-coalescing-enabled:true}")
    private boolean domainFreshnessCoalescingEnabled;

    /**
     * Passed to GUIMpDomainCacheManager in setup. It defaults to true when the property is
     * missing.
     */
    @Value("${oblevik.studio.domain.refresh-coalescing-enabled:true}")
    private boolean domainRefreshCoalescingEnabled;

    /**
     * The bean named dataSource backs both the engine's OblevikDbDataSource and
     * externalDataSourceProvider.configure.
     */
    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;

    @Autowired
    private MppStartupLoader loader;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private VersionCacheManager versionManager;

    @Autowired
    private ParamWatcher paramWatcher;

    @Autowired
    private FunctionWatcher functionWatcher;

    @Autowired
    private VersionWatcher versionWatcher;

    @Autowired
    private UserCacheWatcher usersWatcher;

    @Autowired
    private SessionWatcher sessionWatcher;

    @Autowired
    private RefreshWatcher refreshWatcher;

    @Autowired
    private ParamServiceImpl paramService;

    @Autowired
    private RhinoTestInvoker rhinoTestInvoker;

    @Autowired
    private GroovyTestInvoker groovyTestInvoker;

    @Autowired
    private PythonTestInvoker pythonTestInvoker;

    @Autowired
    private SessionCacheSynchronizer sessionCacheSynchronizer;

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    @Autowired
    private ParameterEntryRepository parameterEntryRepository;

    @Autowired
    private UserVersionCustomDao userVersionDao;

    @Autowired
    private ParamTruncateJob paramTruncateJob;

    @Autowired
    private ExpiredRemoteSessionRejectJob expiredRemoteSessionRejectJob;

    @Autowired
    private DomainCacheService domainCacheService;

    @Autowired
    private DomainPathService domainPathService;

    @Autowired
    private RegionService regionService;

    @Autowired
    private ExternalDataSourceProvider externalDataSourceProvider;

    @Autowired
    private SpringConnectionInterceptor springConnectionInterceptor;

    /**
     * Read once in setupWatchers. False leaves every watcher disabled. RefreshWatcher and
     * SessionWatcher, for example, then return from each scheduled tick at once.
     */
    @Value("${oblevik.runtime.watchers.enabled:true}")
    private boolean autoStartWatchers;

    @Value("${oblevik.runtime.parameter.value-never-null:true}")
    private boolean runtimeValueNeverNull;

    /**
     * The #{null} default leaves this null when the property is absent, and setup then skips
     * setDbSchema.
     */
    @Value("${oblevik.database.schema:#{null}}")
    private String dbSchema;

    @Value("${oblevik.support.python:false}")
    private boolean pythonSupported;

    /**
     * The comma-separated module list is split as is, without trimming. For example "a,b" becomes
     * [a, b], but "a, b" keeps the leading space on b.
     */
    @Value("${oblevik.support.python.modules:#{null}}")
    private String pythonExternalModules;

    @Value("${oblevik.studio.function.validate-arguments:false}")
    private boolean validateFunctionArgumentsDataTypes;

    @Value("${oblevik.runtime.normalization.throw-on-exception:false}")
    private boolean throwOnNormalizeInputValueException;

    @Value("${oblevik.studio.groovy.secured:true}")
    private boolean groovySecured;

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Any event other than a refresh or a close falls through both checks and is ignored.
        if (event instanceof ContextRefreshedEvent) {
            onStart((ContextRefreshedEvent) event);
        }
        if (event instanceof ContextClosedEvent) {
            onClose((ContextClosedEvent) event);
        }
    }

    private void onStart(ContextRefreshedEvent event) {
        ApplicationContext parent = event.getApplicationContext().getParent();

        // A context with no parent, or whose parent's id is "bootstrap", passes. A child of any
        // other context returns here, so a nested context's refresh does not run setup a second
        // time.
        if (parent != null && !StringUtils.equals("bootstrap", parent.getId())) {
            return;
        }

        // An IllegalStateException is rethrown and so propagates out of event publication. Any
        // other RuntimeException is only logged, and the application keeps running with whatever
        // setup finished before the failure.
        try {
            setup();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException e) {
            log.error("MP initialization failed", e);
        }
    }

    private void setup() {
        log.info("Spring context started, initializing Oblevik Studio...");
        StopWatch watch = new StopWatch();
        watch.start();
        setupExternalDatasources();
        OblevikEngineFactory factory = setupEngineWithBasicConfig();

        // The provider, refresh controller and manager share the factory's DomainCacheJdbcDao and
        // user region version provider, so they read the same tables and version mapping.
        var domainCacheProvider = new MpDomainCacheProvider(
                factory.getOblevikDataSource().getDomainCacheJdbcDao(),
                factory.getEffectiveVersionResolver(),
                factory.getUserRegionVersionProvider()
        );
        var domainRefreshController = new GUIMpDomainRefreshController(
                factory.getOblevikDataSource().getDomainCacheJdbcDao(),
                factory.getUserRegionVersionProvider(),
                domainFreshnessCoalescingEnabled
        );
        var domainCacheManager = new GUIMpDomainCacheManager(
                domainCacheProvider, domainRefreshController, domainRefreshCoalescingEnabled
        );
        var domainCache = new GUIMpDomainCache(factory.getUserRegionVersionProvider());
        // Installs the GUI domain cache trio into the factory. This must happen before create() so
        // the engine is built with them.
        factory.redefineDomainCache(domainCache, domainCacheProvider, domainCacheManager);
        // A method reference, so the current user name is looked up on each call rather than
        // captured once here.
        factory.setSessionProvider(LoginHelper::getCurrentUserName);
        factory.addExternalDataSources(externalDataSourceProvider.getDataSources());
        factory.setNormalizeMatcherCellsForExternalSource(externalDataSourceProvider.isNormalizeMatcherCells());

        // The schema is set only if it is non-empty and the factory's data source is an
        // OblevikDbDataSource. The pattern binds it as dbDataSource for the setter call.
        if (StringUtils.isNotEmpty(dbSchema) && factory.getOblevikDataSource() instanceof OblevikDbDataSource dbDataSource) {
            dbDataSource.setDbSchema(dbSchema);
        }

        // Every factory setter above must run before this point. The calls after it only read from
        // the factory or hand the engine and its parts to services.
        OblevikEngineImpl engine = factory.create();
        paramService.setup(engine);
        parameterJdbcDao.setup(factory.getExternalStorageDao());
        parameterEntryRepository.setup(factory.getExternalStorageDao());
        if (factory.getDomainCacheProvider() != null) {
            AttributeValueProvider attrValueProvider = new AttributeValueProvider(new AttributeValueResolver(paramService), null);
            factory.getDomainCacheProvider().setAttributeValueProvider(attrValueProvider);
        }
        domainCacheService.setup(domainCache);
        domainPathService.setup(domainCache);
        // The three setup overloads are chosen by argument type and give RegionService the user
        // region version cache, schedule provider and system version cache.
        regionService.setup(factory.getUserRegionVersionCache());
        regionService.setup(factory.getScheduleProvider());
        regionService.setup(factory.getSystemVersionCache());
        // Invokers get their global objects before setupFunctionCache passes them to the function
        // cache. The watchers start only after all four caches are filled.
        setupFunctionInvokers(factory);
        setupFunctionCache(factory);
        setupParameterCache();
        setupVersionCache();
        setupSessionCache();
        setupWatchers();

        // The StopWatch stops before configureApachePoi, so the logged time leaves out the POI
        // settings.
        watch.stop();
        configureApachePoi();
        log.info("Oblevik Studio is fully initialized, time={} ms", watch.getTotalTimeMillis());
    }

    private void configureApachePoi() {
        // Large sheets (over 100 MB unpacked) must still import; the inflate ratio stops zip bombs.
        IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);
        ZipSecureFile.setMinInflateRatio(ZIP_RATIO);
    }

    private OblevikEngineFactory setupEngineWithBasicConfig() {
        // Every engine database connection goes through springConnectionInterceptor, the
        // interceptor the class comment calls connection pool management.
        OblevikEngineFactory factory = new OblevikEngineFactory(new OblevikDbDataSource(dataSource, springConnectionInterceptor));
        factory.setAutoStartWatchers(false); // we will use our own scheduled watchers
        factory.setLevelCreatorInterceptor(new StdFunctionInterceptor(paramService));
        factory.attachLogListener(new SimulationLogListener());
        factory.getDecodingStrategy().setEngine(paramService);
        factory.setEnableDomainCache(true);
        factory.setRefreshOnlyViaWatcher(false);
        factory.setValueNeverNull(runtimeValueNeverNull);
        // The module list is applied only when the property has non-whitespace text, so a blank
        // value leaves the factory default.
        if (StringUtils.isNotBlank(pythonExternalModules)) {
            factory.setExternalModulesForPython(Arrays.asList(pythonExternalModules.split(",")));
        }
        factory.setSupportedPython(pythonSupported);
        factory.setGroovySecured(groovySecured);
        factory.setValidateFunctionArgumentsDataTypes(validateFunctionArgumentsDataTypes);
        factory.setThrowOnNormalizeInputValueException(throwOnNormalizeInputValueException);
        return factory;
    }

    private void setupWatchers() {
        // The six watchers are enabled in order. The ones whose start is shown only flip a flag,
        // so their first real work waits for their next scheduled tick.
        if (autoStartWatchers) {
            log.info("automatically starting core watchers...");
            paramWatcher.start();
            functionWatcher.start();
            versionWatcher.start();
            usersWatcher.start();
            sessionWatcher.start();
            refreshWatcher.start();
        } else {
            log.info("core watchers auto start is disabled.");
        }
    }


    private void setupFunctionInvokers(OblevikEngineFactory factory) {
        RhinoFunctionInvoker invoker = factory.getRhinoFunctionInvoker();
        // Rhino and Groovy each get three separate RhinoOblevik instances under MPP, HYPERON and
        // OBLEVIK, each backed by paramService.
        invoker.addGlobalObject(FunctionCode.MPP, new RhinoOblevik(paramService));
        invoker.addGlobalObject(FunctionCode.HYPERON, new RhinoOblevik(paramService));
        invoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoOblevik(paramService));
        invoker.initContextFactory(new RhinoContextFactory());
        rhinoTestInvoker.init(invoker);

        GroovyFunctionInvoker groovyInvoker = factory.getGroovyFunctionInvoker();
        groovyInvoker.addGlobalObject(FunctionCode.MPP, new RhinoOblevik(paramService));
        groovyInvoker.addGlobalObject(FunctionCode.HYPERON, new RhinoOblevik(paramService));
        groovyInvoker.addGlobalObject(FunctionCode.OBLEVIK, new RhinoOblevik(paramService));
        groovyTestInvoker.init(groovyInvoker);

        // Runs only when the factory offers a Python invoker. Python gets HYPERON and OBLEVIK but
        // not MPP.
        factory.getPythonFunctionInvoker()
                .ifPresent(inv -> {
                    inv.addGlobalObject(FunctionCode.HYPERON, new RhinoOblevik(paramService));
                    inv.addGlobalObject(FunctionCode.OBLEVIK, new RhinoOblevik(paramService));
                    pythonTestInvoker.init(inv);
                });

        // Flows call back into paramService in the same way as the script global objects do.
        factory.getFlowInvoker().setOblevikEngine(paramService);
    }

    private void setupExternalDatasources() {
        externalDataSourceProvider.configure(dataSource);
    }

    private void closeExternalDatasources() {
        externalDataSourceProvider.close();
    }

    private void onClose(ContextClosedEvent event) {
        ApplicationContext parent = event.getApplicationContext().getParent();

        // The same parent filter as onStart, so cleanup runs only for the context that ran setup.
        if (parent != null && !StringUtils.equals("bootstrap", parent.getId())) {
            return;
        }

        // Failures are only logged, so context shutdown continues even if a stop call or closing
        // the data sources throws.
        try {
            cleanUp();
        } catch (RuntimeException e) {
            log.error("MP stopping failed", e);
        }
    }

    private void cleanUp() {
        log.info("Spring context closed, stopping deamons...");
        paramWatcher.stop();
        functionWatcher.stop();
        versionWatcher.stop();
        usersWatcher.stop();
        sessionWatcher.stop();
        // Both jobs are stopped here even though this class never starts them.
        paramTruncateJob.stop();
        refreshWatcher.stop();
        expiredRemoteSessionRejectJob.stop();

        // The shown stop methods only clear an enabled flag and do not interrupt a run in
        // progress. This pause separates clearing the flags from closing the external data
        // sources.
        DateUtil.sleep(200);

        closeExternalDatasources();
    }

    private void setupFunctionCache(OblevikEngineFactory factory) {
        log.info("building function master index...");
        long t = System.currentTimeMillis();

        // Entries are loaded first with putAll, then initialize gets the runtime function-cache
        // configuration and the Rhino and Groovy invokers. The Python invoker is added only when
        // present.
        List<FunctionDto> all = loader.loadAllFunctions();
        functionCacheManager.putAll(all);
        functionCacheManager.initialize(paramService.runtimeConfiguration().getFunctionCache(),
                factory.getRhinoFunctionInvoker(),
                factory.getGroovyFunctionInvoker());
        factory.getPythonFunctionInvoker().ifPresent(inv -> functionCacheManager.setPythonFunctionInvoker(inv));

        // Elapsed wall-clock milliseconds, covering both the load and the cache initialization.
        long time = System.currentTimeMillis() - t;
        log.info("function master index ready to use, size={}, time={}", all.size(), time);
    }

    private void setupParameterCache() {
        log.info("building parameter master index...");
        long t = System.currentTimeMillis();

        // The same order as for functions: putAll with every loaded parameter, then initialize
        // with the runtime parameter-cache configuration.
        List<ParameterDto> all = loader.loadAllParameters();
        paramCacheManager.putAll(all);
        paramCacheManager.initialize(paramService.runtimeConfiguration().getParamCache());

        long time = System.currentTimeMillis() - t;
        log.info("parameter master index ready to use, size={}, time={}", all.size(), time);
    }

    private void setupVersionCache() {
        // All region versions go in first, then each user is mapped to a version, one
        // putUserVersion call per record.
        List<VersionData> versions = userVersionDao.getAllRegionVersions();
        versionManager.putAll(versions);

        List<UserVersionData> userVersions = userVersionDao.getUserRegionVersions();
        for (UserVersionData uv : userVersions) {
            versionManager.putUserVersion(uv.getUser(), uv.getVersionData());
        }

        // The check skips building the printState text when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("\n{}", versionManager.printState());
        }
    }

    private void setupSessionCache() {
        // Runs before setupWatchers, so the open-session cache is filled before SessionWatcher is
        // enabled.
        sessionCacheSynchronizer.syncSessionCacheForOpenSessions();
    }

    /**
     * @param autoStartWatchers true if watchers should be started
     */
    @Deprecated
    public void setAutoStartWatchers(boolean autoStartWatchers) {
        // Has effect only if called before the context refresh, because setupWatchers reads this
        // flag once during setup.
        this.autoStartWatchers = autoStartWatchers;
    }

}
