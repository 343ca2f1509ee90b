package bg.market.purchase.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Holder for the order-planning records. Each nested record is its own request or response shape;
 * they share this class only by topic.
 */
public final class OrderPlanningDtos {
    /**
     * The private constructor means the holder is never instantiated. Only the nested records are
     * used.
     */
    private OrderPlanningDtos() { }

    /** The supplier delivery schedule: what the card says, what was detected, and the ruler actually in use. */
    public record ScheduleView(
            UUID supplierId, String supplierName,
            // The delivery rhythm the supplier card names.
            String cardText, int cardWeekdays, int cardCadenceDays, boolean cardUnderstood, boolean cardOnDemand,
            // The shape detected from real deliveries, shown next to the card.
            int detectedWeekdays, int detectedCadenceDays, BigDecimal detectedConfidence,
            int detectedWeeks, int detectedDeliveries, List<Double> detectedShares, LocalDate lastDelivery,
            int typicalGapDays, Instant detectedAt,
            // The planner's own settings on top of both.
            Integer manualWeekdays, int manualCadenceDays, int orderOffsetDays,
            // The ruler actually in use.
            String source, int weekdays, int cadenceDays, String rhythmText, LocalDate nextDelivery,
            LocalDate nextOrderDay, String mismatch,
            // How many days the planner asks this supplier's basket to cover.
            int coverDays, LocalDate lastsUntil,
            // This supplier's answered holiday questions.
            List<HolidayAnswer> holidayAnswers) {
        /**
         * Shorter form for callers with no holiday answers to show. It keeps the canonical field
         * order, so every argument stays in the same position and only the trailing list is
         * dropped.
         */
        public ScheduleView(UUID supplierId, String supplierName,
                String cardText, int cardWeekdays, int cardCadenceDays, boolean cardUnderstood, boolean cardOnDemand,
                int detectedWeekdays, int detectedCadenceDays, BigDecimal detectedConfidence,
                int detectedWeeks, int detectedDeliveries, List<Double> detectedShares, LocalDate lastDelivery,
                int typicalGapDays, Instant detectedAt,
                Integer manualWeekdays, int manualCadenceDays, int orderOffsetDays,
                String source, int weekdays, int cadenceDays, String rhythmText, LocalDate nextDelivery,
                LocalDate nextOrderDay, String mismatch, int coverDays, LocalDate lastsUntil) {
            // holidayAnswers becomes List.of() rather than null, so readers can iterate it without
            // a null check. That list is immutable: adding to it throws
            // UnsupportedOperationException.
            this(supplierId, supplierName, cardText, cardWeekdays, cardCadenceDays, cardUnderstood, cardOnDemand,
                    detectedWeekdays, detectedCadenceDays, detectedConfidence, detectedWeeks, detectedDeliveries,
                    detectedShares, lastDelivery, typicalGapDays, detectedAt, manualWeekdays, manualCadenceDays,
                    orderOffsetDays, source, weekdays, cadenceDays, rhythmText, nextDelivery, nextOrderDay, mismatch,
                    coverDays, lastsUntil, List.of());
        }
    }

    /** A posted holiday question: the day and which delivery it concerns. */
    public record HolidayQuestion(
            LocalDate day, String holidayName, String kind,
            UUID supplierId, String supplierName, LocalDate orderDelivery) { }

    /** A saved answer to a holiday question. */
    public record HolidayAnswer(
            LocalDate day, String holidayName, boolean delivers, LocalDate nextDelivery,
            String answeredBy, Instant answeredAt) { }

    /** The manager's answer to a holiday question. */
    public record HolidayAnswerRequest(Boolean delivers, Integer days) { }

    /** The planner's schedule edit. Any field may be null. */
    public record ScheduleUpdate(Integer manualWeekdays, Integer manualCadenceDays, Integer orderOffsetDays,
                                 Integer coverDays) {
        /** Leaves the coverage setting unset. */
        public ScheduleUpdate(Integer manualWeekdays, Integer manualCadenceDays, Integer orderOffsetDays) {
            // coverDays is passed as null, the same as a caller that sends none. The other three
            // fields pass through as given.
            this(manualWeekdays, manualCadenceDays, orderOffsetDays, null);
        }
    }

    /**
     * One supplier's delivery date together with its order date. The flags scheduled, late,
     * lateDelivery and willCatchUp are independent booleans; nothing in this record ties one to
     * another.
     */
    public record Upcoming(
            UUID supplierId, String supplierName,
            LocalDate deliveryDate, LocalDate orderDate, boolean scheduled,
            // The prepared order for this date, if any.
            UUID proposalId, String status, String statusLabel,
            // When a prepared order exists, what kind it is.
            String kind, int lineCount, int negativeCount, BigDecimal total,
            boolean late, boolean lateDelivery, boolean willCatchUp) { }

