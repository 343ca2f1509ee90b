package bg.market.purchase.wms;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Marks keyed by purchase order id.
 */
public interface WmsPurchaseOrderRepository extends JpaRepository<WmsPurchaseOrder, UUID> {

    /** The orders a collection for that day made. */
    List<WmsPurchaseOrder> findByCollectionDate(LocalDate collectionDate);
}
