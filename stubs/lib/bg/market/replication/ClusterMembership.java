/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

/** Whether this node has joined a cluster of tills; a single node never has. */
public class ClusterMembership {

    public boolean isJoined() {
        return false;
    }
}
