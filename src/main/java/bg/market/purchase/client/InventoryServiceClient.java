/*
 * Declares the calls this service makes to inventory-service. Spring Cloud OpenFeign generates the
 * implementation and resolves the target by the service name. Each method maps to one HTTP
 * endpoint, and the nested records are the JSON request and response bodies. Date-range and report
 * parameters are passed as Strings, so callers must format them the way the endpoint expects.
 * Several records add shorter constructors that fill the trailing components with null, so callers
 * that do not know the newer fields can keep building them.
 */
package bg.market.purchase.client;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign client for inventory-service: deliveries, write-offs, stock levels,
 * lots, demand, auto minimums and WMS.
 */
@FeignClient(name = "inventory-service")
public interface InventoryServiceClient {

 /**
  * The reply is a BatchView holding the new lot's id and batch number.
  */
 @PostMapping("/api/inventory/deliveries")
 BatchView recordDelivery(@RequestBody DeliveryIntakeRequest request);

 /**
  * There is no response body; with Feign's default error handling, a non-2xx reply surfaces as an
  * exception rather than a return value.
  */
 @PostMapping("/api/inventory/write-offs")
 void writeOff(@RequestBody WriteOffRequest request);

 /**
  * totalQuantity sits beside the per-lot remaining quantities in activeBatches.
  */
 @GetMapping("/api/inventory/articles/{articleId}/stock")
 StockLevelView getStockLevel(@PathVariable("articleId") UUID articleId);

 /** Lots of an article. */
 @GetMapping("/api/inventory/articles/{articleId}/lots")
 List<LotView> lots(@PathVariable("articleId") UUID articleId);

 /** Lots created from a source document. */
 @GetMapping("/api/inventory/documents/{documentId}/lots")
 List<LotView> documentLots(@PathVariable("documentId") UUID documentId);

 /** One page of a lot's movements. */
 @GetMapping("/api/inventory/batches/{batchId}/movements")
 LotMovementPageView lotMovements(@PathVariable("batchId") UUID batchId,
                                  @RequestParam("page") int page,
                                  @RequestParam("size") int size);

 /** Write-offs of an article. */
 @GetMapping("/api/inventory/articles/{articleId}/write-offs")
 List<WriteOffView> articleWriteOffs(@PathVariable("articleId") UUID articleId);

 /** All write-offs in a period. */
 @GetMapping("/api/inventory/write-offs")
 List<WriteOffView> writeOffs(@RequestParam("from") String from, @RequestParam("to") String to);

 /** Movements by reference (source documents). */
 @GetMapping("/api/inventory/movements")
 List<LotMovementView> movementsByReference(@RequestParam("reference") List<String> references);

 /** Daily demand per article at a location. */
 @GetMapping("/api/inventory/demand/daily")
 DailyDemandView dailyDemand(@RequestParam("locationId") UUID locationId,
                             @RequestParam("from") String from,
                             @RequestParam("to") String to);

  /** Current auto-minimum state per article. */
@GetMapping("/api/inventory/auto-minimums")
List<AutoMinimumView> autoMinimums();

 /** Writes a batch of auto-minimum updates. */
 @PutMapping("/api/inventory/auto-minimums")
 AutoMinimumWritten writeAutoMinimums(@RequestBody AutoMinimumBatch batch);

 /** Min/max change history of an article. */
 @GetMapping("/api/inventory/articles/{articleId}/stock-settings/changes")
 List<MinChangeView> minChanges(@PathVariable("articleId") UUID articleId);

 /** Latest min/max changes across articles. */
 @GetMapping("/api/inventory/stock-settings/changes")
 List<MinChangeView> recentMinChanges(@RequestParam("limit") int limit);

 /** WMS collection report for a date. */
 @GetMapping("/api/inventory/wms/collection")
 WmsCollectionView wmsCollection(@RequestParam("date") String date);

  /** Runs the WMS allocation for a date. */
 @PostMapping("/api/inventory/wms/allocations")
 WmsAllocationView wmsAllocate(@RequestParam("date") String date);

  /** WMS orders for a delivery date. */
 @GetMapping("/api/inventory/wms/orders")
 List<WmsOrderView> wmsOrders(@RequestParam("deliveryDate") String deliveryDate);

 /** A location by id. */
 @GetMapping("/api/inventory/locations/{id}")
 LocationView location(@PathVariable("id") UUID id);

 // DTO --------------------------------------------------
 record DailyDemandView(UUID locationId, LocalDate from, LocalDate to,
                        List<LocalDate> openDays, List<ArticleDemandView> articles) {}

