/*
 * Provides paging for searches that hold their whole result in memory. A page is a window over an
 * already-sorted list, with both its start and its end clamped to the list size. The logger uses
 * getClass(), so each subclass logs under its own name.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;

public abstract class AbstractInMemorySearch {

  public final Logger log = LoggerFactory.getLogger(getClass());

  private int getBeginIndex(long offset, int totalCount) {
    return (int) Math.min(offset, totalCount);
  }

  private int getEndIndex(long beginOffset, int pageSize, int totalCount) {
    return (int) Math.min(beginOffset + pageSize, totalCount);
  }

  /**
   * For example, 25 items with offset 20 and size 10 give [20, 25), and offset 40 gives [25, 25),
   * an empty view. Clamping keeps the int casts in range. The result is a subList view backed by
   * list, so list must not be structurally changed while the page is in use.
   */
  public <E> List<E> getPage(List<E> list, Pageable page) {
    int fromIndex = getBeginIndex(page.getOffset(), list.size());
    int toIndex = getEndIndex(fromIndex, page.getPageSize(), list.size());
    log.trace("returning view: [{}, {}]", fromIndex, toIndex);
    return list.subList(fromIndex, toIndex);
  }

}
