/*
 * Flattens a work-session element persistence object into the WorkSessionElement API object. The
 * element's code and type become elementCode and elementType. The owning work session's id, the
 * region version's id and its region code are read through null-safe helpers, so missing
 * associations give nulls instead of exceptions. Null input returns null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

public class WorkSessionElementMapperImpl implements WorkSessionElementMapper {

    @Override
    public WorkSessionElement toDto(WorkSessionElementJPA model) {
        if ( model == null ) {
            return null;
        }

        WorkSessionElement workSessionElement = new WorkSessionElement();

        workSessionElement.setElementCode( model.getCode() );
        workSessionElement.setElementType( model.getType() );
        // The session id is only set when present, so an element without a work session, or with a
        // session whose id is null, leaves the DTO's sessionId as the constructor left it.
        Integer id = modelWorkSessionId( model );
        if ( id != null ) {
            workSessionElement.setSessionId( id );
        }
        // Unlike the session id, region-version id and region code are passed on even when null.
        workSessionElement.setRegionVersionId( modelRegionVersionId( model ) );
        workSessionElement.setRegion( modelRegionVersionRegionCode( model ) );
        // The element's own id follows the same rule as the session id and is skipped when null.
        if ( model.getId() != null ) {
            workSessionElement.setId( model.getId() );
        }
        workSessionElement.setCreateDate( model.getCreateDate() );
        workSessionElement.setOperationDate( model.getOperationDate() );
        workSessionElement.setOperation( model.getOperation() );
        workSessionElement.setElementId( model.getElementId() );
        workSessionElement.setBaseElementId( model.getBaseElementId() );
        workSessionElement.setGroupId( model.getGroupId() );

        return workSessionElement;
    }

    /**
     * Walks element, then workSession, then id, and returns null at the first missing link.
     */
    private Integer modelWorkSessionId(WorkSessionElementJPA workSessionElementJPA) {
        if ( workSessionElementJPA == null ) {
            return null;
        }
        WorkSessionJPA workSession = workSessionElementJPA.getWorkSession();
        if ( workSession == null ) {
            return null;
        }
        Integer id = workSession.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    private Integer modelRegionVersionId(WorkSessionElementJPA workSessionElementJPA) {
        if ( workSessionElementJPA == null ) {
            return null;
        }
        RegionVersion regionVersion = workSessionElementJPA.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        Integer id = regionVersion.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    /**
     * Reads the region code from the element's region version, not from any separate region
     * object, and returns null if either is missing.
     */
    private String modelRegionVersionRegionCode(WorkSessionElementJPA workSessionElementJPA) {
        if ( workSessionElementJPA == null ) {
            return null;
        }
        RegionVersion regionVersion = workSessionElementJPA.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        String regionCode = regionVersion.getRegionCode();
        if ( regionCode == null ) {
            return null;
        }
        return regionCode;
    }
}
