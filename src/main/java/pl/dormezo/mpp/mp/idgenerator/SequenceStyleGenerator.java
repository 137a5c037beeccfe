package pl.dormezo.mpp.mp.idgenerator;

/**
 * Hands out ids from a database sequence that steps by the allocation size.
 */
public interface SequenceStyleGenerator {

    int next();

    /**
     * Pooled like Hibernate's sequence generator: each sequence value v reserves the ids
     * v - allocationSize + 1 .. v (the first value below the allocation size reserves the ids up to the
     * next value), so ids taken here and by JPA on the same sequence never meet.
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
            if (hiValue == 0) {
                int value = dao.getUniqueId(sequenceName);
                if (value < allocationSize) {
                    nextId = value;
                    hiValue = dao.getUniqueId(sequenceName);
                } else {
                    hiValue = value;
                    nextId = value - allocationSize + 1;
                }
            } else if (nextId > hiValue) {
                hiValue = dao.getUniqueId(sequenceName);
                nextId = hiValue - allocationSize + 1;
            }
            return nextId++;
        }
    }
}
