/*
 * Transactional service that converts ConfigParams entities from ConfigParamsDao into DTOs and
 * back. saveAll treats the given list as the complete new set: stored rows that no longer match an
 * entry are deleted, entries without an id are inserted, and entries with an id are merged into
 * the entities loaded in the same transaction. Global flags are read from area MPP and are true
 * only for the exact text "true".
 */
package pl.dormezo.mpp.mp.service.configuration;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.ConfigParamsDao;
import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.service.converter.ConfigParamsConverter;

@Service
@Slf4j
public class ConfigParamsServiceImpl implements ConfigParamsService {

    /**
     * Separates new entries (no id yet) from entries that already exist.
     */
    private static Predicate<ConfigParams> idIsNull = configParams -> configParams.getId() == null;

    private final ConfigParamsDao configParamsDao;
    private ConfigParamsConverter converter;

    public ConfigParamsServiceImpl(ConfigParamsDao configParamsDao) {
        converter = new ConfigParamsConverter();
        this.configParamsDao = configParamsDao;
    }

    @Override
    @Transactional(readOnly = true)
    public ConfigParamsDto findByAreaAndParamCode(ConfigArea area, String paramCode) {
        // The area is passed to the DAO by its toString value.
        ConfigParams configParams = configParamsDao.findByAreaAndParamCode(area.toString(), paramCode);

        return converter.toDto(configParams);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isGravatarDisplayingActive() {
        return getGlobalBoolean("gravatarDisplayingActive");
    }

    private boolean getGlobalBoolean(String paramCode) {
        boolean visible;
        ConfigParamsDto paramValue = findByAreaAndParamCode(ConfigArea.MPP, paramCode);
        // Only lowercase "true" counts; "TRUE", an empty value or a missing parameter all give
        // false.
        visible = paramValue != null && !StringUtils.isEmpty(paramValue.getParamValue()) && StringUtils.equals("true", paramValue.getParamValue());
        return visible;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ConfigParamsDto> getAll() {
        return converter.toDto(Lists.newArrayList(configParamsDao.findAll()));
    }

    @Override
    @Transactional
    public void saveAll(List<ConfigParamsDto> newListAll, String modifierUserName) {
        log.debug("entering saveAll method");
        List<ConfigParams> models = converter.toModel(newListAll);
        // uniqueIndex keys the stored rows by id so modify can find them; Guava throws if two rows
        // share an id.
        ImmutableMap<Integer, ConfigParams> fromBase = Maps.uniqueIndex(configParamsDao.findAll(), ConfigParams::getId);
        Set<ConfigParams> deleted = new HashSet<>(fromBase.values());
        // Matching relies on ConfigParams equals and hashCode, which decide which stored rows
        // count as kept and which are deleted.
        deleted.removeAll(models);
        if (!deleted.isEmpty()) {
            log.info("deleting ConfigParams: {}", deleted);
            configParamsDao.deleteAll(deleted);
        }

        Iterable<ConfigParams> added = filter(models, idIsNull);
        Iterable<ConfigParams> existingFromUI = filter(models, idIsNull.negate());

        // Existing entries are handled before new ones are inserted.
        for (ConfigParams c : existingFromUI) {
            modify(c, fromBase, modifierUserName);
        }
        add(added, modifierUserName);
    }

    private static Iterable<ConfigParams> filter(List<ConfigParams> models, Predicate<ConfigParams> predicate) {
        return models.stream().filter(predicate).collect(Collectors.toList());
    }

    private void add(Iterable<ConfigParams> added, String modificatingUserName) {

        // The save call is skipped when nothing new was sent; otherwise each new row gets the
        // modifier's name first.
        if (added.iterator().hasNext()) {
            for (ConfigParams c : added) {
                c.setModifiedBy(modificatingUserName);
            }
            log.info("adding new ConfigParams: {}", added);
            configParamsDao.saveAll(added);
        }
    }

    private void modify(ConfigParams fromUI, ImmutableMap<Integer, ConfigParams> allFromBase, String modificatingUserName) {
        ConfigParams fromBase = allFromBase.get(fromUI.getId());

        // The id was in the list but not among the rows loaded, so the UI copy is saved with a
        // fresh creation date; its modifier is not set here.
        if (fromBase == null) {
            log.info("id {} not found in database - it was deleted in meantime. New ConfigParam will be added: {}", fromUI.getId(), fromUI);
            fromUI.setCreatedDate(new Date());
            configParamsDao.save(fromUI);
        } else if (fromBase.wasModified(fromUI)) {
            log.info("modifying ConfigParam: {}", fromUI);
            fromBase.setModifiedBy(modificatingUserName);
            fromBase.setArea(fromUI.getArea());
            fromBase.setParamCode(fromUI.getParamCode());
            fromBase.setParamValue(fromUI.getParamValue());
        }
    }
}
