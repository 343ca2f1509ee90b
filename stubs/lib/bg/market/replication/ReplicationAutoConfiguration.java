/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository:
 * a single node, without the node-to-node endpoints.
 */
package bg.market.replication;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ReplicationAutoConfiguration {

    @Bean
    public NodeIdentity nodeIdentity(@Value("${replication.node-id:till-1}") String nodeId) {
        return new NodeIdentity(nodeId);
    }

    @Bean
    public ClusterMembership clusterMembership() {
        return new ClusterMembership();
    }

    @Bean
    public ReplicationStore replicationStore() {
        return new ReplicationStore();
    }

    @Bean
    public SentFieldsAdvice sentFieldsAdvice(ObjectMapper mapper) {
        return new SentFieldsAdvice(mapper);
    }
}
