/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 */
package bg.market.replication;

/** This till's node id; it must stay the same across restarts (setting {@code replication.node-id}). */
public class NodeIdentity {

    private final String nodeId;

    public NodeIdentity(String nodeId) {
        this.nodeId = nodeId;
    }

    public String nodeId() {
        return nodeId;
    }
}
