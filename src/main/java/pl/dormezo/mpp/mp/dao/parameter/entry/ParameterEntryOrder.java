/*
 * Builds an immutable wrapper around an order-by fragment for parameter-entry queries. A
 * ParameterEntryOrderBuilder either builds an empty clause directly or starts an Ordered chain
 * through byLevel or bySHA1Code. The chain records columns in the order they were first added,
 * each with an ascending or descending flag. build joins them into text such as " order by level2
 * desc, id". equals, hashCode and toString all use only that text, so two orders with the same
 * clause compare equal.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import javax.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParameterEntryOrder {
    /**
     * Either empty, meaning no ordering, or starting with a space before "order by", which keeps
     * it separate from any text placed before it.
     */
    private final String orderByClause;

    private ParameterEntryOrder(@NotNull String orderByClause) {
        this.orderByClause = orderByClause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParameterEntryOrder that = (ParameterEntryOrder) o;
        return Objects.equals(orderByClause, that.orderByClause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderByClause);
    }

    @Override
    public String toString() {
        return orderByClause;
    }

    public static class ParameterEntryOrderBuilder {

        /**
         * byLevel rejects levels outside 1 to 7; keys 0 and 9, used for id and sha1Code, lie
         * outside this range, so they never collide with a level.
         */
        final static int LAST_ORDERED_LEVEL = 7;
        private static final Logger LOG = LoggerFactory.getLogger(ParameterEntryOrderBuilder.class);

        public Ordered byLevel(int lvl) {
            return new Ordered().byLevel(lvl);
        }

        Ordered bySHA1Code() {
            return new Ordered().bySHA1Code();
        }

        /**
         * Yields an order with an empty clause, so no ordering is applied.
         */
        public ParameterEntryOrder build() {
            return new ParameterEntryOrder("");
        }

        /**
         * An inner class, so each chain belongs to a builder instance; only the builder's byLevel
         * and bySHA1Code create one, because the constructor is private.
         */
        public class Ordered {

            private static final int BY_ID = 0;
            private static final int SORT_ASC = 1;
            private static final int SORT_DESC = -1;
            private static final int BY_SHA1_CODE = 9;
            /**
             * The key is a level, BY_ID or BY_SHA1_CODE, and the value is SORT_ASC or SORT_DESC.
             * Insertion order fixes the column order in the clause. Putting an existing key again
             * changes only its direction, not its position.
             */
            private Map<Integer, Integer> sortDirectionsByColumn = new LinkedHashMap<>();
            /**
             * This is the key that descending() flips. byLevel and bySHA1Code set it but byId does
             * not, so descending() after byId still affects the previous level or sha1Code column.
             */
            private int lastModified;

            private Ordered() {
            }

            /**
             * Directs rows ordering to base on data from particular cell entry. Order clause constructed by calling this method works in ascending order.
             *
             * @param lvl - level of signature's column that provides base data for ordering
             * @return instance of {@link Ordered} for next calls composition
             */
            public Ordered byLevel(int lvl) {
                // Example: byLevel(8) logs an error and throws IndexOutOfBoundsException before
                // the map is touched.
                if (lvl < 1 || lvl > LAST_ORDERED_LEVEL)
                {
                    LOG.error("Attempt to construct parameter entry ordering clause for level {} - supported levels are 1 ... {}", lvl, LAST_ORDERED_LEVEL);
                    throw new IndexOutOfBoundsException("Parameters can be ordered by levels from 1 to " + LAST_ORDERED_LEVEL);
                }
                sortDirectionsByColumn.put(lvl, SORT_ASC);
                lastModified = lvl;
                return this;
            }

            public Ordered bySHA1Code() {
                sortDirectionsByColumn.put(BY_SHA1_CODE, SORT_ASC);
                lastModified = BY_SHA1_CODE;
                return this;
            }

            /**
             * Changes direction of last modified order clause to descending
             *
             * @return instance of {@link Ordered} for next calls composition
             */
            public Ordered descending() {
                // Overwrites the direction of an existing key, so the column keeps its place in
                // the clause.
                sortDirectionsByColumn.put(lastModified, SORT_DESC);
                return this;
            }

            public Ordered byId() {
                sortDirectionsByColumn.put(BY_ID, SORT_ASC);
                return this;
            }

            public ParameterEntryOrder build() {
                return new ParameterEntryOrder(getOrderByClause());
            }

            private String getOrderByClause() {
                // Trace: byLevel(2).descending().byLevel(1).byId() gives keys 2, 1, 0 and the text
                // " order by level2 desc, level1, id". The map is never empty here because every
                // chain starts with a put.
                return sortDirectionsByColumn.keySet().stream().map(this::getOrderingClause).collect(Collectors.joining(", ", " order by ", ""));
            }

            private String getOrderingClause(int orderingPathIdentifier) {
                StringBuilder sb = new StringBuilder();
                if (orderingPathIdentifier == BY_SHA1_CODE)
                    sb.append("sha1Code");
                else if (orderingPathIdentifier == BY_ID)
                    sb.append("id");
                else
                    sb.append("level").append(orderingPathIdentifier);

                // The map value is an Integer compared with an int, so it is unboxed and compared
                // numerically.
                if (sortDirectionsByColumn.get(orderingPathIdentifier) == SORT_DESC)
                    sb.append(" desc");
                return sb.toString();
            }
        }
    }
}
