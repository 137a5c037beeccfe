/*
 * Builds a superpack export in a directory. It first writes the pack XML text verbatim as
 * pack.xml, then runs each configured step bean through a dispatch table keyed by step name. Each
 * handler writes one or more zip files and adds their names to a shared list, which is returned to
 * the caller. Progress goes through a listener that must be set before processFile runs: head
 * positions count files, and sub positions count the entries a processor reports through the
 * nested wrapper. Some steps change the user's preferred profile or selected region version
 * through services. cancel() sets a flag that is checked between steps and forwards the cancel to
 * the processor that is running.
 */
package pl.dormezo.mpp.superpack.export;

import com.google.common.collect.ImmutableMap;

import pl.dormezo.mpp.utils.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.exports.ContextExcelExporter;
import pl.dormezo.mpp.exports.processor.CodeProcessor;
import pl.dormezo.mpp.exports.processor.DomainToXMLFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelFunctionToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelRegionToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelRolesToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelTagToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelUsersToFileProcessor;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.PackSteps;
import pl.dormezo.mpp.superpack.VersionToVersionDto;
import pl.dormezo.mpp.superpack.imports.steps.PackUtils;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.FilesProvider;

  public class SuperpackProcessor implements FilesProvider
  {

    private static final Logger log = LoggerFactory.getLogger(SuperpackProcessor.class);
    private static final String PACK_XML_FILENAME = "pack.xml";
    private static final String COMMA_CHAR = ",";
    /**
     * Message key for the label of every head position; the file name is passed as its argument.
     */
    private static final String SUPERPACK_EXP_MAIN_STEP = "superpack.exp.main.step";
    /**
     * Each instance builds its own table because the method references bind to this instance.
     * Guava's builder throws on duplicate keys at build(), so two PackSteps sharing a name would
     * make construction fail. processStepAction silently skips any step whose name is not a key
     * here.
     */
    private final Map<String, Consumer<StepActionValueHolder>> stepActionMap = new ImmutableMap.Builder<String, Consumer<StepActionValueHolder>>()
        .put(PackSteps.LOAD_DOMAIN.getName(), this::processDomain)
        .put(PackSteps.LOAD_FUNCTIONS.getName(), this::processFunctions)
        .put(PackSteps.DELETE_FUNCTIONS.getName(), this::processFunctionsDelete)
        .put(PackSteps.LOAD_PARAMS.getName(), this::processParams)
        .put(PackSteps.DELETE_PARAMS.getName(), this::processParamsDelete)
        .put(PackSteps.LOAD_SANDBOX.getName(), this::processSandbox)
        .put(PackSteps.MULTILOAD_PARAMS.getName(), this::processMultiParams)
        .put(PackSteps.MULTILOAD_FUNCTIONS.getName(), this::processMultiFunctions)
        .put(PackSteps.MULTILOAD_DOMAIN.getName(), this::processMultiDomain)
        .put(PackSteps.LOAD_ROLES.getName(), this::processRolesAndRights)
        .put(PackSteps.LOAD_REGIONS.getName(), this::processRegions)
        .put(PackSteps.LOAD_USERS.getName(), this::processUsers)
        .put(PackSteps.LOAD_TAGS.getName(), this::processTags)
        .put(PackSteps.SET_PROFILE.getName(), this::setProfile)
        .put(PackSteps.SET_VERSION.getName(), this::setVersion)
        .build();

    /**
     * Written as-is into pack.xml; it is never parsed by this class.
     */
    private final String packXml;
    /**
     * Steps in the order they run; null when the short constructor is used, in which case no head
     * positions are counted for steps.
     */
    private final List<BasicPackStepBean> exportActions;
    /**
     * Null with the short constructor; every handler that needs it calls requireNonNull, so it
     * fails fast with a NullPointerException instead of failing deep inside a service.
     */
    private final ExportServiceProvider serviceProvider;
    private final String currentProfileCode;
    /**
     * Used at the very start of processFile, so setProcessProgressListener must be called first or
     * a NullPointerException follows.
     */
    private ProcessProgressListener progressListener;
    /**
     * Joined to file names by plain string concatenation, so it must end with a separator:
     * "/tmp/exp/" + "pack.xml" works, while "/tmp/exp" would give "/tmp/exppack.xml".
     */
    private String tempPath;
    /**
     * Reset to zero at the start of each zip in processFile and pre-incremented by the wrapper, so
     * a zip's first entry is reported as 1.
     */
    private int subProgressCurrent;
    /**
     * Never reset: it counts head positions across the whole export, starting at 1 for pack.xml.
     */
    private int headProgressCurrent;
    /**
     * Volatile so that a cancel() made on another thread is seen by the step loop without further
     * locking.
     */
    private volatile boolean cancelled;
    /**
     * The processor most recently started by processFile; cancel() forwards to it so that a long
     * report can stop partway.
     */
    private volatile ReportToFileProcessor currentProcessor;

    /**
     * Full export: pack.xml plus one output per recognised step, using the services from the
     * provider.
     */
    public SuperpackProcessor(String packXml, List<BasicPackStepBean> exportActions, ExportServiceProvider serviceProvider,
        String currentProfileCode)
    {
      this.packXml = packXml;
      this.exportActions = exportActions;
      this.serviceProvider = serviceProvider;
      this.currentProfileCode = currentProfileCode;
    }

    /**
     * Export of pack.xml only; with no steps and no provider, processFile writes that one file.
     */
    public SuperpackProcessor(String packXml, String currentProfileCode)
    {
      this.packXml = packXml;
      this.exportActions = null;
      this.serviceProvider = null;
      this.currentProfileCode = currentProfileCode;
    }


    @Override
    public List<String> processFile(String dirPath)
    {
      // Must be set before processPackXML, which builds its path from it.
      tempPath = dirPath;
      // One head position for pack.xml plus one per zip the steps write: a multi-load step counts
      // once per selected version, and delete, set and unknown steps count nothing.
      progressListener.setHeadTotal(1 + (Objects.isNull(exportActions) ? 0 : countHeadPositions()));
      // Holds names relative to dirPath, not full paths; every handler appends to this same list
      // through its holder.
      List<String> createdFiles = new ArrayList<>();
      processPackXML(createdFiles);
      if (Objects.nonNull(this.serviceProvider))
      {
        processExportActions(createdFiles, this.exportActions);
      }
      return createdFiles;
    }

    /**
     * Has to match which handlers call processHeadPosition, or the head total and the reported
     * positions drift apart. Example: LOAD_PARAMS, MULTILOAD_DOMAIN with three selected versions,
     * and DELETE_PARAMS give 1 + 3 + 0 = 4, and processFile adds 1 for pack.xml, so the total is
     * 5.
     */
    private int countHeadPositions()
    {
      int total = 0;
      for (BasicPackStepBean stepBean : exportActions)
      {
        String name = stepBean.getName();
        if (PackSteps.MULTILOAD_PARAMS.getName().equals(name) || PackSteps.MULTILOAD_FUNCTIONS.getName().equals(name)
            || PackSteps.MULTILOAD_DOMAIN.getName().equals(name))
        {
          total += stepBean.getSelectedVersions().size();
        }
        else if (stepActionMap.containsKey(name) && !PackSteps.DELETE_FUNCTIONS.getName().equals(name)
            && !PackSteps.DELETE_PARAMS.getName().equals(name) && !PackSteps.SET_PROFILE.getName().equals(name)
            && !PackSteps.SET_VERSION.getName().equals(name))
        {
          total++;
        }
      }
      return total;
    }

    /**
     * The output stream is opened before progress is reported, so a path that cannot be opened
     * reports no position. The name is added to the list only after the write succeeds.
     */
    private void processPackXML(List<String> createdFiles)
    {
      final String filename = PACK_XML_FILENAME;
      final String fileFullPath = tempPath + filename;
      try (FileOutputStream out = new FileOutputStream(new File(fileFullPath)))
      {
        processHeadPosition(filename);
        // Encoded with the JVM's default charset, so the bytes of pack.xml depend on the platform
        // that runs the export.
        IOUtils.write(packXml, out, Charset.defaultCharset());
        createdFiles.add(filename);
      }
      catch (IOException e)
      {
        // A write failure is logged and stops the export, since a pack without pack.xml is
        // unusable.
        log.error("", e);
        throw new UncheckedIOException(e);
      }
    }

    /**
     * Pre-increment makes the first reported position 1, matching a total that starts counting at
     * 1.
     */
    private void processHeadPosition(String filename)
    {
      progressListener.processHeadPosition(++headProgressCurrent, Messages.message(SUPERPACK_EXP_MAIN_STEP, filename));
    }

    /**
     * Steps run in list order. The cancel flag is checked only after a step returns, so the
     * running step finishes or is stopped by its own processor, and no later step starts.
     */
    private void processExportActions(List<String> createdFiles, List<BasicPackStepBean> exportActions)
    {
      if (exportActions == null)
      {
        return;
      }
      for (BasicPackStepBean packStepBean : exportActions)
      {
        this.processStepAction(packStepBean, createdFiles);
        if (this.cancelled)
        {
          break;
        }
      }
    }


    /**
     * Unknown step names are ignored without logging. Each known step gets a fresh holder that
     * wraps its bean and the shared list of created files.
     */
    private void processStepAction(BasicPackStepBean stepBean, List<String> createdFiles)
    {
      Consumer<StepActionValueHolder> basicPackStepBeanListBiConsumer = stepActionMap.get(stepBean.getName());
      if (basicPackStepBeanListBiConsumer != null)
      {
        StepActionValueHolder stepActionValueHolder = new StepActionValueHolder(stepBean, createdFiles);
        basicPackStepBeanListBiConsumer.accept(stepActionValueHolder);
      }
    }



    // --------------------------------------------------------------------------------------------
    /* LOAD_TAGS */
    // --------------------------------------------------------------------------------------------

    private void processTags(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      // The step object is cast to the MppPack type that matches this step name; a bean whose step
      // has another type throws ClassCastException.
      String zipFileName = ((MppPack.LoadTags) stepActionValueHolder.getStep()).getFile();
      // Exports every active tag in one zip; the step has no filter.
      ExcelTagToFileProcessor processor = new ExcelTagToFileProcessor(this.serviceProvider.getTagService().getAllActiveTags());
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, processor);
    }


    // --------------------------------------------------------------------------------------------
    /* LOAD_USERS */
    // --------------------------------------------------------------------------------------------
    private void processUsers(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadUsers) stepActionValueHolder.getStep()).getFile();
      ExcelUsersToFileProcessor processor = new ExcelUsersToFileProcessor(this.serviceProvider.getUserManagementService());
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, processor);
    }

    // --------------------------------------------------------------------------------------------
    /* LOAD_ROLES */
    // --------------------------------------------------------------------------------------------
    private void processRolesAndRights(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadRolesAndRights) stepActionValueHolder.getStep()).getFile();
      ExcelRolesToFileProcessor processor =
          new ExcelRolesToFileProcessor(this.serviceProvider.getSystemRoleService(), this.serviceProvider.getRightService());
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, processor);
    }

    // --------------------------------------------------------------------------------------------
    /* LOAD_REGIONS */
    // --------------------------------------------------------------------------------------------
    private void processRegions(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadRegions) stepActionValueHolder.getStep()).getFile();
      // The export filter component of this step holds the profile code as a String.
      String profile = getProfile(stepActionValueHolder.getStepBean());
      // Not reset afterwards, so later steps run with this profile as the user's preferred one.
      this.serviceProvider.getUserUtils().updateCurrentUserPreferredProfile(profile);
      ExcelRegionToFileProcessor processor = new ExcelRegionToFileProcessor(profile, this.serviceProvider.getRegionService());
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, processor);
    }

    // --------------------------------------------------------------------------------------------
    /* MULTILOAD_DOMAIN */
    // --------------------------------------------------------------------------------------------
    private void processMultiDomain(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      // Zip names pair with the selected versions by position. With files "a.zip,b.zip" and two
      // versions, the first version goes to a.zip and the second to b.zip. split does not trim, so
      // "a.zip, b.zip" gives " b.zip". Fewer names than versions throws
      // ArrayIndexOutOfBoundsException.
      String[] zipFileNames = ((MppPack.MultiLoadDomain) stepActionValueHolder.getStep()).getFiles().split(COMMA_CHAR);
      int index = 0;
      // Captured before the loop selects other versions, so the user's selection can be put back
      // in the finally block.
      Optional<RegionVersionDto> currentVersion = PackUtils.getCurrentVersion(this.serviceProvider.getRegionService(),
          stepActionValueHolder.getStepBeanRegionCode(), this.getCurrentProfileCode()
      );
      String profile = getProfile(stepActionValueHolder.getStepBean());
      this.serviceProvider.getUserUtils().updateCurrentUserPreferredProfile(profile);
      try
      {
        for (VersionToVersionDto version : stepActionValueHolder.getSelectedVersionsFromStepBean())
        {
          DomainToXMLFileProcessor domainProcessor = getDomainToXMLFileProcessor(stepActionValueHolder, profile, version);
          processFile(stepActionValueHolder.getCreatedFiles(), zipFileNames[index++], domainProcessor);
        }
      }
      finally
      {
        this.serviceProvider.getUserUtils().updateCurrentUserPreferredProfile(this.getCurrentProfileCode());
        currentVersion.ifPresent(regionVersion -> PackUtils.setVersion(this.serviceProvider.getRegionService(), regionVersion));
      }
    }

    /**
     * Has a side effect: it selects the step's from-version through PackUtils before returning, so
     * the processor exports the domain as of that version. The region must exist under the given
     * profile, or region.getId() throws.
     */
    private DomainToXMLFileProcessor getDomainToXMLFileProcessor(StepActionValueHolder stepActionValueHolder, String profile,
        VersionToVersionDto version)
    {
      Objects.requireNonNull(this.serviceProvider);
      RegionDto region = this.serviceProvider.getRegionService().getByCode(stepActionValueHolder.getStepBeanRegionCode(), profile);
      RegionVersionDto versionDto = this.serviceProvider.getRegionService().findVersionBy(region.getId(), version.getFromVersion());
      PackUtils.setVersion(this.serviceProvider.getRegionService(), versionDto);
      return new DomainToXMLFileProcessor(this.serviceProvider.getDomainExpImpService(), profile, null, null);
    }

    /**
     * The export filter component depends on the step type: a profile String for domain, region
     * and sandbox steps, and a filter object for function and parameter steps. A mismatched bean
     * throws ClassCastException. Protected so subclasses can supply the profile another way.
     */
    protected String getProfile(BasicPackStepBean stepBean)
    {
      return (String) stepBean.getExportFilterComponent();
    }

    // --------------------------------------------------------------------------------------------
    /* MULTILOAD_FUNCTIONS */
    // --------------------------------------------------------------------------------------------
    private void processMultiFunctions(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      // Same name-to-version pairing by position as in processMultiDomain. Unlike that step, this
      // one changes neither profile nor version selection.
      String[] zipFileNames = ((MppPack.MultiLoadFunctions) stepActionValueHolder.getStep()).getFiles().split(COMMA_CHAR);
      int index = 0;
      for (VersionToVersionDto version : stepActionValueHolder.getSelectedVersionsFromStepBean())
      {
        // Ids are resolved again for each version, because the set of functions can differ between
        // versions.
        List<Integer> functionsIds = getMultiFuncIds(stepActionValueHolder.getStepBean(), version.getFromVersion());
        ExcelFunctionToFileProcessor processor = new ExcelFunctionToFileProcessor(functionsIds, this.serviceProvider.getFunctionExporter());
        processFile(stepActionValueHolder.getCreatedFiles(), zipFileNames[index++], processor);
      }
    }

    private List<Integer> getMultiFuncIds(BasicPackStepBean stepBean, String versionFrom)
    {
      Objects.requireNonNull(this.serviceProvider);
      FunctionFilter functionFilter = getFunctionFilter(stepBean);
      // Uses the step bean's own profile and region codes rather than the construction-time
      // profile.
      return this.serviceProvider.getMpService().getMultiFunctionToExport(stepBean.getProfileCode(), stepBean.getRegionCode(), versionFrom,
          functionFilter
      );
    }

    protected FunctionFilter getFunctionFilter(BasicPackStepBean stepBean)
    {
      return (FunctionFilter) stepBean.getExportFilterComponent();
    }



    // --------------------------------------------------------------------------------------------
    /* MULTILOAD_PARAMS */
    // --------------------------------------------------------------------------------------------
    private void processMultiParams(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      // Zip names pair with the selected versions by position, as in processMultiDomain, with the
      // same rule that there must be at least as many names as versions.
      String[] zipFileNames = ((MppPack.MultiLoadParams) stepActionValueHolder.getStep()).getFiles().split(COMMA_CHAR);
      int index = 0;
      for (VersionToVersionDto version : stepActionValueHolder.getSelectedVersionsFromStepBean())
      {
        List<Integer> paramsIds = getMultiParamsIds(stepActionValueHolder.getStepBean(), version.getFromVersion());
        ExcelParameterToFileProcessor processor = new ExcelParameterToFileProcessor(paramsIds, this.serviceProvider.getMpService(),
            SuperpackExportSettings.exportAliasWithMaster()
        );
        processFile(stepActionValueHolder.getCreatedFiles(), zipFileNames[index++], processor);
      }
    }


    private List<Integer> getMultiParamsIds(BasicPackStepBean stepBean, String versionFrom)
    {
      Objects.requireNonNull(this.serviceProvider);
      ParamFilter paramFilter = getParamFilter(stepBean);
      // Uses the step bean's profile and region codes together with the given version, as the
      // function variant does.
      return this.serviceProvider.getMpService().getMultiParamToExport(stepBean.getProfileCode(), stepBean.getRegionCode(), versionFrom,
          paramFilter
      );
    }

    protected ParamFilter getParamFilter(BasicPackStepBean stepBean)
    {
      return (ParamFilter) stepBean.getExportFilterComponent();
    }

    // --------------------------------------------------------------------------------------------
    /* LOAD_SANDBOX */
    // --------------------------------------------------------------------------------------------
    private void processSandbox(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadSandbox) stepActionValueHolder.getStep()).getFile();
      String profile = getProfile(stepActionValueHolder.getStepBean());
      // The xlsx is written under this name in tempPath and then zipped. Only the zip name goes
      // into the created-files list.
      String sandbox = FileName.get("sandbox", profile, "xlsx");
      try (FileOutputStream fo = new FileOutputStream(this.tempPath + sandbox); ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
        processHeadPosition(zipFileName);
        // Exported into memory first, so the file is written only after the export has produced
        // all of its bytes.
        new ContextExcelExporter().export(baos, profile, this.serviceProvider.getContextTypesDefinitionService());
        baos.writeTo(fo);
        List<String> files = Collections.singletonList(sandbox);
        BasicExporter.createZipFile(tempPath, zipFileName, files);
        stepActionValueHolder.addToCreatedFiles(zipFileName);
      }
      catch (IOException e)
      {
        log.error("", e);
      }
    }

    // --------------------------------------------------------------------------------------------
    /* LOAD_PARAMS */
    // --------------------------------------------------------------------------------------------
    private void processParams(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadParams) stepActionValueHolder.getStep()).getFile();
      // Resolved with the construction-time profile code, so a SET_PROFILE step earlier in the
      // pack does not change which parameters are chosen.
      List<Integer> paramsIds = getParamsIds(stepActionValueHolder.getStepBean());
      ExcelParameterToFileProcessor processor = new ExcelParameterToFileProcessor(paramsIds, this.serviceProvider.getMpService(),
          SuperpackExportSettings.exportAliasWithMaster()
      );
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, processor);
    }


    private List<Integer> getParamsIds(BasicPackStepBean stepBean)
    {
      Objects.requireNonNull(this.serviceProvider);
      ParamFilter paramFilter = getParamFilter(stepBean);
      // Runs the filter under the construction-time profile and keeps only the ids, in the order
      // the stream returns them.
      return this.serviceProvider.getMpService().
          getParamsToExport(paramFilter, this.getCurrentProfileCode()).map(ParameterDto::getId).collect(Collectors.toList());
    }


    // --------------------------------------------------------------------------------------------
    /* DELETE_FUNCTIONS */
    // --------------------------------------------------------------------------------------------
    private void processFunctionsDelete(StepActionValueHolder stepActionValueHolder)
    {
      // Reports no head position, which matches countHeadPositions leaving delete steps out of the
      // total.
      String zipFileName = ((MppPack.DeleteFunctions) stepActionValueHolder.getStep()).getFile();
      List<String> codes = getFunctionCodes(stepActionValueHolder.getStepBean());
      // CodeProcessor writes its files into tempPath, and the names it returns are zipped straight
      // away.
      FilesProvider filesProvider = new CodeProcessor(codes, "function");
      BasicExporter.createZipFile(tempPath, zipFileName, filesProvider.processFile(tempPath));
      stepActionValueHolder.addToCreatedFiles(zipFileName);
    }

    // --------------------------------------------------------------------------------------------
    /* DELETE_PARAMS */
    // --------------------------------------------------------------------------------------------
    private void processParamsDelete(StepActionValueHolder stepActionValueHolder)
    {
      // Like the function delete, it reports no head position and adds only the zip name to the
      // list.
      String zipFileName = ((MppPack.DeleteParams) stepActionValueHolder.getStep()).getFile();
      List<String> codes = getParamsCodes(stepActionValueHolder.getStepBean());
      FilesProvider filesProvider = new CodeProcessor(codes, "params");
      BasicExporter.createZipFile(tempPath, zipFileName, filesProvider.processFile(tempPath));
      stepActionValueHolder.addToCreatedFiles(zipFileName);
    }

    private List<String> getParamsCodes(BasicPackStepBean stepBean)
    {
      Objects.requireNonNull(this.serviceProvider);
      ParamFilter paramFilter = getParamFilter(stepBean);
      // Same query as getParamsIds, but it keeps parameter codes instead of ids, because the
      // delete file lists codes.
      return this.serviceProvider.getMpService().
          getParamsToExport(paramFilter, this.getCurrentProfileCode()).map(ParameterDto::getCode).collect(Collectors.toList());
    }

    private List<String> getFunctionCodes(BasicPackStepBean stepBean)
    {
      Objects.requireNonNull(this.serviceProvider);
      FunctionFilter functionFilter = getFunctionFilter(stepBean);
      // Keeps function codes for the delete file, using the construction-time profile.
      return this.serviceProvider.getMpService().
          getFunctionsToExport(functionFilter, this.getCurrentProfileCode()).map(FunctionDto::getCode).collect(Collectors.toList());
    }

    // --------------------------------------------------------------------------------------------
    /* LOAD_FUNCTIONS */
    // --------------------------------------------------------------------------------------------
    private void processFunctions(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadFunctions) stepActionValueHolder.getStep()).getFile();
      List<Integer> functionsIds = getFunctionsIds(stepActionValueHolder.getStepBean());
      ExcelFunctionToFileProcessor processor = new ExcelFunctionToFileProcessor(functionsIds, this.serviceProvider.getFunctionExporter());
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, processor);
    }

    private List<Integer> getFunctionsIds(BasicPackStepBean stepBean)
    {
      Objects.requireNonNull(this.serviceProvider);
      FunctionFilter functionFilter = getFunctionFilter(stepBean);
      return this.serviceProvider.getMpService().
          getFunctionsToExport(functionFilter, this.getCurrentProfileCode()).map(FunctionDto::getId).collect(Collectors.toList());
    }

    // --------------------------------------------------------------------------------------------
    /* LOAD_DOMAIN */
    // --------------------------------------------------------------------------------------------
    private void processDomain(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      String zipFileName = ((MppPack.LoadDomain) stepActionValueHolder.getStep()).getFile();
      String profile = this.getProfile(stepActionValueHolder.getStepBean());
      // Builds the processor with the step's profile, but unlike the multi-load variant it changes
      // neither the preferred profile nor the selected version first.
      DomainToXMLFileProcessor domainProcessor = new DomainToXMLFileProcessor(this.serviceProvider.getDomainExpImpService(), profile, null, null);
      processFile(stepActionValueHolder.getCreatedFiles(), zipFileName, domainProcessor);
    }

    /**
     * The shared path for report-based steps. It is a separate overload from the public
     * processFile(String), which runs the whole export.
     */
    private void processFile(List<String> createdFiles, String zipFileName, ReportToFileProcessor processor)
    {
      // Set before any work, so a cancel() that arrives while the report is being built reaches
      // this processor.
      currentProcessor = processor;
      try
      {
        processHeadPosition(zipFileName);
        // The sub total comes from the processor and the counter restarts at zero, so the wrapper
        // reports positions 1 up to that total for this zip.
        progressListener.setSubheadingTotal(processor.howManyPositions());
        this.subProgressCurrent = 0;
        List<String> files = processor.createReportAsFile(tempPath, new ByFileNameWrapper(), this.getCurrentProfileCode());
        BasicExporter.createZipFile(tempPath, zipFileName, files);
        createdFiles.add(zipFileName);
      }
      catch (IOException e)
      {
        log.error("", e);
      }
      catch (InterruptedException e)
      {
        log.error("", e);
        // Restores the interrupt flag so that code further up the stack can see it. The step loop
        // itself checks only the cancel flag and keeps going.
        Thread.currentThread().interrupt();
      }
    }

    private void setProfile(StepActionValueHolder stepActionValueHolder)
    {
      MppPack.SetProfile profileStep = (MppPack.SetProfile) stepActionValueHolder.getStep();
      // Upper-cased before lookup, so "dev" in the pack is checked and applied as "DEV".
      String profileCode = profileStep.getProfile().toUpperCase();
      if (profileExists(profileCode))
      {
        this.setProfile(profileCode);
      }
      else
      {
        // A missing profile is only logged; the step changes nothing and later steps still run.
        log.error("profile:{} does not exists!", profileCode);
      }
    }

    /**
     * Protected hook that changes the preferred profile of the current user. It does not change
     * currentProfileCode.
     */
    protected void setProfile(String profileCode)
    {
      Objects.requireNonNull(this.serviceProvider);
      UserUtils userUtils = this.serviceProvider.getUserUtils();
      userUtils.updateCurrentUserPreferredProfile(profileCode);
    }

    /**
     * Fixed at construction. Parameter and function lookups and the SET_VERSION region lookup use
     * this value whatever SET_PROFILE steps did.
     */
    protected String getCurrentProfileCode()
    {
      return currentProfileCode;
    }

    private boolean profileExists(String profileCode)
    {
      Objects.requireNonNull(this.serviceProvider);
      DomainProfileService profileService = this.serviceProvider.getDomainProfileService();
      // Treats any non-null result from findByCode as an existing profile.
      return Objects.nonNull(profileService.findByCode(profileCode));
    }

    private void setVersion(StepActionValueHolder stepActionValueHolder)
    {
      Objects.requireNonNull(this.serviceProvider);
      MppPack.SetVersion versionStep = (MppPack.SetVersion) stepActionValueHolder.getStep();
      RegionService regionService = this.serviceProvider.getRegionService();
      // The region is looked up under the construction-time profile, not under a profile set by an
      // earlier step.
      RegionDto currentRegion = regionService.getByCode(versionStep.getRegion(), this.getCurrentProfileCode());
      if (Objects.isNull(currentRegion))
      {
        log.error("region:{} does not exists!", versionStep.getRegion());
      }
      else
      {
        setVersion(versionStep, currentRegion);
      }
    }

    private void setVersion(MppPack.SetVersion versionStep, RegionDto currentRegion)
    {
      Objects.requireNonNull(this.serviceProvider);
      RegionService regionService = this.serviceProvider.getRegionService();
      RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), versionStep.getVersion());
      if (Objects.isNull(version))
      {
        log.error("version:{} in region:{} does not exists!", versionStep.getVersion(), versionStep.getRegion());
      }
      else
      {
        // Selects the version and then reloads the view cache of the logged-in user, so the new
        // selection shows in that user's view.
        regionService.selectVersion(version);
        regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
      }
    }


    @Override
    public void cancel()
    {
      // The flag is set first; the step loop sees it after the running step returns.
      this.cancelled = true;
      if (currentProcessor != null)
      {
        currentProcessor.setCancelled();
      }
    }

    @Override
    public void setProcessProgressListener(ProcessProgressListener listener)
    {
      progressListener = listener;
    }

    /**
     * Pairs one step bean with the list shared by every step, so that handlers can take only this
     * holder and still append to the list that processFile returns.
     */
    private final static class StepActionValueHolder
    {
      private final BasicPackStepBean stepBean;
      private final List<String> createdFiles;

      /**
       * Returned untyped; each handler casts it to the MppPack type for its own step name.
       */
      Object getStep()
      {
        return this.stepBean.getStep();
      }

      void addToCreatedFiles(String fileName)
      {
        createdFiles.add(fileName);
      }

      List<VersionToVersionDto> getSelectedVersionsFromStepBean()
      {
        return this.stepBean.getSelectedVersions();
      }


      String getStepBeanRegionCode()
      {
        return this.stepBean.getRegionCode();
      }

      public StepActionValueHolder(BasicPackStepBean stepBean, List<String> createdFiles)
      {
        this.stepBean = stepBean;
        this.createdFiles = createdFiles;
      }

      public BasicPackStepBean getStepBean()
      {
        return this.stepBean;
      }

      public List<String> getCreatedFiles()
      {
        return this.createdFiles;
      }

      /**
       * Two holders are equal when both fields are equal or both are null. The list is compared by
       * content, not by identity.
       */
      public boolean equals(Object o)
      {
        if (o == this)
        {
          return true;
        }
        else if (!(o instanceof StepActionValueHolder))
        {
          return false;
        }
        else
        {
          StepActionValueHolder other = (StepActionValueHolder)o;
          Object thisStepBean = this.getStepBean();
          Object otherStepBean = other.getStepBean();
          if (thisStepBean == null)
          {
            if (otherStepBean != null)
            {
              return false;
            }
          }
          else if (!thisStepBean.equals(otherStepBean))
          {
            return false;
          }

          Object thisCreatedFiles = this.getCreatedFiles();
          Object otherCreatedFiles = other.getCreatedFiles();
          if (thisCreatedFiles == null)
          {
            if (otherCreatedFiles != null)
            {
              return false;
            }
          }
          else if (!thisCreatedFiles.equals(otherCreatedFiles))
          {
            return false;
          }

          return true;
        }
      }

      /**
       * Folds both fields with multiplier 59 and uses 43 for a null field. With both fields null:
       * (1*59+43)*59+43 = 102*59+43 = 6061.
       */
      public int hashCode()
      {
        int PRIME = 59;
        int result = 1;
        Object thisStepBean = this.getStepBean();
        result = result * 59 + (thisStepBean == null ? 43 : thisStepBean.hashCode());
        Object thisCreatedFiles = this.getCreatedFiles();
        result = result * 59 + (thisCreatedFiles == null ? 43 : thisCreatedFiles.hashCode());
        return result;
      }

      public String toString()
      {
        return "SuperpackProcessor.StepActionValueHolder(stepBean=" + this.getStepBean() + ", createdFiles=" + this.getCreatedFiles() + ")";
      }
    }

    /**
     * Non-static so that it can reach the outer listener and subProgressCurrent. Processors report
     * each written entry through it.
     */
    private final class ByFileNameWrapper implements ProgressListener
    {
      ByFileNameWrapper()
      {
      }

      /**
       * Ignores both the name and the total; the sub total is already set in processFile from
       * howManyPositions.
       */
      public void nextFile(String filename, int totalFiles)
      {
      }

      public void nextFile(String filename)
      {
        // Each call advances the sub position of the current zip by one and labels it with the
        // entry name.
        progressListener.processSubheading(++subProgressCurrent, filename);
      }
    }

  }