 /**
  * consumed is a Java array, so record equals and hashCode compare it by reference, not by
  * contents. openingStock, stockDays and minMode may be null.
  */
 record ArticleDemandView(UUID articleId, LocalDate firstSeen,
                          BigDecimal onHand, BigDecimal minQuantity, BigDecimal maxQuantity,
                          double[] consumed,
                          BigDecimal openingStock,
                          List<StockDayView> stockDays,
                          String minMode) {

     /** Without opening stock, stock days and min mode. */
     public ArticleDemandView(UUID articleId, LocalDate first, BigDecimal onHand, BigDecimal min,
                              BigDecimal max, double[] consumed) {
         // This passes null for openingStock, stockDays and minMode, so readers of this record
         // must treat those three as optional.
         this(articleId, first, onHand, min, max, consumed, null, null, null);
     }
 }

 /**
  * The time fields are boxed Integers so that an absent value is null, unlike day, which is a
  * primitive int.
  */
 record StockDayView(int day, BigDecimal open, BigDecimal close, BigDecimal low,
                     Integer outAt, Integer lastSaleAt,
                     Integer lastOutAt) {

     /** Without lastOutAt. */
     public StockDayView(int day, BigDecimal open, BigDecimal close, BigDecimal low,
                         Integer outAt, Integer lastSaleAt) {
         // This passes null for lastOutAt.
         this(day, open, close, low, outAt, lastSaleAt, null);
     }
 }

 /**
  * Manual, shadow, applied and effective min/max are carried side by side. effectiveMin,
  * effectiveMax and mode appear only in this view and not in AutoMinimumUpdate, so this client
  * reads them but never writes them.
  */
 record AutoMinimumView(
         UUID articleId,
         BigDecimal manualMin, BigDecimal manualMax,
         java.time.Instant minChangedAt, String minChangedBy,
         java.time.Instant manualOverAutoAt,
         BigDecimal shadowMin, BigDecimal shadowMax,
         int weeksOfData,
         boolean eligible,
         boolean active,
     java.time.Instant switchedAt,
     BigDecimal appliedMin, BigDecimal appliedMax,
         BigDecimal effectiveMin, BigDecimal effectiveMax,
         String mode,
         String model, String reason,
         java.time.LocalDate computedOn) {}

 /**
  * This is the writable subset of AutoMinimumView plus changedBy; manual min/max and the effective
  * values are not part of an update.
  */
 record AutoMinimumUpdate(
         UUID articleId,
         BigDecimal shadowMin, BigDecimal shadowMax,
         int weeksOfData,
         boolean eligible,
         boolean active,
     java.time.Instant switchedAt,
     BigDecimal appliedMin, BigDecimal appliedMax,
         String model, String reason,
         java.time.LocalDate computedOn,
     String changedBy) {}

 /**
  * The list is wrapped, so the PUT body is a JSON object with an items array rather than a bare
  * array.
  */
 record AutoMinimumBatch(List<AutoMinimumUpdate> items) {}

 /**
  * These are the counts the PUT reports for changed and unchanged items.
  */
 record AutoMinimumWritten(int changed, int unchanged) {}

  /**
   * articleId is the last component, so entries from the per-article history can leave it null
   * while recentMinChanges can fill it.
   */
  record MinChangeView(java.time.Instant changedAt, String kind,
                       BigDecimal oldMin, BigDecimal oldMax,
                       BigDecimal newMin, BigDecimal newMax,
                       String changedBy, String note,
                       UUID articleId) {

     /** Without articleId. */
     public MinChangeView(java.time.Instant changedAt, String kind,
                          BigDecimal oldMin, BigDecimal oldMax,
                          BigDecimal newMin, BigDecimal newMax,
                          String changedBy, String note) {
         // This passes null for articleId.
         this(changedAt, kind, oldMin, oldMax, newMin, newMax, changedBy, note, null);
     }
 }

 /** Payload of a delivery. */
 record DeliveryIntakeRequest(
         UUID articleId, String batchNumber, UUID supplierId,
         String supplierBatchReference,
         String producerName, String producerLocation, String countryOfOrigin,
         BigDecimal purchasePrice, BigDecimal quantity, java.time.Instant deliveryDate,
         LocalDate expiryDate,
         UUID locationId,
         UUID sourceDocumentId,
         String sourceDocumentNumber,
         UUID sourceLineId) {

 /** Without location and source document. */
 public DeliveryIntakeRequest(UUID articleId, String batchNumber, UUID supplierId,
                              String supplierBatchReference, String producerName,
                              String producerLocation, String countryOfOrigin,
                              BigDecimal purchasePrice, BigDecimal quantity,
                              java.time.Instant deliveryDate, LocalDate expiryDate) {
     // This chains through the twelve-argument constructor, which then calls the canonical one. A
     // call with eleven arguments therefore ends with locationId, sourceDocumentId,
     // sourceDocumentNumber and sourceLineId all null.
     this(articleId, batchNumber, supplierId, supplierBatchReference, producerName,
             producerLocation, countryOfOrigin, purchasePrice, quantity,
             deliveryDate, expiryDate, null);
 }

 /** Without source document. */
 public DeliveryIntakeRequest(UUID articleId, String batchNumber, UUID supplierId,
                              String supplierBatchReference, String producerName,
                              String producerLocation, String countryOfOrigin,
                              BigDecimal purchasePrice, BigDecimal quantity,
                              java.time.Instant deliveryDate, LocalDate expiryDate,
                              UUID locationId) {
     // This passes null for sourceDocumentId, sourceDocumentNumber and sourceLineId.
     this(articleId, batchNumber, supplierId, supplierBatchReference, producerName,
             producerLocation, countryOfOrigin, purchasePrice, quantity,
             deliveryDate, expiryDate, locationId, null, null, null);
 }
}

