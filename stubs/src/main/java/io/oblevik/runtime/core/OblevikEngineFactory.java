// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.core.datasource.database.OblevikDbDataSource;
import io.oblevik.runtime.core.domain.AbstractDomainCacheManager;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.core.domain.SessionProvider;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.engine.core.prepared.MapParamCache;
import io.oblevik.runtime.flow.FlowInvoker;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.function.log.LogListener;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.PythonFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionCache;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.sql.DataSource;

public class OblevikEngineFactory {
  private final OblevikDataSource oblevikDataSource;
  private final Jdbc jdbc;
  private final EffectiveVersionResolver effectiveVersionResolver = new EffectiveVersionResolver();
  private final DecodingStrategy decodingStrategy = new DecodingStrategy();
  private final FlowInvoker flowInvoker = new FlowInvoker();
  private final RhinoFunctionInvoker rhinoFunctionInvoker = new RhinoFunctionInvoker();
  private final UserRegionVersionCache userRegionVersionCache;
  private final MpScheduleProvider scheduleProvider;
  private final SystemVersionCache systemVersionCache;
  private final ExternalStorageDao externalStorageDao;
  private final Map<String, DataSource> externalDataSources = new HashMap<>();
  private GroovyFunctionInvoker groovyFunctionInvoker;
  private PythonFunctionInvoker pythonInvoker;
  private MpDomainCache domainCache;
  private MpDomainCacheProvider domainCacheProvider;
  private StdFunctionInterceptor levelCreatorInterceptor;
  private boolean autoStartWatchers;
  private boolean enableDomainCache;
  private boolean refreshOnlyViaWatcher;
  private boolean valueNeverNull = true;
  private boolean supportedPython;
  private boolean groovySecured = true;
  private boolean validateFunctionArgumentsDataTypes;
  private boolean throwOnNormalizeInputValueException;
  private boolean normalizeMatcherCellsForExternalSource;
  private List<String> externalModulesForPython = List.of();
  private SessionProvider sessionProvider;

  public OblevikEngineFactory(OblevikDataSource dataSource) {
    this.oblevikDataSource = dataSource;
    OblevikDbDataSource db = (OblevikDbDataSource) dataSource;
    jdbc = new Jdbc(db.getDataSource(), db.getConnectionInterceptor());
    userRegionVersionCache = new UserRegionVersionCache(jdbc);
    scheduleProvider = new MpScheduleProvider(jdbc);
    systemVersionCache = new SystemVersionCache(jdbc);
    externalStorageDao = new ExternalStorageDao(jdbc);
  }

  public UserRegionVersionProvider getUserRegionVersionProvider() {
    return userRegionVersionCache;
  }

  public void attachLogListener(LogListener listener) {
    FunctionLoggerCreator.attach(listener);
  }

  public void addExternalDataSources(Map<String, DataSource> dataSources) {
    externalDataSources.putAll(dataSources);
  }

  public void setSessionProvider(SessionProvider sessionProvider) {
    this.sessionProvider = sessionProvider;
    if (domainCache != null) {
      domainCache.setSessionProvider(sessionProvider);
    }
  }

  public void redefineDomainCache(MpDomainCache cache, MpDomainCacheProvider provider, AbstractDomainCacheManager manager) {
    this.domainCache = cache;
    this.domainCacheProvider = provider;
    cache.setDomainCacheManager(manager);
    cache.setSessionProvider(sessionProvider);
  }

  public GroovyFunctionInvoker getGroovyFunctionInvoker() {
    if (groovyFunctionInvoker == null) {
      groovyFunctionInvoker = new GroovyFunctionInvoker(groovySecured);
    }
    return groovyFunctionInvoker;
  }

  public Optional<PythonFunctionInvoker> getPythonFunctionInvoker() {
    if (supportedPython && pythonInvoker == null) {
      pythonInvoker = new PythonFunctionInvoker(externalModulesForPython);
    }
    return Optional.ofNullable(pythonInvoker);
  }

  public OblevikEngineImpl create() {
    return new OblevikEngineImpl(this, new EngineLoader(jdbc), new MapParamCache());
  }

  public OblevikDataSource getOblevikDataSource() {
    return oblevikDataSource;
  }

  public EffectiveVersionResolver getEffectiveVersionResolver() {
    return effectiveVersionResolver;
  }

  public DecodingStrategy getDecodingStrategy() {
    return decodingStrategy;
  }

  public FlowInvoker getFlowInvoker() {
    return flowInvoker;
  }

  public RhinoFunctionInvoker getRhinoFunctionInvoker() {
    return rhinoFunctionInvoker;
  }

  public UserRegionVersionCache getUserRegionVersionCache() {
    return userRegionVersionCache;
  }

  public MpScheduleProvider getScheduleProvider() {
    return scheduleProvider;
  }

  public SystemVersionCache getSystemVersionCache() {
    return systemVersionCache;
  }

  public ExternalStorageDao getExternalStorageDao() {
    return externalStorageDao;
  }

  public MpDomainCache getDomainCache() {
    return domainCache;
  }

  public MpDomainCacheProvider getDomainCacheProvider() {
    return domainCacheProvider;
  }

  public StdFunctionInterceptor getLevelCreatorInterceptor() {
    return levelCreatorInterceptor;
  }

  public boolean isValueNeverNull() {
    return valueNeverNull;
  }

  public void setLevelCreatorInterceptor(StdFunctionInterceptor levelCreatorInterceptor) {
    this.levelCreatorInterceptor = levelCreatorInterceptor;
  }

  public void setAutoStartWatchers(boolean autoStartWatchers) {
    this.autoStartWatchers = autoStartWatchers;
  }

  public void setEnableDomainCache(boolean enableDomainCache) {
    this.enableDomainCache = enableDomainCache;
  }

  public void setRefreshOnlyViaWatcher(boolean refreshOnlyViaWatcher) {
    this.refreshOnlyViaWatcher = refreshOnlyViaWatcher;
  }

  public void setValueNeverNull(boolean valueNeverNull) {
    this.valueNeverNull = valueNeverNull;
  }

  public void setSupportedPython(boolean supportedPython) {
    this.supportedPython = supportedPython;
  }

  public void setGroovySecured(boolean groovySecured) {
    this.groovySecured = groovySecured;
  }

  public void setValidateFunctionArgumentsDataTypes(boolean validateFunctionArgumentsDataTypes) {
    this.validateFunctionArgumentsDataTypes = validateFunctionArgumentsDataTypes;
  }

  public void setThrowOnNormalizeInputValueException(boolean throwOnNormalizeInputValueException) {
    this.throwOnNormalizeInputValueException = throwOnNormalizeInputValueException;
  }

  public void setNormalizeMatcherCellsForExternalSource(boolean normalizeMatcherCellsForExternalSource) {
    this.normalizeMatcherCellsForExternalSource = normalizeMatcherCellsForExternalSource;
  }

  public void setExternalModulesForPython(List<String> externalModulesForPython) {
    this.externalModulesForPython = externalModulesForPython;
  }
}
