/*
 * Spring Data JPA repository for SupplierDeliveryDetection, read per supplier as an Optional; if a
 * supplier has more than one row, the lookup throws.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.SupplierDeliveryDetection;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SupplierDeliveryDetectionRepository extends JpaRepository<SupplierDeliveryDetection, UUID> {
    Optional<SupplierDeliveryDetection> findBySupplierId(UUID supplierId);
}