    /** Order page for one delivery day, grouped by supplier, lines without a supplier in their own group. */
    public record DayOrders(
            LocalDate deliveryDate, UUID locationId,
            List<DayFirm> firms, DayGroup withoutSupplier,
            // Suppliers delivering on other days.
            List<OtherDayFirm> otherDays,
            // Late deliveries, listed as their own rows.
            List<Upcoming> lateDeliveries,
            int lineCount, int negativeCount, BigDecimal total) { }

    /** A supplier that delivers on another day. */
    public record OtherDayFirm(UUID supplierId, String supplierName, String rhythmText, LocalDate nextDelivery,
                               int articleCount, LocalDate notOn) {
        /**
         * Shorter form for a firm with no notOn day.
         */
        public OtherDayFirm(UUID supplierId, String supplierName, String rhythmText, LocalDate nextDelivery,
                            int articleCount) {
            // notOn is set to null, and the other five fields keep their positions.
            this(supplierId, supplierName, rhythmText, nextDelivery, articleCount, null);
        }
    }

    /** One firm's part of the day: its items and its document state. */
    public record DayFirm(
            UUID supplierId, String supplierName, boolean scheduled, String source, String rhythmText,
            LocalDate nextDeliveryDate,
            boolean saved, boolean stockChecked, Upcoming state,
            int lineCount, int negativeCount, BigDecimal total, List<DayLine> lines,
            // The holiday question standing on this firm's delivery date, if any.
            HolidayQuestion holidayQuestion) {
        /** Without a holiday question. */
        public DayFirm(UUID supplierId, String supplierName, boolean scheduled, String source, String rhythmText,
                       LocalDate nextDeliveryDate, boolean saved, boolean stockChecked, Upcoming state,
                       int lineCount, int negativeCount, BigDecimal total, List<DayLine> lines) {
            // holidayQuestion becomes null, so readers of a firm must check it before use.
            this(supplierId, supplierName, scheduled, source, rhythmText, nextDeliveryDate, saved, stockChecked,
                    state, lineCount, negativeCount, total, lines, null);
        }

        /** The same firm with its lines replaced. */
        public DayFirm withLines(List<DayLine> placed) {
            // Only lines changes. lineCount, negativeCount and total are copied from this firm,
            // not recomputed from placed, so they still describe the lines the firm was built
            // with. holidayQuestion is carried over.
            return new DayFirm(supplierId, supplierName, scheduled, source, rhythmText, nextDeliveryDate, saved,
                    stockChecked, state, lineCount, negativeCount, total, placed, holidayQuestion);
        }
    }

    /** One item on the day: quantity, price, and the explanation. */
    public record DayLine(
            UUID articleId, String articleName, String unit, String groupName,
            UUID supplierId, String supplierName,
            BigDecimal onHand, boolean negativeStock, BigDecimal onOrder, BigDecimal overdueQuantity,
            BigDecimal recommended, BigDecimal quantity, BigDecimal packSize, String packLabel,
            BigDecimal unitPrice, BigDecimal lineTotal,
            String confidence, String flag, boolean edited, String explanation,
            boolean toOrder, String placedWith, String flagNote,
            // The group above the article name on the order page.
            String mainGroup, String subgroup, boolean grouped) {
        /** Without group data. */
        public DayLine(UUID articleId, String articleName, String unit, String groupName,
                       UUID supplierId, String supplierName, BigDecimal onHand, boolean negativeStock,
                       BigDecimal onOrder, BigDecimal overdueQuantity, BigDecimal recommended,
                       BigDecimal quantity, BigDecimal packSize, String packLabel, BigDecimal unitPrice,
                       BigDecimal lineTotal, String confidence, String flag, boolean edited, String explanation,
                       boolean toOrder, String placedWith, String flagNote) {
            // Groups start unset: mainGroup and subgroup are null and grouped is false. withGroups
            // is how they get set.
            this(articleId, articleName, unit, groupName, supplierId, supplierName, onHand, negativeStock, onOrder,
                    overdueQuantity, recommended, quantity, packSize, packLabel, unitPrice, lineTotal, confidence,
                    flag, edited, explanation, toOrder, placedWith, flagNote, null, null, false);
        }

        /** Without a flag note. */
        public DayLine(UUID articleId, String articleName, String unit, String groupName,
                       UUID supplierId, String supplierName, BigDecimal onHand, boolean negativeStock,
                       BigDecimal onOrder, BigDecimal overdueQuantity, BigDecimal recommended,
                       BigDecimal quantity, BigDecimal packSize, String packLabel, BigDecimal unitPrice,
                       BigDecimal lineTotal, String confidence, String flag, boolean edited, String explanation,
                       boolean toOrder, String placedWith) {
            // flagNote becomes null. The call goes through the constructor above, so the groups
            // are left unset as well.
            this(articleId, articleName, unit, groupName, supplierId, supplierName, onHand, negativeStock, onOrder,
                    overdueQuantity, recommended, quantity, packSize, packLabel, unitPrice, lineTotal, confidence,
                    flag, edited, explanation, toOrder, placedWith, null);
        }

        /** A copy of the row with its main group and subgroup set. */
        public DayLine withGroups(String group, String sub) {
            // In the copy, grouped is always true, even when group or sub is null. So grouped
            // tells whether groups were assigned, not whether they are non-null. Every other
            // field, flagNote included, is carried over.
            return new DayLine(articleId, articleName, unit, groupName, supplierId, supplierName, onHand,
                    negativeStock, onOrder, overdueQuantity, recommended, quantity, packSize, packLabel,
                    unitPrice, lineTotal, confidence, flag, edited, explanation, toOrder, placedWith, flagNote,
                    group, sub, true);
        }
    }

