/*
 * Turns a pushed FunctionValue into a FunctionDto ready for import. resolveFunction sets the name
 * and type, then attaches the region and region version, the categories and the implementation
 * body in turn. Missing regions, region versions and tags are created on the fly through
 * RegionService and TagService. Resolving a function can therefore write to storage before the
 * function itself is imported. Region lookups use the profile carried by the value, not the
 * current one.
 */
package pl.dormezo.mpp.integration.service.push;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.plugin.FunctionValue;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Component
class FunctionResolver {
  private static final Logger log = LoggerFactory.getLogger(FunctionResolver.class);

  private final RegionService regionService;
  private final TagService tagService;

  @Autowired
  FunctionResolver(RegionService regionService, TagService tagService) {

    this.regionService = regionService;
    this.tagService = tagService;
  }


  FunctionDto resolveFunction(FunctionValue functionValue) {
    log.trace("resolving new function dto from:{}", functionValue);

    FunctionDto function = new FunctionDto();
    function.setName(functionValue.getCode());
    // The type enum's toString is stored as the DTO type, while the enum value itself is passed on
    // to FunctionFactory for the body.
    function.setType(functionValue.getType().toString());

    resolveRegion(function, functionValue);
    resolveCategories(function, functionValue);
    resolveFunctionBody(function, functionValue);

    log.trace("resolved function:{}", function);
    return function;
  }


  private void resolveRegion(FunctionDto function, FunctionValue functionValue) {
    // With no region code, the function is left without a region and a region version.
    if (functionValue.getRegion() != null) {
      RegionDto region = regionService.getByCode(functionValue.getRegion(), functionValue.getProfile());
      if (region == null) {
        region = createNewRegion(functionValue.getRegion(), functionValue.getProfile());
      }
      // The version is looked up by the resolved region's id, so a missing region has to be
      // created before this lookup.
      RegionVersionDto regionVersion = regionService.findVersionBy(region.getId(), functionValue.getVersion());

      if (regionVersion == null) {
        regionVersion = createNewRegionVersion(functionValue, region);
      }
      function.setRegion(region);
      function.setRegionVersion(regionVersion);
    }
  }

  private RegionDto createNewRegion(String regionCode, String profile) {
    RegionDto region = new RegionDto(regionCode);
    region.setCreatedBy(LoginHelper.getCurrentUserName());
    region.setCreatedDate(new Date());

    if (profile != null) {
      region.setProfileCode(profile);
    }
    // The created region is read back by code and profile, so the caller gets the stored copy
    // whose id the new version is linked to.
    regionService.save(region, profile);
    return regionService.getByCode(regionCode, profile);
  }


  private RegionVersionDto createNewRegionVersion(FunctionValue functionValue, RegionDto region) {
    RegionVersionDto regionVersion = new RegionVersionDto();
    regionVersion.setRegionId(region.getId());
    regionVersion.setRegionCode(region.getCode());
    regionVersion.setNumber(functionValue.getVersion());
    regionVersion.setCreatedDate(new Date());
    regionVersion.setCreatedBy(LoginHelper.getCurrentUserName());
    // The id returned by the import is set on the DTO, which is then returned as built rather than
    // read back.
    Integer regionVersionId = regionService.importRegionVersion(regionVersion);
    regionVersion.setId(regionVersionId);
    return regionVersion;


  }

  private void resolveCategories(FunctionDto function, FunctionValue functionValue) {
    // A null category list leaves the categories untouched, and an empty one adds nothing.
    if (functionValue.getCategories() != null) {
      function.addCategories(getTags(functionValue.getCategories()));
    }
  }


  private Set<TagDto> getTags(Collection<String> tagCodes) {
    // LinkedHashSet keeps tags in input order and drops repeats as judged by TagDto equality.
    Set<TagDto> categoryDtos = new LinkedHashSet<>();
    for (String tagCode : tagCodes) {
      // Existing tags are reused, and an unknown code creates and stores a new tag named after it.
      TagDto categoryDto = tagService.get(tagCode)
                                          .orElseGet(() -> createTag(tagCode));
      categoryDtos.add(categoryDto);
    }
    return categoryDtos;
  }

  private TagDto createTag(String tagCode) {
    TagDto tag = new TagDto();
    tag.setName(tagCode);
    tagService.add(tag);
    // The tag built here is returned after add rather than read back from TagService.
    return tag;
  }

  private void resolveFunctionBody(FunctionDto function, FunctionValue functionValue) {
    FunctionImplDto functionBody = FunctionFactory
      .createFunctionBody(functionValue.getType(), functionValue.getArgs(), functionValue.getBody());
    function.setImpl(functionBody);
  }
}
