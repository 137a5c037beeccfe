package pl.dormezo.mpp.mp.service.search;

import lombok.EqualsAndHashCode;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Page request addressed by an absolute offset instead of a page number.
 */
@EqualsAndHashCode(callSuper = true)
public class OffsetPageRequest extends PageRequest {
    /**
     * The page number passed to the parent is only a placeholder. The position comes from offset
     * alone.
     */
    private static final long serialVersionUID = 7130819600243773075L;

    private int offset;

    public OffsetPageRequest(int offset, int size, Sort.Direction direction, String... properties) {
        // Sort.by with a direction needs at least one property name.
        super(0, size, Sort.by(direction, properties));
        // In this override offset is used directly instead of using pageNumber.
        this.offset = offset;
    }

    public OffsetPageRequest(int offset, int size) {
        super(0, size, Sort.unsorted());
        // In this override offset is used directly instead of using pageNumber.
        this.offset = offset;
    }

    /**
     * Page numbers have no meaning here. Callers must use getOffset, and any inherited logic that
     * reads the page number fails.
     */
    public int getPageNumber() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the absolute offset of this request.
     */
    public long getOffset() {
        return offset;
    }

    public String toString() {
        return "OffsetPageRequest{" +
                "offset=" + offset +
                ',' +
                "size=" + getPageSize() +
                "]";
    }
}
