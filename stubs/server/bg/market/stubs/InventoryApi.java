/*
 * STAND-IN, not product code. The inventory-service endpoints that purchase-service's
 * InventoryServiceClient calls (deliveries, write-offs, stock, lots, movements, the daily demand
 * ledger, auto minimums, stock-settings changes, WMS collection, locations), answered from Store.
 */
package bg.market.stubs;

import bg.market.stubs.StubServer.Req;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class InventoryApi {

    // ---- shapes: the records of InventoryServiceClient, same component names
    record BatchView(UUID id, UUID articleId, String batchNumber) {}

    record StockLevelView(UUID articleId, BigDecimal totalQuantity, List<BatchLevelView> activeBatches) {}

    record BatchLevelView(UUID id, String batchNumber, BigDecimal purchasePrice, BigDecimal remainingQuantity,
                          LocalDate expiryDate) {}

    record LotView(UUID batchId, UUID articleId, UUID locationId, String locationName,
                   String batchNumber, String supplierBatchReference, UUID supplierId,
                   String producerName, String producerLocation, String countryOfOrigin,
                   BigDecimal purchasePrice, BigDecimal receivedQuantity,
                   BigDecimal remainingQuantity, Instant deliveryDate,
                   LocalDate expiryDate, String status, Instant createdAt,
                   String sourceType, UUID sourceDocumentId, String sourceDocumentNumber,
                   UUID sourceLineId, UUID originBatchId, String origin, String originLabel,
                   Map<String, BigDecimal> totals, long movementCount,
                   Instant firstMovementAt, Instant lastMovementAt,
                   String inboundReference, String inboundNote) {}

    record LotMovementView(UUID id, UUID batchId, UUID articleId, UUID locationId,
                           String type, String typeLabel, BigDecimal quantity,
                           String reference, String note, String performedBy,
                           Instant occurredAt, String batchNumber, String supplierBatchReference,
                           LocalDate expiryDate) {}

    record LotMovementPageView(List<LotMovementView> items, boolean hasMore, long totalCount) {}

    record WriteOffView(UUID id, UUID articleId, UUID batchId, String batchNumber, String supplierBatchReference,
                        LocalDate expiryDate, BigDecimal purchasePrice, UUID locationId, String locationName,
                        BigDecimal quantity, String reason, String reasonLabel, String notes, String reference,
                        String disposalMethod, String disposalLabel, String performedBy, Instant writtenOffAt) {}

    record DailyDemandView(UUID locationId, LocalDate from, LocalDate to, List<LocalDate> openDays,
                           List<ArticleDemandView> articles) {}

    record ArticleDemandView(UUID articleId, LocalDate firstSeen, BigDecimal onHand, BigDecimal minQuantity,
                             BigDecimal maxQuantity, double[] consumed, BigDecimal openingStock,
                             List<StockDayView> stockDays, String minMode) {}

    record StockDayView(int day, BigDecimal open, BigDecimal close, BigDecimal low, Integer outAt,
                        Integer lastSaleAt, Integer lastOutAt) {}

    record AutoMinimumView(UUID articleId, BigDecimal manualMin, BigDecimal manualMax, Instant minChangedAt,
                           String minChangedBy, Instant manualOverAutoAt, BigDecimal shadowMin, BigDecimal shadowMax,
                           int weeksOfData, boolean eligible, boolean active, Instant switchedAt,
                           BigDecimal appliedMin, BigDecimal appliedMax, BigDecimal effectiveMin,
                           BigDecimal effectiveMax, String mode, String model, String reason, LocalDate computedOn) {}

    record AutoMinimumUpdate(UUID articleId, BigDecimal shadowMin, BigDecimal shadowMax, int weeksOfData,
                             boolean eligible, boolean active, Instant switchedAt, BigDecimal appliedMin,
                             BigDecimal appliedMax, String model, String reason, LocalDate computedOn,
                             String changedBy) {}

    record AutoMinimumBatch(List<AutoMinimumUpdate> items) {}

    record AutoMinimumWritten(int changed, int unchanged) {}

    record MinChangeView(Instant changedAt, String kind, BigDecimal oldMin, BigDecimal oldMax,
                         BigDecimal newMin, BigDecimal newMax, String changedBy, String note, UUID articleId) {}

    record WmsCollectionView(LocalDate date, List<WmsCollectionLineView> lines) {}

    record WmsCollectionLineView(UUID articleId, BigDecimal requested, BigDecimal available, BigDecimal needed) {}

    record LocationView(UUID id, String code, String name, String address) {}

    static final Map<String, String> TYPE_LABELS = Map.ofEntries(
            Map.entry("DELIVERY", "Доставка"),
            Map.entry("SALE", "Продажба"),
            Map.entry("SALE_RETURN", "Връщане от клиент"),
            Map.entry("WRITE_OFF", "Брак"),
            Map.entry("TRANSFER_IN", "Прехвърляне - вход"),
            Map.entry("TRANSFER_OUT", "Прехвърляне - изход"),
            Map.entry("PRODUCTION", "Производство"),
            Map.entry("PRODUCTION_CONSUMPTION", "Вложено в производство"),
            Map.entry("STOCK_TAKE_SURPLUS", "Излишък при инвентаризация"),
            Map.entry("STOCK_TAKE_SHORTAGE", "Липса при инвентаризация"));

    static final Map<String, String> ORIGIN_LABELS = Map.of(
            "DELIVERY", "Доставка",
            "TRANSFER", "Прехвърляне",
            "PRODUCTION", "Производство",
            "STOCK_TAKE", "Инвентаризация",
            "SALE_RETURN", "Връщане от клиент",
            "BACKORDER", "Продадено без наличност");

    static final Map<String, String> REASON_LABELS = Map.of(
            "EXPIRED", "Изтекъл срок на годност",
            "DAMAGED", "Повредена стока / опаковка",
            "RETURNED_TO_SUPPLIER", "Върната на доставчика",
            "OTHER", "Друго");

    static final Map<String, String> DISPOSAL_LABELS = Map.of(
            "RETURNED_TO_SUPPLIER", "Върната на доставчика",
            "DESTROYED", "Унищожена",
            "DONATED", "Дарена",
            "ANIMAL_FEED", "За храна на животни",
            "OTHER", "Друго");

    private final Store store;

    InventoryApi(Store store) {
        this.store = store;
    }

    void register(StubServer server) {
        server.route("POST", "/api/inventory/deliveries", this::recordDelivery);
        server.route("POST", "/api/inventory/write-offs", this::writeOff);
        server.route("GET", "/api/inventory/articles/{articleId}/stock", this::stockLevel);
        server.route("GET", "/api/inventory/articles/{articleId}/lots", this::articleLots);
        server.route("GET", "/api/inventory/documents/{documentId}/lots", this::documentLots);
        server.route("GET", "/api/inventory/batches/{batchId}/movements", this::lotMovements);
        server.route("GET", "/api/inventory/articles/{articleId}/write-offs", this::articleWriteOffs);
        server.route("GET", "/api/inventory/write-offs", this::writeOffs);
        server.route("GET", "/api/inventory/movements", this::movementsByReference);
        server.route("GET", "/api/inventory/demand/daily", this::dailyDemand);
        server.route("GET", "/api/inventory/auto-minimums", r -> autoMinimums());
        server.route("PUT", "/api/inventory/auto-minimums", this::writeAutoMinimums);
        server.route("GET", "/api/inventory/articles/{articleId}/stock-settings/changes", this::minChanges);
        server.route("GET", "/api/inventory/stock-settings/changes", this::recentMinChanges);
        server.route("GET", "/api/inventory/wms/collection", this::wmsCollection);
        server.route("GET", "/api/inventory/locations/{id}", this::location);
    }

    // ------------------------------------------------------------------ writes

    private Object recordDelivery(Req req) throws Exception {
        Store.DeliveryIn in = req.body(Store.DeliveryIn.class);
        synchronized (store) {
            Store.Lot lot = store.receive(in, req.who("склад"));
            return new BatchView(lot.batchId, lot.articleId, lot.batchNumber);
        }
    }

    private Object writeOff(Req req) throws Exception {
        Store.WriteOffIn in = req.body(Store.WriteOffIn.class);
        synchronized (store) {
            store.writeOff(in, req.who("склад"));
            return null;
        }
    }

    // ------------------------------------------------------------------ stock and lots

    private Object stockLevel(Req req) {
        UUID article = req.uuidVar("articleId");
        synchronized (store) {
            List<BatchLevelView> active = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (Store.Lot lot : byDelivery(store.lots.values())) {
                if (lot.articleId.equals(article) && lot.remainingQuantity.signum() > 0) {
                    active.add(new BatchLevelView(lot.batchId, lot.batchNumber, lot.purchasePrice, lot.remainingQuantity,
                            lot.expiryDate));
                    total = total.add(lot.remainingQuantity);
                }
            }
            return new StockLevelView(article, total, active);
        }
    }

    private Object articleLots(Req req) {
        UUID article = req.uuidVar("articleId");
        synchronized (store) {
            if (!store.products.containsKey(article) && store.lots.values().stream().noneMatch(l -> l.articleId.equals(article))) {
                throw new NoSuchElementException("Складът не познава артикул " + article);
            }
            List<LotView> out = new ArrayList<>();
            for (Store.Lot lot : byDelivery(store.lots.values())) if (lot.articleId.equals(article)) out.add(view(lot));
            return out;
        }
    }

    private Object documentLots(Req req) {
        UUID document = req.uuidVar("documentId");
        synchronized (store) {
            List<LotView> out = new ArrayList<>();
            for (Store.Lot lot : byDelivery(store.lots.values())) {
                if (document.equals(lot.sourceDocumentId)) out.add(view(lot));
            }
            return out;
        }
    }

    private Object lotMovements(Req req) {
        UUID batch = req.uuidVar("batchId");
        int page = Objects.requireNonNullElse(req.intParam("page"), 0);
        int size = Objects.requireNonNullElse(req.intParam("size"), 50);
        if (page < 0) throw StubServer.badRequest("page трябва да е 0 или повече.");
        if (size < 1 || size > 500) throw StubServer.badRequest("size трябва да е между 1 и 500.");
        synchronized (store) {
            Store.Lot lot = store.lots.get(batch);
            if (lot == null) throw new NoSuchElementException("Няма партида с id " + batch);
            List<Store.Movement> all = new ArrayList<>(lot.movements);
            all.sort(Comparator.comparing((Store.Movement m) -> m.occurredAt));
            long fromIndex = (long) page * size;
            List<LotMovementView> items = new ArrayList<>();
            for (long i = fromIndex; i < Math.min(all.size(), fromIndex + size); i++) items.add(view(all.get((int) i)));
            return new LotMovementPageView(items, fromIndex + size < all.size(), all.size());
        }
    }

    private Object articleWriteOffs(Req req) {
        UUID article = req.uuidVar("articleId");
        synchronized (store) {
            List<WriteOffView> out = new ArrayList<>();
            for (Store.WriteOff w : store.writeOffs) if (w.lot.articleId.equals(article)) out.add(view(w));
            return out;
        }
    }

    private Object writeOffs(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        synchronized (store) {
            List<WriteOffView> out = new ArrayList<>();
            for (Store.WriteOff w : store.writeOffs) {
                LocalDate d = Store.dayOf(w.writtenOffAt);
                if (!d.isBefore(from) && !d.isAfter(to)) out.add(view(w));
            }
            return out;
        }
    }

    private Object movementsByReference(Req req) {
        Set<String> refs = new HashSet<>();
        for (String r : req.params("reference")) {
            for (String part : r.split(",")) if (!part.isBlank()) refs.add(part.trim());
        }
        synchronized (store) {
            List<LotMovementView> out = new ArrayList<>();
            if (refs.isEmpty()) return out;
            for (Store.Movement m : store.movements) if (m.reference != null && refs.contains(m.reference)) out.add(view(m));
            return out;
        }
    }

    // ------------------------------------------------------------------ daily demand ledger

    private Object dailyDemand(Req req) {
        UUID locationId = req.uuidParam("locationId");
        if (locationId == null) throw StubServer.badRequest("Липсва параметър 'locationId'.");
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        if (to.isBefore(from)) throw StubServer.badRequest("'to' е преди 'from'.");
        long span = ChronoUnit.DAYS.between(from, to) + 1;
        if (span > 1500) throw StubServer.badRequest("Периодът е повече от 1500 дни.");
        synchronized (store) {
            store.location(locationId);
            Instant start = Store.startOf(from);
            Instant end = Store.startOf(to.plusDays(1));
            // the location's movements per article, in time order
            Map<UUID, List<Store.Movement>> byArticle = new LinkedHashMap<>();
            Map<UUID, BigDecimal> onHand = new LinkedHashMap<>();
            for (Store.Lot lot : store.lots.values()) {
                if (!lot.locationId.equals(locationId)) continue;
                byArticle.computeIfAbsent(lot.articleId, k -> new ArrayList<>()).addAll(lot.movements);
                onHand.merge(lot.articleId, lot.remainingQuantity, BigDecimal::add);
            }
            Set<LocalDate> openDays = new java.util.TreeSet<>();
            List<ArticleDemandView> articles = new ArrayList<>();
            for (Map.Entry<UUID, List<Store.Movement>> e : byArticle.entrySet()) {
                UUID article = e.getKey();
                List<Store.Movement> ms = e.getValue();
                ms.sort(Comparator.comparing((Store.Movement m) -> m.occurredAt));
                double[] consumed = new double[(int) span];
                BigDecimal level = BigDecimal.ZERO;
                LocalDate firstSeen = ms.isEmpty() ? null : Store.dayOf(ms.get(0).occurredAt);
                int i = 0;
                while (i < ms.size() && ms.get(i).occurredAt.isBefore(start)) level = level.add(ms.get(i++).quantity);
                BigDecimal opening = level;
                TreeMap<Integer, List<Store.Movement>> perDay = new TreeMap<>();
                for (; i < ms.size() && ms.get(i).occurredAt.isBefore(end); i++) {
                    Store.Movement m = ms.get(i);
                    int day = (int) ChronoUnit.DAYS.between(from, Store.dayOf(m.occurredAt));
                    perDay.computeIfAbsent(day, k -> new ArrayList<>()).add(m);
                    if ("SALE".equals(m.type)) {
                        consumed[day] += m.quantity.negate().doubleValue();
                        openDays.add(from.plusDays(day));
                    } else if ("SALE_RETURN".equals(m.type)) {
                        consumed[day] -= m.quantity.doubleValue();
                    }
                }
                for (int d = 0; d < consumed.length; d++) consumed[d] = Math.round(consumed[d] * 1000) / 1000.0;
                List<StockDayView> stockDays = new ArrayList<>();
                for (Map.Entry<Integer, List<Store.Movement>> day : perDay.entrySet()) {
                    BigDecimal open = level;
                    BigDecimal low = level;
                    Integer outAt = null, lastOutAt = null, lastSaleAt = null;
                    for (Store.Movement m : day.getValue()) {
                        BigDecimal before = level;
                        level = level.add(m.quantity);
                        if (level.compareTo(low) < 0) low = level;
                        int minute = minuteOf(m.occurredAt);
                        if ("SALE".equals(m.type)) lastSaleAt = minute;
                        if (before.signum() > 0 && level.signum() <= 0) {
                            if (outAt == null) outAt = minute;
                            lastOutAt = minute;
                        }
                    }
                    stockDays.add(new StockDayView(day.getKey(), Store.qty(open), Store.qty(level), Store.qty(low),
                            outAt, lastSaleAt, lastOutAt));
                }
                Store.StockSetting st = store.stockSettings.get(article);
                articles.add(new ArticleDemandView(article, firstSeen, Store.qty(onHand.get(article)),
                        st == null ? null : st.effectiveMin(), st == null ? null : st.effectiveMax(), consumed,
                        Store.qty(opening), stockDays, st == null ? null : mode(st)));
            }
            return new DailyDemandView(locationId, from, to, new ArrayList<>(openDays), articles);
        }
    }

    private static int minuteOf(Instant at) {
        LocalTime t = at.atZone(Store.ZONE).toLocalTime();
        return t.getHour() * 60 + t.getMinute();
    }

    // ------------------------------------------------------------------ auto minimums

    private Object autoMinimums() {
        synchronized (store) {
            List<AutoMinimumView> out = new ArrayList<>();
            for (Store.StockSetting s : store.stockSettings.values()) out.add(view(s));
            return out;
        }
    }

    private Object writeAutoMinimums(Req req) throws Exception {
        AutoMinimumBatch batch = req.body(AutoMinimumBatch.class);
        if (batch.items() == null) throw StubServer.badRequest("Липсва 'items'.");
        String caller = req.who("purchase-service");
        synchronized (store) {
            for (AutoMinimumUpdate u : batch.items()) {
                if (u == null || u.articleId() == null) throw StubServer.badRequest("Ред без articleId.");
            }
            int changed = 0, unchanged = 0;
            for (AutoMinimumUpdate u : batch.items()) {
                Store.StockSetting s = store.setting(u.articleId());
                boolean wasActive = s.active;
                BigDecimal oldMin = s.effectiveMin(), oldMax = s.effectiveMax();
                boolean same = same(s.shadowMin, u.shadowMin()) && same(s.shadowMax, u.shadowMax())
                        && s.weeksOfData == u.weeksOfData() && s.eligible == u.eligible() && s.active == u.active()
                        && Objects.equals(s.switchedAt, u.switchedAt()) && same(s.appliedMin, u.appliedMin())
                        && same(s.appliedMax, u.appliedMax()) && Objects.equals(s.model, u.model())
                        && Objects.equals(s.reason, u.reason()) && Objects.equals(s.computedOn, u.computedOn());
                if (same) {
                    unchanged++;
                    continue;
                }
                changed++;
                s.shadowMin = u.shadowMin();
                s.shadowMax = u.shadowMax();
                s.weeksOfData = u.weeksOfData();
                s.eligible = u.eligible();
                s.active = u.active();
                s.switchedAt = u.switchedAt();
                s.appliedMin = u.appliedMin();
                s.appliedMax = u.appliedMax();
                s.model = u.model();
                s.reason = u.reason();
                s.computedOn = u.computedOn();
                if (!same(oldMin, s.effectiveMin()) || !same(oldMax, s.effectiveMax())) {
                    String kind = wasActive && !s.active ? "AUTO_OFF" : "AUTO_APPLIED";
                    store.minChanges.add(new Store.MinChange(store.now(), kind, oldMin, oldMax, s.effectiveMin(),
                            s.effectiveMax(), u.changedBy() == null || u.changedBy().isBlank() ? caller : u.changedBy(),
                            u.reason(), u.articleId()));
                }
            }
            return new AutoMinimumWritten(changed, unchanged);
        }
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    private Object minChanges(Req req) {
        UUID article = req.uuidVar("articleId");
        synchronized (store) {
            List<MinChangeView> out = new ArrayList<>();
            for (Store.MinChange c : newestFirst()) if (article.equals(c.articleId())) out.add(view(c));
            return out;
        }
    }

    private Object recentMinChanges(Req req) {
        int limit = Objects.requireNonNullElse(req.intParam("limit"), 50);
        if (limit < 1 || limit > 1000) throw StubServer.badRequest("limit трябва да е между 1 и 1000.");
        synchronized (store) {
            List<MinChangeView> out = new ArrayList<>();
            for (Store.MinChange c : newestFirst()) {
                if (out.size() >= limit) break;
                out.add(view(c));
            }
            return out;
        }
    }

    private List<Store.MinChange> newestFirst() {
        List<Store.MinChange> all = new ArrayList<>(store.minChanges);
        all.sort(Comparator.comparing(Store.MinChange::changedAt).reversed());
        return all;
    }

    // ------------------------------------------------------------------ WMS and locations

    private Object wmsCollection(Req req) {
        LocalDate date = req.requiredDate("date");
        synchronized (store) {
            UUID warehouse = null;
            for (Store.Location l : store.locations.values()) {
                if ("WAREHOUSE".equals(l.kind)) {
                    warehouse = l.id;
                    break;
                }
            }
            if (warehouse == null) warehouse = Store.DEFAULT_LOCATION;
            Map<UUID, BigDecimal> requested = new LinkedHashMap<>();
            for (Store.WmsOrder o : store.wmsOrders) {
                if (o.deliveryDate.equals(date) && !warehouse.equals(o.storeId)) {
                    o.lines.forEach((article, q) -> requested.merge(article, q, BigDecimal::add));
                }
            }
            List<WmsCollectionLineView> lines = new ArrayList<>();
            for (Map.Entry<UUID, BigDecimal> e : requested.entrySet()) {
                BigDecimal available = store.onHand(e.getKey(), warehouse).max(BigDecimal.ZERO);
                BigDecimal needed = e.getValue().subtract(available).max(BigDecimal.ZERO);
                lines.add(new WmsCollectionLineView(e.getKey(), e.getValue(), Store.qty(available), Store.qty(needed)));
            }
            return new WmsCollectionView(date, lines);
        }
    }

    private Object location(Req req) {
        UUID id = req.uuidVar("id");
        synchronized (store) {
            Store.Location l = store.locations.get(id);
            if (l == null) throw new NoSuchElementException("Няма обект с id " + id);
            return new LocationView(l.id, l.code, l.name, l.address);
        }
    }

    // ------------------------------------------------------------------ views

    private static List<Store.Lot> byDelivery(java.util.Collection<Store.Lot> lots) {
        List<Store.Lot> out = new ArrayList<>(lots);
        out.sort(Comparator.comparing((Store.Lot l) -> l.deliveryDate).thenComparing(l -> l.createdAt));
        return out;
    }

    private String locationName(UUID id) {
        Store.Location l = store.locations.get(id);
        return l == null ? null : l.name;
    }

    LotView view(Store.Lot lot) {
        Map<String, BigDecimal> totals = new TreeMap<>();
        Instant first = null, last = null;
        for (Store.Movement m : lot.movements) {
            totals.merge(m.type, m.quantity.abs(), BigDecimal::add);
            if (first == null || m.occurredAt.isBefore(first)) first = m.occurredAt;
            if (last == null || m.occurredAt.isAfter(last)) last = m.occurredAt;
        }
        totals.replaceAll((k, v) -> Store.qty(v));
        return new LotView(lot.batchId, lot.articleId, lot.locationId, locationName(lot.locationId), lot.batchNumber,
                lot.supplierBatchReference, lot.supplierId, lot.producerName, lot.producerLocation, lot.countryOfOrigin,
                lot.purchasePrice, Store.qty(lot.receivedQuantity), Store.qty(lot.remainingQuantity), lot.deliveryDate,
                lot.expiryDate, lot.status(), lot.createdAt, lot.sourceType, lot.sourceDocumentId,
                lot.sourceDocumentNumber, lot.sourceLineId, lot.originBatchId, lot.origin,
                ORIGIN_LABELS.getOrDefault(lot.origin, lot.origin), totals, lot.movements.size(), first, last,
                lot.inboundReference, lot.inboundNote);
    }

    LotMovementView view(Store.Movement m) {
        Store.Lot lot = m.lot;
        return new LotMovementView(m.id, lot.batchId, lot.articleId, lot.locationId, m.type,
                TYPE_LABELS.getOrDefault(m.type, m.type), Store.qty(m.quantity), m.reference, m.note, m.performedBy,
                m.occurredAt, lot.batchNumber, lot.supplierBatchReference, lot.expiryDate);
    }

    WriteOffView view(Store.WriteOff w) {
        Store.Lot lot = w.lot;
        return new WriteOffView(w.id, lot.articleId, lot.batchId, lot.batchNumber, lot.supplierBatchReference,
                lot.expiryDate, lot.purchasePrice, lot.locationId, locationName(lot.locationId), Store.qty(w.quantity),
                w.reason, REASON_LABELS.getOrDefault(w.reason, w.reason), w.notes, w.reference, w.disposalMethod,
                w.disposalMethod == null ? null : DISPOSAL_LABELS.getOrDefault(w.disposalMethod, w.disposalMethod),
                w.performedBy, w.writtenOffAt);
    }

    static String mode(Store.StockSetting s) {
        return s.auto() ? "AUTO" : "MANUAL";
    }

    static AutoMinimumView view(Store.StockSetting s) {
        return new AutoMinimumView(s.articleId, s.manualMin, s.manualMax, s.minChangedAt, s.minChangedBy,
                s.manualOverAutoAt, s.shadowMin, s.shadowMax, s.weeksOfData, s.eligible, s.active, s.switchedAt,
                s.appliedMin, s.appliedMax, s.effectiveMin(), s.effectiveMax(), mode(s), s.model, s.reason, s.computedOn);
    }

    static MinChangeView view(Store.MinChange c) {
        return new MinChangeView(c.changedAt(), c.kind(), c.oldMin(), c.oldMax(), c.newMin(), c.newMax(),
                c.changedBy(), c.note(), c.articleId());
    }
}
