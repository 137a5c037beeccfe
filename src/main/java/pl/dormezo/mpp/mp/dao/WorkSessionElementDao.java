/*
 * A Spring Data repository of JPQL queries over work-session element rows. Each row ties an
 * element id, code, type and operation to a work session and, optionally, to a region version.
 * Most reads filter on the session's status and project rows into history DTOs, with the region
 * label built as region code, a slash, then version number. The @Modifying methods are bulk JPQL
 * updates, so entities already loaded in the persistence context do not see their changes.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;

public interface WorkSessionElementDao extends CrudRepository<WorkSessionElementJPA, Integer> {

	/**
	 * The left joins keep elements with no region version, and the case expression gives them a
	 * null label; with region code R1 and version 3 the label is R1/3. Pageable decides page and
	 * order, and countHistoryOfElement applies the same filter to give the total.
	 */
	@Query("select new pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto(we.id, w.userName, w.status, we.operationDate, we.operation, we.elementId, " +
			"case when rv is not null and r is not null then  concat(r.code,'/',rv.number) else null end " +
			" , w.endDate " +
			") from WorkSessionElement we join we.workSession w left join we.regionVersion rv left join rv.region r where we.code=:code and we.type=:type and w.status<>:statusSkipped")
	List<WorkSessionElementHistoryDto> findHistoryOfElement(@Param("code") String code,
															@Param("type") MpElementType type, @Param("statusSkipped") WorkSessionStatus statusSkipped, Pageable pageable);

	/**
	 * Reaches the session through an implicit inner join, matching the join used by the paged
	 * history query.
	 */
	@Query("select count(*) from WorkSessionElement we where we.code=:code and we.type=:type and we.workSession.status<>:statusSkipped")
	long countHistoryOfElement(@Param("code") String code,
			@Param("type") MpElementType type, @Param("statusSkipped") WorkSessionStatus statusSkipped);


	/**
	 * Changes the matching rows in every session, not in one session only.
	 */
	@Modifying
	@Query("update WorkSessionElement set regionVersion=:version where elementId=:id and type=:type")
	void updateRegion(@Param("id") Integer id, @Param("type")MpElementType type, @Param("version") RegionVersion version);

	/**
	 * Zero means this session has no row for the element and operation still lacking a region
	 * version.
	 */
	@Query("select count(*) from WorkSessionElement where type=:type and elementId=:elementId and workSession.id=:id  and operation=:operation and regionVersion is null")
	long countBy(@Param("type")MpElementType type, @Param("elementId") Integer elementId, @Param("id") int workSessionId, @Param("operation")MpOperation operation);

	/**
	 * Single-result overload with no status filter: the subquery yields a null label when
	 * regionVersion is null, and more than one matching row makes Spring Data throw.
	 */
	@Query("SELECT new pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto(element.id, element.elementId, element.code, element.operationDate, element.operation, worksession.userName, element.type, " +
			"(SELECT concat(r.code,'/',rv.number) FROM RegionVersion rv JOIN rv.region r WHERE element.regionVersion IS NOT NULL AND rv = element.regionVersion)" +
			" ) FROM WorkSessionElement element JOIN element.workSession worksession WHERE element.elementId = :id AND element.type=:type AND worksession.id = :sid")
	WorkSessionChangedElementDto findHistoryOfElement(@Param("id") int elementId, @Param("type") MpElementType domain, @Param("sid") int sessionId);

	/**
	 * A theta join matches elements to domain elements by id; distinct returns each profile code
	 * once.
	 */
	@Query("select distinct de.profile.code from WorkSessionElement wse, DomainElement de where wse.workSession.id=:sid and wse.type=:type and de.id=wse.elementId")
	List <String> findProfiles(@Param("sid") int workSessionId, @Param("type") MpElementType type);

	/**
	 * A null groupId matches no rows, since an equality test against null is never true.
	 */
	@Query("from WorkSessionElement wse where wse.groupId=:groupId")
	List<WorkSessionElementJPA> findAllInGroup(@Param("groupId") Integer groupId);

	/**
	 * The parameter is compared with the region version's id, not a region id.
	 */
	@Query("select count(*) from WorkSessionElement wse join wse.workSession ws where wse.regionVersion.id = :id and ws.status = :status")
	long countByRegion(@Param("id") int regionId, @Param("status") WorkSessionStatus status);

	/**
	 * Matches on baseElementId rather than elementId, and only in published sessions.
	 */
	@Query("select new pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto(we.id, we.elementId,we.code ,we.operationDate, we.operation, w.userName, we.type, " +
			"(select concat(r.code,'/',rv.number) from RegionVersion rv join rv.region r where we.regionVersion is not null and rv = we.regionVersion)" +
			" ) from WorkSessionElement we join we.workSession w where we.baseElementId=:id and we.code=:elementCode and we.operation=:oper and w.status='PUBLISHED'")
	List<WorkSessionChangedElementDto> findHistoryOfDeletedElement(@Param("elementCode") String code, @Param("id") Integer elementId, @Param("oper") MpOperation operation);

	/**
	 * Rewrites one row by primary key.
	 */
	@Modifying
	@Query("update WorkSessionElement set baseElementId=:nbase, operation=:nOper where id=:id")
	void rebaseElement(@Param("id") int resId, @Param("nbase") int newBaseElementId, @Param("nOper") MpOperation nOper);

	@Query("select we from WorkSessionElement we join we.workSession w where we.baseElementId=:id and we.type=:elementType and w.status='PUBLISHED'")
	List<WorkSessionElementJPA> findPublishedElement(@Param("id")int elementId, @Param("elementType") MpElementType elementType);

	/**
	 * Uses a strict comparison, so a session ending exactly at date is excluded.
	 */
	@Query("select we from WorkSessionElement we join we.workSession w where we.type=:elementType and w.status='PUBLISHED' and w.endDate > :date")
	List<WorkSessionElementJPA> findNextPublishedElements(@Param("date")Date date, @Param("elementType")MpElementType elementType);

	/**
	 * Each user holding an open session that touches the version appears once.
	 */
	@Query("select distinct w.userName from WorkSessionElement we join we.workSession w where we.regionVersion.id=:id and w.status='OPEN'")
	List<String> findOpenElementsInVersion(@Param("id") Integer id);

	@Query("select we from WorkSessionElement we join we.workSession w where we.type =:elementType and we.operation = :operation and we.code = :code and w.status='OPEN' and w.userName=:user")
	List<WorkSessionElementJPA> findDeletedSessionElement(@Param("code")String code, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation, @Param("user") String userName);

	/**
	 * The code is matched with like, so a caller can pass % patterns; only rows now at version rid
	 * in session sid move to newVer.
	 */
	@Modifying
	@Query("update WorkSessionElement we set we.regionVersion = :newVer where we.workSession.id=:sid and we.type =:elementType and we.operation = :operation and we.regionVersion.id = :rid and we.code like :code" )
	void switchRegionOfDeletedElements(@Param("sid") Integer sid, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation,
								  @Param("code")String code, @Param("rid") Integer rid, @Param("newVer") RegionVersion newVer);

	/**
	 * Throws if more than one row matches.
	 */
	@Query("select we from WorkSessionElement we where we.workSession.id=:sid and we.type =:elementType and we.operation = :operation and we.elementId = :id")
	WorkSessionElementJPA findElement(@Param("sid") int sid, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation, @Param("id") Integer id);

	 /**
	  * Counts every row in the session, whatever its type or operation.
	  */
	 @Query("select count(*) from WorkSessionElement we where we.workSession.id = :wid")
	 long countBy(@Param("wid") int id);

	/**
	 * Because and binds tighter than or, this returns published sessions of any user plus open
	 * sessions of the given user.
	 */
	@Query(" select distinct ws from WorkSessionElement wse join wse.workSession ws where wse.code = :code " +
			"  and wse.type = :type " +
			"  and (ws.status = 'PUBLISHED' or ws.status = 'OPEN' and ws.userName = :user)")
	List<WorkSessionJPA> findSessionsHavingElement(@Param("type") MpElementType type, @Param("code") String code, @Param("user") String user);
}
