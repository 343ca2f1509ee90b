/*
 * STAND-IN, not product code. The in-memory state of the stand-in server for inventory-, partner-,
 * product- and sales-service: the model and the operations that change it (deliveries, write-offs,
 * sales taking stock FIFO, returns, invoices, shifts, cash movements). Seed fills it at start; the
 * HTTP handlers and tests change it through the same methods. Every public method locks the store.
 */
package bg.market.stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

/** The shared state; every sibling-service view is computed from it. */
public final class Store {

    /** Where data without a location is filed: the shop location, purchase-service's default location too. */
    public static final UUID DEFAULT_LOCATION = UUID.fromString("10000000-0000-4000-8000-000000000001");
    public static final ZoneId ZONE = ZoneId.of("Europe/Sofia");

    final Clock clock;

    Store(Clock clock) {
        this.clock = clock;
    }

    /** The shop's day now (Europe/Sofia). */
    public LocalDate today() {
        return LocalDate.now(clock.withZone(ZONE));
    }

    Instant now() {
        return clock.instant();
    }

    static LocalDate dayOf(Instant at) {
        return at == null ? null : at.atZone(ZONE).toLocalDate();
    }

    static Instant at(LocalDate day, LocalTime time) {
        return day.atTime(time).atZone(ZONE).toInstant();
    }

    static Instant startOf(LocalDate day) {
        return day.atStartOfDay(ZONE).toInstant();
    }

