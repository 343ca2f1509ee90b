/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

/** Marks the writes of a piece of work as automatic seed data rather than a user's change. */
public final class ReplicationContext {

    private static final ThreadLocal<Boolean> SEED = ThreadLocal.withInitial(() -> false);

    private ReplicationContext() {
    }

    public static void runAsSeed(Runnable work) {
        boolean outer = SEED.get();
        SEED.set(true);
        try {
            work.run();
        } finally {
            SEED.set(outer);
        }
    }
}
