package pl.dormezo.mpp.mp.idgenerator;

/**
 * Hands out ids from a database sequence that steps by the allocation size.
 */
public interface SequenceStyleGenerator {

    int next();

    /**
     * Pooled like Hibernate's sequence generator: each sequence value v reserves the ids
     * v - allocationSize .. v - 1, so ids taken here and by JPA on the same sequence never meet.
     */
    class DefaultSequenceStyleGenerator implements SequenceStyleGenerator {

        private final String sequenceName;
        private final int allocationSize;
        private final IdentifierDao dao;
        private int nextId;
        private int hiValue;

        public DefaultSequenceStyleGenerator(String sequenceName, int allocationSize, IdentifierDao dao) {
            this.sequenceName = sequenceName;
            this.allocationSize = allocationSize;
            this.dao = dao;
        }

        @Override
        public synchronized int next() {
            if (nextId >= hiValue) {
                hiValue = dao.getUniqueId(sequenceName);
                nextId = Math.max(1, hiValue - allocationSize);
                if (nextId >= hiValue) {
                    hiValue = nextId + 1;
                }
            }
            return nextId++;
        }
    }
}