    static UUID uuid(String... parts) {
        return UUID.nameUUIDFromBytes(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
    }

    static BigDecimal money(BigDecimal v) {
        return v == null ? null : v.setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal qty(BigDecimal v) {
        return v == null ? null : v.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    // ================================================================== partner-service

    public static final class Company {
        public String name, eik, vatNumber, address, city, phone, email, managerName, foodAgencyNumber;
    }

    public static final class Partner {
        public UUID id;
        public String name;
        public boolean supplier;
        public String eik, vatNumber, address, city, phone, email, bankAccount, phoneSecond;
        public Instant registryCheckedAt;
        public String foodAgencyNumber, mol, registeredAddress, deliveryDays;
        public String contactPerson, bankName, bic, website;
        /** Remembered spellings on documents: normalized name → who remembered it. */
        public final Map<String, String> documentNames = new LinkedHashMap<>();
    }

    public Company company = new Company();
    public final Map<UUID, Partner> partners = new LinkedHashMap<>();

    // ================================================================== product-service

    public static final class Group {
        public UUID id;
        public String name;
        public UUID parentId;
        public Integer sortOrder;
    }

    public static final class Bundle {
        public UUID id;
        public UUID parentArticleId;
        public String unitOfMeasure;
        public Integer quantityPerBundle;
        public boolean active = true;
    }

    public static final class Product {
        public UUID id;
        public String name;
        public BigDecimal purchasePrice, vatPercent;
        /** Retail price with VAT, used when the seed generates sales. */
        public BigDecimal salePrice;
        public Integer pluCode;
        public List<String> barcodes = new ArrayList<>();
        public boolean weighted;
        public String unitOfMeasure, brand;
        public BigDecimal weight;
        public String weightUnit;
        public BigDecimal percent;
        public String specification;
        public List<String> groupNames = new ArrayList<>();
        public boolean composite, active = true;
        public String manufacturerName, countryOfOrigin;
        public final List<Bundle> bundles = new ArrayList<>();
    }

    public static final class SupplierName {
        public UUID id;
        public UUID articleId, supplierId;
        public String supplierName, documentName, normalized;
        public int timesSeen;
    }

    public static final class Merge {
        public UUID id, targetArticleId, mergedArticleId;
        public final List<Map<String, Object>> lateReports = new ArrayList<>();
    }

    public record PriceChange(UUID articleId, BigDecimal oldPrice, BigDecimal newPrice, String performedBy,
                              String reason, Instant at) {}

    public final Map<UUID, Group> groups = new LinkedHashMap<>();
    public final Map<UUID, Product> products = new LinkedHashMap<>();
    public final List<SupplierName> supplierNames = new ArrayList<>();
    public final Map<UUID, Merge> merges = new LinkedHashMap<>();
    public final List<PriceChange> priceChanges = new ArrayList<>();

    Product product(UUID id) {
        Product p = id == null ? null : products.get(id);
        if (p == null) throw new NoSuchElementException("Няма артикул с id " + id);
        return p;
    }

    /** Lower case, letters and digits only, single spaces: how remembered names are compared. */
    static String normalize(String text) {
        if (text == null) return "";
        return text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]+", " ").trim();
    }

    // ================================================================== inventory-service

    public static final class Location {
        public UUID id;
        public String code, name, address;
        /** SHOP or WAREHOUSE; WMS collection counts what the first WAREHOUSE has. */
        public String kind = "SHOP";
    }

    public static final class Lot {
        public UUID batchId, articleId, locationId;
        public String batchNumber, supplierBatchReference;
        public UUID supplierId;
        public String producerName, producerLocation, countryOfOrigin;
        public BigDecimal purchasePrice, receivedQuantity, remainingQuantity;
        public Instant deliveryDate;
        public LocalDate expiryDate;
        public Instant createdAt;
        public String sourceType;
        public UUID sourceDocumentId;
        public String sourceDocumentNumber;
        public UUID sourceLineId, originBatchId;
        public String origin, inboundReference, inboundNote;
        public final List<Movement> movements = new ArrayList<>();

        public String status() {
            int s = remainingQuantity.signum();
            if (s != 0) return "ACTIVE";
            Movement last = movements.isEmpty() ? null : movements.get(movements.size() - 1);
            return last != null && "WRITE_OFF".equals(last.type) ? "WRITTEN_OFF" : "DEPLETED";
        }
    }

    public static final class Movement {
        public UUID id;
        public Lot lot;
        public String type;
        /** Signed: positive in, negative out. */
        public BigDecimal quantity;
        public String reference, note, performedBy;
        public Instant occurredAt;
    }

    public static final class WriteOff {
        public UUID id;
        public Lot lot;
        public BigDecimal quantity;
        public String reason, notes, reference, disposalMethod, performedBy;
        public Instant writtenOffAt;
    }

    public static final class StockSetting {
        public UUID articleId;
        public BigDecimal manualMin, manualMax;
        public Instant minChangedAt;
        public String minChangedBy;
        public Instant manualOverAutoAt;
        public BigDecimal shadowMin, shadowMax;
        public int weeksOfData;
        public boolean eligible, active;
        public Instant switchedAt;
        public BigDecimal appliedMin, appliedMax;
        public String model, reason;
        public LocalDate computedOn;

        public boolean auto() {
            return active && appliedMin != null;
        }

        public BigDecimal effectiveMin() {
            return auto() ? appliedMin : manualMin;
        }

        public BigDecimal effectiveMax() {
            return auto() ? appliedMax : manualMax;
        }
    }

    public record MinChange(Instant changedAt, String kind, BigDecimal oldMin, BigDecimal oldMax,
                            BigDecimal newMin, BigDecimal newMax, String changedBy, String note, UUID articleId) {}

    public static final class WmsOrder {
        public UUID id, storeId;
        public LocalDate deliveryDate;
        public final Map<UUID, BigDecimal> lines = new LinkedHashMap<>();
    }

    public final Map<UUID, Location> locations = new LinkedHashMap<>();
    public final Map<UUID, Lot> lots = new LinkedHashMap<>();
    public final List<Movement> movements = new ArrayList<>();
    public final List<WriteOff> writeOffs = new ArrayList<>();
    public final Map<UUID, StockSetting> stockSettings = new LinkedHashMap<>();
    public final List<MinChange> minChanges = new ArrayList<>();
    public final List<WmsOrder> wmsOrders = new ArrayList<>();
    private int batchSeq = 1;

    Location location(UUID id) {
        Location l = locations.get(id == null ? DEFAULT_LOCATION : id);
        if (l == null) throw new NoSuchElementException("Няма обект (склад) с id " + id);
        return l;
    }

    /** A delivery as inventory-service receives it. */
    public record DeliveryIn(UUID articleId, String batchNumber, UUID supplierId, String supplierBatchReference,
                             String producerName, String producerLocation, String countryOfOrigin,
                             BigDecimal purchasePrice, BigDecimal quantity, Instant deliveryDate,
                             LocalDate expiryDate, UUID locationId, UUID sourceDocumentId,
                             String sourceDocumentNumber, UUID sourceLineId) {}

    /**
     * Books a delivery: a new lot with its DELIVERY movement. A second booking of the same source
     * line answers the lot booked the first time.
     */
    public synchronized Lot receive(DeliveryIn d, String performedBy) {
        if (d.articleId() == null) throw new IllegalArgumentException("Липсва articleId.");
        if (d.quantity() == null || d.quantity().signum() <= 0) {
            throw new IllegalArgumentException("Количеството на доставката трябва да е положително.");
        }
        product(d.articleId());
        Location where = location(d.locationId());
        if (d.sourceDocumentId() != null && d.sourceLineId() != null) {
            for (Lot lot : lots.values()) {
                if (d.sourceDocumentId().equals(lot.sourceDocumentId) && d.sourceLineId().equals(lot.sourceLineId)) {
                    return lot;
                }
            }
        }
        Instant when = d.deliveryDate() == null ? now() : d.deliveryDate();
        Lot lot = new Lot();
        lot.batchId = UUID.randomUUID();
        lot.articleId = d.articleId();
        lot.locationId = where.id;
        lot.batchNumber = d.batchNumber() == null || d.batchNumber().isBlank()
                ? String.format("L%s-%04d", dayOf(when).toString().replace("-", "").substring(2), batchSeq++)
                : d.batchNumber().trim();
        lot.supplierBatchReference = d.supplierBatchReference();
        lot.supplierId = d.supplierId();
        lot.producerName = d.producerName();
        lot.producerLocation = d.producerLocation();
        lot.countryOfOrigin = d.countryOfOrigin();
        lot.purchasePrice = d.purchasePrice();
        lot.receivedQuantity = d.quantity();
        lot.remainingQuantity = BigDecimal.ZERO;
        lot.deliveryDate = when;
        lot.expiryDate = d.expiryDate();
        lot.createdAt = now().isBefore(when) ? when : now();
        lot.sourceType = d.sourceDocumentId() == null ? null : "PURCHASE_INVOICE";
        lot.sourceDocumentId = d.sourceDocumentId();
        lot.sourceDocumentNumber = d.sourceDocumentNumber();
        lot.sourceLineId = d.sourceLineId();
        lot.origin = "DELIVERY";
        lot.inboundReference = d.sourceDocumentNumber();
        lots.put(lot.batchId, lot);
        move(lot, "DELIVERY", d.quantity(),
                d.sourceDocumentNumber() == null || d.sourceDocumentNumber().isBlank() ? "delivery" : d.sourceDocumentNumber(),
                null, performedBy, when);
        return lot;
    }

    Movement move(Lot lot, String type, BigDecimal signed, String reference, String note, String by, Instant at) {
        Movement m = new Movement();
        m.id = UUID.randomUUID();
        m.lot = lot;
        m.type = type;
        m.quantity = signed;
        m.reference = reference;
        m.note = note;
        m.performedBy = by;
        m.occurredAt = at;
        lot.movements.add(m);
        lot.remainingQuantity = lot.remainingQuantity.add(signed);
        movements.add(m);
        return m;
    }

    /** A write-off as inventory-service receives it. */
    public record WriteOffIn(UUID articleId, UUID batchId, BigDecimal quantity, String reason, String notes,
                             UUID locationId, String reference, String disposalMethod) {}

    /** Writes stock off the given lot, or FIFO over the article's lots at the location. */
    public synchronized List<WriteOff> writeOff(WriteOffIn w, String performedBy) {
        if (w.articleId() == null) throw new IllegalArgumentException("Липсва articleId.");
        if (w.quantity() == null || w.quantity().signum() <= 0) {
            throw new IllegalArgumentException("Количеството за брак трябва да е положително.");
        }
        if (w.reason() == null || w.reason().isBlank()) throw new IllegalArgumentException("Липсва причина за брака.");
        product(w.articleId());
        Instant when = now();
        List<Lot> from = new ArrayList<>();
        if (w.batchId() != null) {
            Lot lot = lots.get(w.batchId());
            if (lot == null) throw new NoSuchElementException("Няма партида с id " + w.batchId());
            if (!lot.articleId.equals(w.articleId())) {
                throw new IllegalArgumentException("Партида " + lot.batchNumber + " не е на този артикул.");
            }
            if (lot.remainingQuantity.compareTo(w.quantity()) < 0) {
                throw new IllegalArgumentException("В партида " + lot.batchNumber + " има "
                        + lot.remainingQuantity.stripTrailingZeros().toPlainString() + ", не може да се бракуват "
                        + w.quantity().stripTrailingZeros().toPlainString() + ".");
            }
            from.add(lot);
        } else {
            Location where = location(w.locationId());
            BigDecimal have = BigDecimal.ZERO;
            for (Lot lot : fifo(w.articleId(), where.id)) {
                from.add(lot);
                have = have.add(lot.remainingQuantity);
            }
            if (have.compareTo(w.quantity()) < 0) {
                throw new IllegalArgumentException("Наличността на артикула в " + where.name + " е "
                        + have.stripTrailingZeros().toPlainString() + ", не може да се бракуват "
                        + w.quantity().stripTrailingZeros().toPlainString() + ".");
            }
        }
        List<WriteOff> done = new ArrayList<>();
        BigDecimal left = w.quantity();
        for (Lot lot : from) {
            if (left.signum() <= 0) break;
            BigDecimal take = left.min(lot.remainingQuantity);
            if (take.signum() <= 0) continue;
            move(lot, "WRITE_OFF", take.negate(), w.reference(), "Брак: " + w.reason(), performedBy, when);
            WriteOff r = new WriteOff();
            r.id = UUID.randomUUID();
            r.lot = lot;
            r.quantity = take;
            r.reason = w.reason();
            r.notes = w.notes();
            r.reference = w.reference();
            r.disposalMethod = w.disposalMethod();
            r.performedBy = performedBy;
            r.writtenOffAt = when;
            writeOffs.add(r);
            done.add(r);
            left = left.subtract(take);
        }
        return done;
    }

    /** The article's lots at a location with stock, oldest delivery first. */
    List<Lot> fifo(UUID articleId, UUID locationId) {
        List<Lot> out = new ArrayList<>();
        for (Lot lot : lots.values()) {
            if (lot.articleId.equals(articleId) && lot.locationId.equals(locationId) && lot.remainingQuantity.signum() > 0) {
                out.add(lot);
            }
        }
        out.sort(Comparator.comparing((Lot l) -> l.deliveryDate).thenComparing(l -> l.createdAt));
        return out;
    }

    /** Current stock of an article at a location. */
    public synchronized BigDecimal onHand(UUID articleId, UUID locationId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Lot lot : lots.values()) {
            if (lot.articleId.equals(articleId) && lot.locationId.equals(locationId)) sum = sum.add(lot.remainingQuantity);
        }
        return sum;
    }

    StockSetting setting(UUID articleId) {
        return stockSettings.computeIfAbsent(articleId, id -> {
            StockSetting s = new StockSetting();
            s.articleId = id;
            return s;
        });
    }

    /** Adds a shop's WMS order for a delivery date (what the WMS collection report sums). */
    public synchronized WmsOrder addWmsOrder(UUID storeId, LocalDate deliveryDate, Map<UUID, BigDecimal> lines) {
        WmsOrder o = new WmsOrder();
        o.id = uuid("wms", String.valueOf(storeId), String.valueOf(deliveryDate), String.valueOf(wmsOrders.size()));
        o.storeId = storeId;
        o.deliveryDate = deliveryDate;
        o.lines.putAll(lines);
        wmsOrders.add(o);
        return o;
    }

    // ================================================================== sales-service

    public static final class Register {
        public UUID id;
        public String name;
        public UUID locationId;
        public String deviceSerial;
        public int tillCode;
        int receiptSeq = 1;
        int fiscalSeq = 1;
        int zSeq = 1;
    }

    public static final class CashMovement {
        public UUID id;
        public String kind;
        public BigDecimal amount;
        public String reason;
        public Instant at;
        public UUID sourceId;
    }

    public static final class Shift {
        public UUID id;
        public Register register;
        public Instant openedAt, closedAt;
        public String openedBy, closedBy;
        public BigDecimal startingCash, countedCash;
        public String zNumber;
        public final List<CashMovement> movements = new ArrayList<>();
        public final List<Sale> sales = new ArrayList<>();
        public final List<Sale> returns = new ArrayList<>();

        public boolean open() {
            return closedAt == null;
        }

        /** Starting cash + cash sales - cash returns + IN - OUT. */
        public BigDecimal expectedCash() {
            BigDecimal sum = startingCash == null ? BigDecimal.ZERO : startingCash;
            for (Sale s : sales) if ("CASH".equals(s.paymentMethod) && !"VOIDED".equals(s.status)) sum = sum.add(s.total());
            for (Sale s : returns) if ("CASH".equals(s.paymentMethod)) sum = sum.subtract(s.total());
            for (CashMovement m : movements) sum = "OUT".equals(m.kind) ? sum.subtract(m.amount) : sum.add(m.amount);
            return money(sum);
        }
    }

    public static final class SaleLine {
        public UUID id, articleId;
        public String articleName;
        public BigDecimal quantity, unitPrice, discountAmount = BigDecimal.ZERO, vatPercent;
        /** FIFO purchase cost of the quantity, or null when unknown. */
        public BigDecimal cost;

        public BigDecimal lineTotal() {
            return money(quantity.multiply(unitPrice).subtract(discountAmount == null ? BigDecimal.ZERO : discountAmount));
        }
    }

    public static final class Sale {
        public UUID id;
        public String status = "COMPLETED";
        public Instant createdAt, completedAt;
        public String cashierName;
        public Shift shift;
        public Register register;
        public UUID locationId;
        public String paymentMethod;
        public UUID buyerPartnerId;
        public String buyerName, buyerReceiver, buyerIdType, buyerIdNumber, buyerVatNumber, buyerAddress;
        public String returnedBy, returnReason, voidedBy, voidReason;
        public Instant returnedAt, voidedAt;
        public Shift returnShift;
        public String receiptNumber, fiscalReceiptNumber, fiscalDeviceSerial, unp;
        public final List<SaleLine> lines = new ArrayList<>();

        public BigDecimal total() {
            BigDecimal t = BigDecimal.ZERO;
            for (SaleLine l : lines) t = t.add(l.lineTotal());
            return money(t);
        }

        public boolean fiscalised() {
            return fiscalReceiptNumber != null;
        }
    }

    public static final class IssuedInvoice {
        public UUID id;
        public Sale sale;
        /** A4 or DEVICE. */
        public String kind;
        public String number;
        public Instant issuedAt;
        public String issuedBy;
        public Integer tillCode;
    }

    public static final class JournalEntry {
        public UUID id;
        /** PEST_CONTROL, INCOMING_CONTROL, TRACEABILITY … */
        public String kind;
        public LocalDate entryDate;
        public String completedBy;
        public Map<String, String> values = new LinkedHashMap<>();
        public UUID sourceId;
        public UUID attachmentId;
    }

    public record AuditEvent(UUID id, String type, UUID registerId, String details, String by, Instant at) {}

    public record WorkingDay(java.time.DayOfWeek dayOfWeek, String state, String opens, String closes, String text) {}

    public final Map<UUID, Register> registers = new LinkedHashMap<>();
    public final Map<UUID, Shift> shifts = new LinkedHashMap<>();
    public final Map<UUID, Sale> sales = new LinkedHashMap<>();
    public final List<IssuedInvoice> invoices = new ArrayList<>();
    public final List<JournalEntry> journal = new ArrayList<>();
    public final List<AuditEvent> auditEvents = new ArrayList<>();
    public final Map<UUID, List<WorkingDay>> workingWeeks = new LinkedHashMap<>();

    Register register(UUID id) {
        Register r = id == null ? null : registers.get(id);
        if (r == null) throw new NoSuchElementException("Няма каса с id " + id);
        return r;
    }

    Shift openShiftOf(UUID registerId) {
        for (Shift s : shifts.values()) if (s.register.id.equals(registerId) && s.open()) return s;
        return null;
    }

    /** Opens a shift on a register that has none open. */
    public synchronized Shift openShift(UUID shiftId, UUID registerId, Instant at, BigDecimal startingCash, String by) {
        Register r = register(registerId);
        if (openShiftOf(registerId) != null) throw new IllegalStateException("Касата \u201E" + r.name + "\u201C вече има отворена смяна.");
        Shift s = new Shift();
        s.id = shiftId == null ? UUID.randomUUID() : shiftId;
        s.register = r;
        s.openedAt = at;
        s.openedBy = by;
        s.startingCash = money(startingCash == null ? BigDecimal.ZERO : startingCash);
        shifts.put(s.id, s);
        return s;
    }

    /** Closes a shift with its Z report; a null count means the drawer held what was expected. */
    public synchronized Shift closeShift(UUID shiftId, Instant at, BigDecimal countedCash, String by) {
        Shift s = shifts.get(shiftId);
        if (s == null) throw new NoSuchElementException("Няма смяна с id " + shiftId);
        if (!s.open()) throw new IllegalStateException("Смяната вече е затворена.");
        s.closedAt = at;
        s.closedBy = by;
        s.countedCash = money(countedCash == null ? s.expectedCash() : countedCash);
        s.zNumber = String.format("%04d", s.register.zSeq++);
        return s;
    }

    /** A cash IN/OUT on the register's open shift. */
    public synchronized CashMovement cashMovement(UUID registerId, String kind, BigDecimal amount, UUID sourceId,
                                                  String reason, Instant at) {
        if (registerId == null) throw new IllegalArgumentException("Липсва registerId.");
        if (!"IN".equals(kind) && !"OUT".equals(kind)) throw new IllegalArgumentException("Видът трябва да е IN или OUT, не " + kind);
        if (amount == null || amount.signum() <= 0) throw new IllegalArgumentException("Сумата трябва да е положителна.");
        Register r = register(registerId);
        Shift s = openShiftOf(registerId);
        if (s == null) throw new IllegalStateException("Касата \u201E" + r.name + "\u201C няма отворена смяна.");
        if (sourceId != null) {
            for (Shift any : shifts.values()) {
                for (CashMovement m : any.movements) {
                    if (sourceId.equals(m.sourceId) && kind.equals(m.kind)) return m;
                }
            }
        }
        CashMovement m = new CashMovement();
        m.id = UUID.randomUUID();
        m.kind = kind;
        m.amount = money(amount);
        m.reason = reason;
        m.at = at == null ? now() : at;
        m.sourceId = sourceId;
        s.movements.add(m);
        return m;
    }

    Shift shiftOf(CashMovement m) {
        for (Shift s : shifts.values()) if (s.movements.contains(m)) return s;
        return null;
    }

    /** One line of a sale to record: a null price takes the product's sale price. */
    public record LineIn(UUID articleId, BigDecimal quantity, BigDecimal unitPrice) {}

    /**
     * Records a completed, fiscalised sale on the register's shift that is open at {@code at}
     * and takes its stock FIFO from the register's location as SALE movements (reference = sale id).
     */
    public synchronized Sale recordSale(UUID saleId, UUID registerId, Instant at, String paymentMethod,
                                        String cashierName, List<LineIn> lines) {
        Register r = register(registerId);
        Shift shift = null;
        for (Shift s : shifts.values()) {
            if (s.register == r && !s.openedAt.isAfter(at) && (s.closedAt == null || s.closedAt.isAfter(at))) shift = s;
        }
        if (shift == null) throw new IllegalStateException("Касата \u201E" + r.name + "\u201C няма смяна, отворена в " + at);
        if (lines == null || lines.isEmpty()) throw new IllegalArgumentException("Продажба без редове.");
        Sale sale = new Sale();
        sale.id = saleId == null ? UUID.randomUUID() : saleId;
        sale.createdAt = at.minusSeconds(40);
        sale.completedAt = at;
        sale.cashierName = cashierName == null ? shift.openedBy : cashierName;
        sale.shift = shift;
        sale.register = r;
        sale.locationId = r.locationId;
        sale.paymentMethod = paymentMethod == null ? "CASH" : paymentMethod;
        sale.receiptNumber = String.format("%06d", r.receiptSeq++);
        sale.fiscalDeviceSerial = r.deviceSerial;
        int fiscal = r.fiscalSeq++;
        sale.fiscalReceiptNumber = String.format("%07d", fiscal);
        sale.unp = r.deviceSerial + "-" + String.format("%04d", r.tillCode) + "-" + String.format("%07d", fiscal);
        for (LineIn in : lines) {
            Product p = product(in.articleId());
            if (in.quantity() == null || in.quantity().signum() <= 0) throw new IllegalArgumentException("Количеството трябва да е положително.");
            SaleLine l = new SaleLine();
            l.id = uuid("sale-line", sale.id.toString(), String.valueOf(sale.lines.size()));
            l.articleId = p.id;
            l.articleName = p.name;
            l.quantity = in.quantity();
            l.unitPrice = money(in.unitPrice() != null ? in.unitPrice()
                    : p.salePrice != null ? p.salePrice : nz(p.purchasePrice).multiply(new BigDecimal("1.3")));
            l.vatPercent = p.vatPercent;
            l.cost = takeStock(sale, l, at);
            sale.lines.add(l);
        }
        sales.put(sale.id, sale);
        shift.sales.add(sale);
        return sale;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** FIFO over the location's lots; what no lot holds goes below zero on the newest one. */
    private BigDecimal takeStock(Sale sale, SaleLine line, Instant at) {
        BigDecimal left = line.quantity;
        BigDecimal cost = BigDecimal.ZERO;
        boolean costKnown = true;
        Lot last = null;
        for (Lot lot : fifo(line.articleId, sale.locationId)) {
            if (left.signum() <= 0) break;
            BigDecimal take = left.min(lot.remainingQuantity);
            move(lot, "SALE", take.negate(), sale.id.toString(), null, sale.cashierName, at);
            if (lot.purchasePrice == null) costKnown = false; else cost = cost.add(take.multiply(lot.purchasePrice));
            left = left.subtract(take);
            last = lot;
        }
        if (left.signum() > 0) {
            if (last == null) last = newestLot(line.articleId, sale.locationId);
            if (last == null) {
                last = new Lot();
                last.batchId = uuid("backorder", line.articleId.toString(), sale.locationId.toString(), at.toString());
                last.articleId = line.articleId;
                last.locationId = sale.locationId;
                last.batchNumber = "МИНУС-" + dayOf(at).toString().replace("-", "");
                last.receivedQuantity = BigDecimal.ZERO;
                last.remainingQuantity = BigDecimal.ZERO;
                last.deliveryDate = at;
                last.createdAt = at;
                last.origin = "BACKORDER";
                last.inboundReference = sale.id.toString();
                lots.put(last.batchId, last);
            }
            move(last, "SALE", left.negate(), sale.id.toString(),
                    "Продадено на минус: " + left.stripTrailingZeros().toPlainString() + " без наличност", sale.cashierName, at);
            if (last.purchasePrice == null) costKnown = false; else cost = cost.add(left.multiply(last.purchasePrice));
        }
        return costKnown ? money(cost) : null;
    }

    private Lot newestLot(UUID articleId, UUID locationId) {
        Lot best = null;
        for (Lot lot : lots.values()) {
            if (lot.articleId.equals(articleId) && lot.locationId.equals(locationId)
                    && (best == null || lot.deliveryDate.isAfter(best.deliveryDate))) best = lot;
        }
        return best;
    }

    /** Returns a whole sale: the stock goes back to the lots it came from (SALE_RETURN, reference = sale id). */
    public synchronized Sale returnSale(UUID saleId, Instant at, String by, String reason) {
        Sale sale = sales.get(saleId);
        if (sale == null) throw new NoSuchElementException("Няма продажба с id " + saleId);
        if (!"COMPLETED".equals(sale.status)) throw new IllegalStateException("Продажбата вече е " + sale.status);
        Shift shift = openShiftOf(sale.register.id);
        if (shift == null || shift.openedAt.isAfter(at)) shift = sale.shift;
        sale.status = "RETURNED";
        sale.returnedAt = at;
        sale.returnedBy = by;
        sale.returnReason = reason;
        sale.returnShift = shift;
        shift.returns.add(sale);
        for (Movement m : new ArrayList<>(movements)) {
            if ("SALE".equals(m.type) && sale.id.toString().equals(m.reference)) {
                move(m.lot, "SALE_RETURN", m.quantity.negate(), sale.id.toString(), reason, by, at);
            }
        }
        return sale;
    }

    /** Issues an invoice for a sale to a buyer partner; the sale then carries the buyer. */
    public synchronized IssuedInvoice issueInvoice(UUID saleId, String kind, String number, UUID buyerPartnerId,
                                                   String receiver, Instant at, String by) {
        Sale sale = sales.get(saleId);
        if (sale == null) throw new NoSuchElementException("Няма продажба с id " + saleId);
        Partner buyer = partners.get(buyerPartnerId);
        if (buyer == null) throw new NoSuchElementException("Няма партньор с id " + buyerPartnerId);
        sale.buyerPartnerId = buyer.id;
        sale.buyerName = buyer.name;
        sale.buyerReceiver = receiver != null ? receiver : buyer.mol;
        sale.buyerIdType = "EIK";
        sale.buyerIdNumber = buyer.eik;
        sale.buyerVatNumber = buyer.vatNumber;
        sale.buyerAddress = buyer.address == null ? null
                : (buyer.city == null ? "" : buyer.city + ", ") + buyer.address;
        IssuedInvoice inv = new IssuedInvoice();
        inv.id = uuid("invoice", saleId.toString(), Objects.toString(number));
        inv.sale = sale;
        inv.kind = kind == null ? "A4" : kind;
        inv.number = number;
        inv.issuedAt = at;
        inv.issuedBy = by;
        inv.tillCode = sale.register.tillCode;
        invoices.add(inv);
        return inv;
    }

    /** Sales in time order. */
    List<Sale> salesBetween(LocalDate from, LocalDate to, UUID locationId) {
        List<Sale> out = new ArrayList<>();
        for (Sale s : sales.values()) {
            LocalDate d = dayOf(s.completedAt);
            if ((from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))
                    && (locationId == null || locationId.equals(s.locationId))) out.add(s);
        }
        out.sort(Comparator.comparing(s -> s.completedAt));
        return out;
    }
}