    /** Lines without a supplier. */
    public record DayGroup(LocalDate nextDeliveryDate, int lineCount, int negativeCount, BigDecimal total,
                           List<DayLine> lines) {
        /** The same group with its lines replaced. */
        public DayGroup withLines(List<DayLine> placed) {
            // As in DayFirm.withLines, nextDeliveryDate, lineCount, negativeCount and total are
            // copied, not derived from placed.
            return new DayGroup(nextDeliveryDate, lineCount, negativeCount, total, placed);
        }
    }

    /** One prepared order as the order page works with it. */
    public record Proposal(
            UUID id, UUID supplierId, String supplierName, UUID locationId,
            LocalDate deliveryDate, LocalDate nextDeliveryDate, LocalDate orderDate, String kind,
            String status, String statusLabel,
            BigDecimal serviceLevel, int revision,
            int lineCount, int negativeCount, BigDecimal total,
            String stockCheckedBy, Instant stockCheckedAt,
            UUID purchaseOrderId, Instant preparedAt, String preparedBy,
            String sentBy, Instant sentAt, String note, List<Line> lines,
            boolean late,
            // Who opened it, and when.
            String openedBy, Instant openedAt,
            // The holiday question standing on this order's delivery date, if one is open.
            HolidayQuestion holidayQuestion) {
        /** Without a holiday question. */
        public Proposal(UUID id, UUID supplierId, String supplierName, UUID locationId,
                        LocalDate deliveryDate, LocalDate nextDeliveryDate, LocalDate orderDate, String kind,
                        String status, String statusLabel,
                        BigDecimal serviceLevel, int revision,
                        int lineCount, int negativeCount, BigDecimal total,
                        String stockCheckedBy, Instant stockCheckedAt,
                        UUID purchaseOrderId, Instant preparedAt, String preparedBy,
                        String sentBy, Instant sentAt, String note, List<Line> lines,
                        boolean late, String openedBy, Instant openedAt) {
            // holidayQuestion becomes null. All other fields keep their canonical positions.
            this(id, supplierId, supplierName, locationId, deliveryDate, nextDeliveryDate, orderDate, kind,
                    status, statusLabel, serviceLevel, revision, lineCount, negativeCount, total,
                    stockCheckedBy, stockCheckedAt, purchaseOrderId, preparedAt, preparedBy, sentBy, sentAt,
                    note, lines, late, openedBy, openedAt, null);
        }

        /** The same order with the holiday question attached. */
        public Proposal withQuestion(HolidayQuestion question) {
            // Passing null yields a copy with no question. All other fields, lines included, are
            // carried over unchanged.
            return new Proposal(id, supplierId, supplierName, locationId, deliveryDate, nextDeliveryDate,
                    orderDate, kind, status, statusLabel, serviceLevel, revision, lineCount, negativeCount,
                    total, stockCheckedBy, stockCheckedAt, purchaseOrderId, preparedAt, preparedBy, sentBy,
                    sentAt, note, lines, late, openedBy, openedAt, question);
        }
    }

