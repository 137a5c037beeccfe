/*
 * Creates, lists, deletes and renames saved parameter filters through the DAO. A filter's owner is
 * looked up by login in the user service. Renaming finds filters by their current name and
 * rewrites both the name and the filter text.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.mp.ParameterFilterDao;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.converter.ParameterFilterConverter;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

@Service
public class ParameterFilterServiceImpl implements ParameterFilterService {

    private final ParameterFilterDao dao;
    private final UserManagementService userService;
    private final ParameterFilterConverter converter;

    @Autowired
    public ParameterFilterServiceImpl(ParameterFilterDao dao, UserManagementService userService,
                                      ParameterFilterConverter converter) {
        this.dao = dao;
        this.userService = userService;
        this.converter = converter;
    }

    @Override
    @Transactional
    public Integer save(ParameterFilterDto dto) {
        // The name and description given here are set again in toEntity, which also fills in the
        // filter text, owner and global flag.
        ParameterFilter filter = new ParameterFilter(dto.getName(), dto.getDescription());
        return toEntity(dto, filter);
    }

    /**
     * Shared body of save: it copies the DTO fields, links the owner, saves the entity and returns
     * the id read from it after the save.
     */
    private Integer toEntity(ParameterFilterDto dto, ParameterFilter parameterFilter) {
        parameterFilter.setName(dto.getName());
        parameterFilter.setDescription(dto.getDescription());
        parameterFilter.setFilter(dto.getFilter());

        // If no user matches the owner login, the owner is a bare SystemUserJPA whose id is never
        // set.
        SystemUserJPA user = new SystemUserJPA();
        userService.getUserByLoginCommonData(dto.getOwner())
                .ifPresent(owner -> user.setId(owner.getId()));
        parameterFilter.setOwner(user);
        parameterFilter.setGlobal(dto.isGlobal());
        dao.save(parameterFilter);
        return parameterFilter.getId();
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ParameterFilterDto> getAllFilters() {
        // Returns the filters that the DAO finds for the current user's name.
        return converter.toDto(dao.findGlobalOrMy(LoginHelper.getCurrentUserName()));
    }

    @Override
    @Transactional
    public void delete(ParameterFilterDto dto) {
        // Only the DTO's id is used; its other fields are ignored.
        dao.deleteById(dto.getId());
    }

    @Override
    @Transactional
    public void updateParametrizationPinName(String name, String newName) {
        List<ParameterFilter> parameterFilter = findByName(name);
        // When no filter has the old name, nothing is written.
        if(!parameterFilter.isEmpty()){
            update(parameterFilter, newName);
        }
    }

    private List<ParameterFilter> findByName( String name){
       return dao.findByName( name);
    }

    /**
     * Each filter's text has every literal occurrence of its current name replaced with the new
     * name. For example, name "pin" with filter "pin>5" becomes "newPin>5", and the name becomes
     * "newPin".
     */
    private void update(List<ParameterFilter> parameterFilter, String newName) {
        for (ParameterFilter singleFilter: parameterFilter) {
            String filterValue = singleFilter.getFilter();
            String parameterNameReplaced = filterValue.replace(singleFilter.getName(), newName);
            singleFilter.setFilter(parameterNameReplaced);
            singleFilter.setName(newName);
            dao.saveAll(parameterFilter);
        }
    }
}
