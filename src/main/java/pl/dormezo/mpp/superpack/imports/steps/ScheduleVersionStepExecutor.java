/*
 * Runs the step that schedules a region version to become valid from a given moment. It parses the
 * node, requires write rights on the current profile, then calls controlProfile. Next it resolves
 * the region and then the version, and checks that the requested start lies after every existing
 * schedule before saving. A missing region, missing version or too-early start is reported under
 * the node's business-error policy. Only a successful save marks the step finished.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.model.region.RegionIdentifier;

import javax.xml.bind.JAXBException;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class ScheduleVersionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.ScheduleVersion> {
    private static final Logger log = LoggerFactory.getLogger(ScheduleVersionStepExecutor.class);

    public static final String STEP_NAME = "scheduleVersion";

    public ScheduleVersionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.ScheduleVersion.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            if (!accessService.isWriteRight(getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }

            controlProfile(STEP_NAME);

            RegionService regionService = serviceProvider.getRegionService();
            // The region is looked up by its code within the current profile; a null result is
            // handled as a business error, not an exception.
            RegionDto currentRegion = regionService.getByCode(nodeObject.getRegion(), getCurrentProfileCode());

            if (currentRegion == null) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.scheduleVersion.noRegion", nodeObject.getRegion()));
            } else {
                // The region, version and date checks run in this order, and each one is reached
                // only if the previous one passed.
                checkAndSetVersion(regionService, currentRegion);
            }
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

    private void checkAndSetVersion(RegionService regionService, RegionDto currentRegion) {
        // The version is looked up by name inside the resolved region; an unknown name stops the
        // step as a business error.
        RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), nodeObject.getVersion());
        if (version == null) {
            breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.scheduleVersion.noVersion", nodeObject.getVersion()));
        } else {
            checkIfNotActiveAndSet(regionService, currentRegion.getProfileCode(), version);
        }
    }

    private void checkIfNotActiveAndSet(RegionService regionService, String profile, RegionVersionDto version) {
        // The identifier uses the profile code stored on the region and the region code stored on
        // the version.
        Date validDate = getValidDate(regionService, new RegionIdentifier(profile, version.getRegionCode()));
        Date objectDate = formatDate(nodeObject.getFromDate());
        // If the latest existing schedule starts at T, validDate is T plus one second, so a
        // fromDate equal to T is rejected while T plus one second is accepted; with no existing
        // schedule, any fromDate passes.
        if ((validDate != null) && objectDate.before(validDate)) {
            String msg;
            // This pattern is used only to render both dates in the error message.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            msg = Messages.message("superpack.scheduleVersion.incorrectDate", formater.format(objectDate), formater.format(validDate));
            breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, msg);
        } else {
            // The new schedule links the version by id and starts at the requested date.
            RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
            schedule.setRegionVersionId(version.getId());
            schedule.setValidFrom(objectDate);
            regionService.saveSchedule(schedule);

            markFinished(STEP_NAME);
        }
    }


    // earliest allowed date for a new schedule: one second after the latest existing one
    private Date getValidDate(RegionService regionService, RegionIdentifier regionIdentifier) {
        // A null maximum is kept as null, which checkIfNotActiveAndSet treats as having no lower
        // bound.
        Date validDate = regionService.findMaxValidFrom(regionIdentifier);
        if (validDate != null) {
            validDate = DateUtils.addSeconds(validDate, 1);
        }
        return validDate;
    }

    private Date formatDate(XMLGregorianCalendar date) {
        // Converts the XML calendar into a java.util.Date instant rather than producing text.
        return date.toGregorianCalendar().getTime();
    }

}
