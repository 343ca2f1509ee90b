package bg.market.purchase;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/** purchase-service: deliveries, orders, cash, staff and order planning of the shop. */
@SpringBootApplication
@EnableFeignClients
public class PurchaseServiceApplication {

    /**
     * Feign client interfaces are picked up from this class's package and below, because no base
     * packages are given.
     */
    public static void main(String[] args) {
        SpringApplication.run(PurchaseServiceApplication.class, args);
    }
}