 /** Payload for writing off a lot. */
 record WriteOffRequest(UUID articleId, UUID batchId, BigDecimal quantity,
                        String reason, String notes,
                        UUID locationId,
                        String reference,
                        String disposalMethod) {

 /** Without locationId, reference and disposal method. */
 public WriteOffRequest(UUID articleId, UUID batchId, BigDecimal quantity,
                        String reason, String notes) {
     // This passes null for locationId, reference and disposalMethod.
     this(articleId, batchId, quantity, reason, notes, null, null, null);
 }
}

 /**
  * This is the short lot reference returned by recordDelivery.
  */
 record BatchView(UUID id, UUID articleId, String batchNumber) {}

 /**
  * This is the reply of getStockLevel.
  */
 record StockLevelView(UUID articleId, BigDecimal totalQuantity,
                       List<BatchLevelView> activeBatches) {}

 /**
  * These are the per-lot entries within StockLevelView.
  */
 record BatchLevelView(UUID id, String batchNumber, BigDecimal purchasePrice,
                       BigDecimal remainingQuantity, LocalDate expiryDate) {}

 /**
  * totals maps a movement-type string to a quantity; use total(type) instead of reading the map
  * directly so that absent entries do not need null checks.
  */
 record LotView(UUID batchId, UUID articleId, UUID locationId, String locationName,
                String batchNumber, String supplierBatchReference, UUID supplierId,
                String producerName, String producerLocation, String countryOfOrigin,
                BigDecimal purchasePrice, BigDecimal receivedQuantity,
                BigDecimal remainingQuantity, java.time.Instant deliveryDate,
                LocalDate expiryDate, String status, java.time.Instant createdAt,
                String sourceType, UUID sourceDocumentId, String sourceDocumentNumber,
                UUID sourceLineId, UUID originBatchId, String origin, String originLabel,
                Map<String, BigDecimal> totals,
                long movementCount,
                java.time.Instant firstMovementAt, java.time.Instant lastMovementAt,
               String inboundReference, String inboundNote) {

     /** Total for one movement type; zero when there is none. */
     public BigDecimal total(String type) {
         // Both a null map and a missing key give zero. With totals holding 5 for one type, that
         // type returns 5 and every other type returns BigDecimal.ZERO.
         BigDecimal value = totals == null ? null : totals.get(type);
         return value == null ? BigDecimal.ZERO : value;
     }
 }

 /**
  * Each movement carries its lot's batch number, supplier reference and expiry date, so a list of
  * movements can be shown without a separate lot lookup.
  */
 record LotMovementView(UUID id, UUID batchId, UUID articleId, UUID locationId,
                        String type, String typeLabel, BigDecimal quantity,
                        String reference, String note, String performedBy,
                        java.time.Instant occurredAt,
                        String batchNumber, String supplierBatchReference,
                        LocalDate expiryDate) {}

 /**
  * hasMore and totalCount come with each page, so callers can page through with lotMovements by
  * raising page until hasMore is false.
  */
 record LotMovementPageView(List<LotMovementView> items, boolean hasMore,
                            long totalCount) {}

 /**
  * Labels sit beside their codes for reason and disposal method, as sent by the service.
  */
 record WriteOffView(UUID id, UUID articleId, UUID batchId,
                     String batchNumber, String supplierBatchReference,
                     LocalDate expiryDate, BigDecimal purchasePrice,
                     UUID locationId, String locationName,
                     BigDecimal quantity, String reason, String reasonLabel,
                     String notes, String reference,
                    String disposalMethod, String disposalLabel,
                     String performedBy, java.time.Instant writtenOffAt) {}

 // WMS
record WmsCollectionView(LocalDate date,
                          List<WmsCollectionLineView> lines) {}

 /**
  * These are the per-article quantities of the WMS collection report.
  */
 record WmsCollectionLineView(UUID articleId, BigDecimal requested,
                              BigDecimal available, BigDecimal needed) {}

 /**
  * wmsAllocate returns how many orders were allocated and how many are waiting for cutoff.
  */
 record WmsAllocationView(LocalDate date, int orders, int waitingForCutoff) {}

 /**
  * These are the WMS orders listed for one delivery date.
  */
 record WmsOrderView(UUID id, UUID storeId, LocalDate deliveryDate,
                     String status, boolean locked) {}

 /**
  * location returns this record for one id.
  */
 record LocationView(UUID id, String code, String name, String address) {}
}
