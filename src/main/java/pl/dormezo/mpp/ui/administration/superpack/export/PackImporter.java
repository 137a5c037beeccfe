/*
 * Loads an uploaded pack in a progress dialog and replaces the contents of a step grid with the
 * steps read from it. The window hands out a MassImporter from initMassImporter, and all the work
 * happens in its processUploadedFile hook. That hook makes sure the upload is available as
 * pack.xml in its directory and opens it as a SuperpackFile. It then unmarshals the optional
 * properties XML and the process XML with JAXB and turns each entry into a GuiPackStepBean. Each
 * bean gets a filter component built from the services held by the window, and the window closes
 * itself once the grid is refreshed.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import com.vaadin.data.provider.ListDataProvider;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.FilterFactory;
import pl.dormezo.mpp.ui.administration.superpack.GuiPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class PackImporter extends AbstractFileImporterProgressWindow {

    private static final Logger log = LoggerFactory.getLogger(PackImporter.class);

    private static final long serialVersionUID = 6845447016291051964L;
    /**
     * The profile list, current profile code, region service and filter data provider are kept
     * only to be passed to FilterFactory for every loaded step.
     */
    private List<String> allProfiles;
    private String currentProfileCode;
    private ListDataProvider<GuiPackStepBean> gridDataProvider;
    /**
     * Transient, so these services are skipped by Java serialization and are null in a
     * deserialized window.
     */
    private transient RegionService regionService;
    private transient FilterDataProvider dataProvider;


    public PackImporter(ListDataProvider<GuiPackStepBean> gridDataProvider,
                        FilterDataProvider dataProvider,
                        List<String> allProfiles,
                        RegionService regionService,
                        String currentProfileCode) {
        super(Messages.message("superpack.exp.load.title"));
        this.gridDataProvider = gridDataProvider;
        this.dataProvider = dataProvider;
        this.allProfiles = allProfiles;
        this.regionService = regionService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    protected MassImporter initMassImporter() {
        return new PackImporterGui();
    }

    /**
     * Importer without progress reporting or a results view; the listener setters ignore their
     * arguments and the load happens entirely in processUploadedFile.
     */
    private final class PackImporterGui implements MassImporter {

        @Override
        public boolean showFinishResults() {
            return false;
        }

        @Override
        public void setProgressListener(ProgressListener progressListener) {

        }

        @Override
        public void setDetailProgressListener(IntegerProgressListener progressListener) {

        }

        @Override
        public void processUploadedFile() throws IOException {
            // The upload is copied beside itself under the name pack.xml unless it already has
            // that name, so SuperpackFile is always opened on a file named pack.xml in the upload
            // directory.
            File file = new File(WorkDirUtils.getDirnameFromFullPath(uploadedFilename) + "pack.xml");
            if(!StringUtils.equals(WorkDirUtils.getFilenameFromFullPath(uploadedFilename),"pack.xml")) {
                FileUtils.copyFile(new File(uploadedFilename), file);
            }

            SuperpackFile superpackFile = new SuperpackFile(file.getAbsolutePath());

            // Property steps, when the pack defines them, are added first, so they precede the
            // process steps in the grid.
            List<GuiPackStepBean> steps = new ArrayList<>();
            if(superpackFile.isPropertiesToDefine()){
                String xml = FileUtils.readFileToString(new File(superpackFile.getPropertiesFile()), StandardCharsets.UTF_8);
                Properties properties = JAXB.unmarshal(new StringReader(xml), Properties.class);
                for(Properties.Property property : properties.getProperty()) {
                    // Each property becomes a step whose bean is instantiated from the
                    // Properties.Property class itself.
                    addStep(steps, Properties.Property.class.getName(), property);
                }
            }

            String xml = FileUtils.readFileToString(new File(superpackFile.getProcessFile()), StandardCharsets.UTF_8);

            MppPack mppPack = JAXB.unmarshal(new StringReader(xml), MppPack.class);
            addSteps(steps, mppPack);

            // The grid's backing collection is replaced in place and refreshAll redraws it. If
            // reading or unmarshalling throws above, this point is never reached: the grid keeps
            // its old rows and the window stays open.
            gridDataProvider.getItems().clear();
            gridDataProvider.getItems().addAll(steps);
            gridDataProvider.refreshAll();
            close();
        }

        /**
         * Each entry of the pack's mixed step list is compared with every nested public class of
         * MppPack. Only the class equal to the entry's runtime type passes the check in addStep,
         * so an entry yields at most one bean, and entries of any other class are skipped without
         * a message.
         */
        void addSteps(List<GuiPackStepBean> steps, MppPack mppPack) {
            List<Class> stepsClass = new ArrayList<>(Arrays.asList(MppPack.class.getClasses()));
            for(Serializable step : mppPack.getCheckNoActiveSessionOrCreateProfileOrSetProfile()) {
                for(Class stepType : stepsClass) {
                    addStep(steps, step, stepType);
                }
            }
        }

        void addStep(List<GuiPackStepBean> steps, Serializable step, Class stepType) {
            if(stepType.equals(step.getClass())) {
                try {
                    // The nested class name serves both as the type to cast the entry to and as
                    // the class to instantiate for the step bean.
                    addStep(steps, stepType.getName(), Class.forName(stepType.getName()).cast(step));
                } catch (ClassNotFoundException e) {
                    log.error("", e);
                }
            }
        }

        /**
         * Builds one bean from a new instance of the named class, made with its no-argument
         * constructor and filled from stepData by initStep, then gives it an export filter
         * component through FilterFactory. A reflection failure is only logged and the step is
         * dropped, so the grid can end up with fewer steps than the pack lists.
         */
        private void addStep(List<GuiPackStepBean> steps, String className, Object stepData) {
            try {
                Class<?> stepClass = Class.forName(className);
                GuiPackStepBean stepBean;
                stepBean = new GuiPackStepBean(stepClass.newInstance());
                stepBean.initStep(stepData);
                FilterFactory.createFilterComponent(stepBean,
                        dataProvider,
                        allProfiles,
                        regionService,
                        currentProfileCode);
                steps.add(stepBean);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                log.error("", e);
            }

        }

        @Override
        public boolean isDetailProgressActive() {
            return false;
        }

        @Override
        public String getObjectHeader() {
            return null;
        }

        @Override
        public void handleResult() {

        }

        @Override
        public ImportStatus getImportStatus() {
            // A new ImportStatus is returned on every call; nothing from the load is recorded in
            // it.
            return new ImportStatus();
        }
    }
}