    /**
     * One suggested or manual order line. min/max are the thresholds the recommendation rests on;
     * forecastLead/forecastTotal are the forecast demand behind them.
     */
    public record Line(
            UUID id, UUID articleId, String articleName, String unit, String groupName,
            BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
            BigDecimal minQty, BigDecimal maxQty,
            BigDecimal manualMin, BigDecimal manualMax, BigDecimal forecastLead, BigDecimal forecastTotal,
            BigDecimal recommended, BigDecimal quantity,
            BigDecimal packSize, String packLabel,
            String confidence, boolean manualFloor, boolean edited,
            String explanation,
            BigDecimal unitPrice, BigDecimal lineTotal,
            BigDecimal overdueQuantity,
            // The reason category of the line.
            String flag,
            // The explanation behind the category.
            String flagNote,
            // The group above the article name on the order page.
            String mainGroup, String subgroup, boolean grouped) {
        /** Without group data. */
        public Line(UUID id, UUID articleId, String articleName, String unit, String groupName,
                    BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                    BigDecimal minQty, BigDecimal maxQty,
                    BigDecimal manualMin, BigDecimal manualMax, BigDecimal forecastLead, BigDecimal forecastTotal,
                    BigDecimal recommended, BigDecimal quantity,
                    BigDecimal packSize, String packLabel,
                    String confidence, boolean manualFloor, boolean edited,
                    String explanation, BigDecimal unitPrice, BigDecimal lineTotal,
                    BigDecimal overdueQuantity, String flag, String flagNote) {
            // mainGroup and subgroup are null and grouped is false. withGroups is how they get
            // set.
            this(id, articleId, articleName, unit, groupName, onHand, negativeStock, onOrder, minQty, maxQty,
                    manualMin, manualMax, forecastLead, forecastTotal, recommended, quantity, packSize, packLabel,
                    confidence, manualFloor, edited, explanation, unitPrice, lineTotal, overdueQuantity,
                    flag, flagNote, null, null, false);
        }

        /** Without a flag note. */
        public Line(UUID id, UUID articleId, String articleName, String unit, String groupName,
                    BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                    BigDecimal minQty, BigDecimal maxQty,
                    BigDecimal manualMin, BigDecimal manualMax, BigDecimal forecastLead, BigDecimal forecastTotal,
                    BigDecimal recommended, BigDecimal quantity,
                    BigDecimal packSize, String packLabel,
                    String confidence, boolean manualFloor, boolean edited,
                    String explanation, BigDecimal unitPrice, BigDecimal lineTotal,
                    BigDecimal overdueQuantity, String flag) {
            // flagNote becomes null. The call goes through the constructor above, so the groups
            // are left unset too.
            this(id, articleId, articleName, unit, groupName, onHand, negativeStock, onOrder, minQty, maxQty,
                    manualMin, manualMax, forecastLead, forecastTotal, recommended, quantity, packSize, packLabel,
                    confidence, manualFloor, edited, explanation, unitPrice, lineTotal, overdueQuantity,
                    flag, null);
        }

        /** A copy of the row with its main group and subgroup set. */
        public Line withGroups(String group, String sub) {
            // In the copy, grouped is always true, even with null arguments. Every other field,
            // flagNote included, is carried over.
            return new Line(id, articleId, articleName, unit, groupName, onHand, negativeStock, onOrder,
                    minQty, maxQty, manualMin, manualMax, forecastLead, forecastTotal, recommended, quantity,
                    packSize, packLabel, confidence, manualFloor, edited, explanation, unitPrice,
                    lineTotal, overdueQuantity, flag, flagNote, group, sub, true);
        }
    }

    /**
     * supplierId and deliveryDate are required. locationId carries no constraint and may be null.
     */
    public record PrepareRequest(@NotNull UUID supplierId, @NotNull LocalDate deliveryDate, UUID locationId) {
    }

    public record LinesUpdate(int revision, @NotNull List<@Valid LineQuantity> lines) { }

    /**
     * Each entry needs an article and a quantity. Zero is allowed; a negative quantity fails
     * validation.
     */
    public record LineQuantity(@NotNull UUID articleId, @NotNull @PositiveOrZero BigDecimal quantity) { }

    /**
     * revision is a primitive int, and checked false is a real value, not an absence.
     */
    public record StockCheck(int revision, boolean checked) { }

    /**
     * The order id is returned next to the proposal, which also carries a purchaseOrderId of its
     * own.
     */
    public record SendResult(Proposal proposal, UUID purchaseOrderId, String purchaseOrderNumber) { }

    /**
     * The planning settings: which node plans, whether this till plans, whether a planner was chosen,
     * the service level and schedule hours. updatedAt/updatedBy record the last change.
     */
    public record Settings(String plannerNodeId, boolean thisTillPlans, boolean plannerChosen,
                           BigDecimal serviceLevel, int prepareHour, int refreshHour, int historyDays,
                           Instant updatedAt, String updatedBy) { }

    /** A change to the planning settings; planHere null leaves the planner choice as it is. */
    public record SettingsUpdate(Boolean planHere, BigDecimal serviceLevel,
                                 Integer prepareHour, Integer refreshHour) { }
}
