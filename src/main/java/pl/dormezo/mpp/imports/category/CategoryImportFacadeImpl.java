/*
 * Imports a single tag by name and reports what happened as a TagImportResult. It looks the name
 * up ignoring case through CategoryManagementService. A match is either modified in place or
 * skipped, depending on overrideIfExists, and no match is added as new. An exception from the
 * lookup or from the write is logged and turned into an ERROR result that carries the exception
 * message, so the caller receives a result instead of a thrown exception.
 */
package pl.dormezo.mpp.imports.category;

import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;
import static pl.dormezo.mpp.imports.GeneralImportStatus.OK;
import static pl.dormezo.mpp.imports.GeneralImportStatus.SKIP;
import static pl.dormezo.mpp.imports.category.TagImportResult.Action.CREATED;
import static pl.dormezo.mpp.imports.category.TagImportResult.Action.UPDATED;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class CategoryImportFacadeImpl implements CategoryImportFacade {

  private static final Logger log = LoggerFactory.getLogger(CategoryImportFacadeImpl.class);

  private CategoryManagementService categoryService;

  public CategoryImportFacadeImpl(CategoryManagementService categoryService) {
    this.categoryService = categoryService;
  }

  @Override
  public TagImportResult importCategory(TagDto category, boolean overrideIfExists) {
    log.debug("importing category:{}", category);
    try {
      // Because the lookup ignores case, an incoming "Sale" matches a stored "sale" and takes the
      // update path instead of creating a second tag.
      TagDto existingCategory = categoryService.getByNameIgnoreCase(category.getName());
      if (existingCategory != null) {
        return updateCategory(category, existingCategory, overrideIfExists);
      } else {
        return importNewCategory(category);
      }
    } catch (Exception e) {
      // The catch wraps the lookup and the add or modify call alike. The result's categoryCode is
      // the incoming name, since no stored record may exist.
      log.error("", e);
      return TagImportResult.builder()
          .importStatus(ERROR)
          .categoryCode(category.getName())
          .message(e.getMessage())
          .build();
    }
  }

  /**
   * When overriding, the tag is written over the existing record and the result is OK with
   * UPDATED. Otherwise nothing is written and the result is SKIP with a localized message and no
   * action set.
   */
  private TagImportResult updateCategory(TagDto category, TagDto existingCategory, boolean overrideIfExists) {
    String categoryName = category.getName();
    if (overrideIfExists) {
      log.debug("category:{} already exists, updating instead", category);
      // Passes the stored record's id so that modify targets the existing row rather than the id
      // the incoming DTO carried.
      updateCategory(category, existingCategory.getId());
      log.debug("category:{} updated", categoryName);
      return TagImportResult.builder()
          .importStatus(OK)
          .action(UPDATED)
          .categoryCode(categoryName)
          .build();
    } else {
      log.debug("category:{} exists and updating is forbidden", categoryName);
      return TagImportResult.builder()
          .importStatus(SKIP)
          .categoryCode(categoryName)
          .message(Messages.message("import.category.exists.update.forbidden", categoryName))
          .build();
    }
  }

  private void updateCategory(TagDto category, int existingCategoryId) {
    // This mutates the caller's DTO, so after the import, category.getId() returns the existing
    // record's id.
    category.setId(existingCategoryId);
    categoryService.modify(category);
  }

  private TagImportResult importNewCategory(TagDto category) {
    log.debug("importing category:{}", category);
    // The result becomes OK with CREATED as soon as add returns without throwing; importCategory
    // converts any exception it throws into ERROR.
    saveCategory(category);
    log.debug("category:{} imported", category.getName());
    return TagImportResult.builder()
        .importStatus(OK)
        .action(CREATED)
        .categoryCode(category.getName())
        .build();
  }

  private void saveCategory(TagDto category) {
    categoryService.add(category);
  }
}
