package bg.market.purchase.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Включва Spring scheduling за purchase-service.
 */
@Configuration
@EnableScheduling
public class PurchaseSchedulingConfig {
}
