/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

/** What this node has received from others; a single node holds everything there is. */
public class ReplicationStore {

    public boolean hasEverPulled() {
        return true;
    }
}
