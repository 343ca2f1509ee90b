package bg.market.purchase.config;

import bg.market.replication.ReplicationAutoConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Активира общото ядро репликация (bg.market.replication) в purchase-service. */
@Configuration
@Import(ReplicationAutoConfiguration.class)
public class ReplicationConfig {
}
