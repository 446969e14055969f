package games.service;

/**
 * Value type without state; only the shared instance is created. Equality
 * compares the exact runtime class, so all instances are equal.
 */
public final class EmptyValue {

    public static final EmptyValue EMPTY;

    static {
        // The token holds nothing; it exists only to satisfy the private constructor.
        EMPTY = new EmptyValue(new SentinelToken(null));
    }

    private EmptyValue(SentinelToken token) {}

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so any EmptyValue passes this check and equals reduces to the null
        // and type tests.
        if (EmptyValue.class != obj.getClass()) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A constant hash agrees with equals, which treats every instance as equal.
        return 0;
    }
}
