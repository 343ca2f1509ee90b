/*
 * Declares the HTTP calls to the service registered as sales-service and the records exchanged
 * with it. The calls cover sales reports, cash shifts and movements, audit events, food-safety
 * journals and accounting exports; date ranges go out as strings formatted by the caller, while
 * the returned records carry LocalDate or Instant values. The accounting reports and the invoice
 * PDF take a Request.Options argument, which OpenFeign applies as that call's connect and read
 * timeouts in place of the client defaults, and the PDF call also forwards the Authorization
 * header the caller supplies. Money is always BigDecimal, and per-VAT-rate amounts reuse RateView
 * throughout.
 */
package bg.market.purchase.client;

import feign.Request;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign клиент към sales-service.
 */
@FeignClient(name = "sales-service")
public interface SalesServiceClient {

    /** Обобщение на продажбите за периода. */
    @GetMapping("/api/sales/reports/summary")
    SummaryView summary(@RequestParam("from") String from, @RequestParam("to") String to);

    /** Записва касово движение. */
    @PostMapping("/api/shifts/cash-movements")
    Map<String, Object> recordCashMovement(@RequestBody CashMovementView movement);

    /** Текущата смяна на касата. */
    @GetMapping("/api/shifts/current")
    ShiftView currentShift(@RequestParam("registerId") UUID registerId);

    /** Отчетът на смяна с очакваната касова наличност. */
    @GetMapping("/api/shifts/{id}/report")
    ShiftCashView shiftReport(@PathVariable("id") UUID id);

    /** Броят сметки и отворени смени по дни. */
    @GetMapping("/api/sales/daily-bills")
    DailyBillsView dailyBills(@RequestParam("from") String from, @RequestParam("to") String to,
                              @RequestParam(value = "locationId", required = false) UUID locationId);

    /**
     * Bill and shift counts per day for the requested range; firstSaleDay is a separate value from
     * the range bounds and may be null, as may locationId.
     */
    record DailyBillsView(UUID locationId, LocalDate from, LocalDate to,
                          LocalDate firstSaleDay, List<DayBillsView> days) {}

    /**
     * One day's counts; both are plain ints, so an absent value decodes as 0.
     */
    record DayBillsView(LocalDate day, int bills, int shiftsOpened) {}

    /** Работното време на обекта по дни от седмицата. */
    @GetMapping("/api/sales/working-week")
    WorkingWeekView workingWeek(
            @RequestParam(value = "locationId", required = false) UUID locationId);

    /** Записва одитно събитие. */
    @PostMapping("/api/audit-events")
    Object recordAuditEvent(@RequestBody AuditEventRequest event);

    /**
     * Body of recordAuditEvent; details is a free-form string the client passes through without
     * shaping.
     */
    record AuditEventRequest(String type, UUID registerId, String details) {}

    /**
     * A filled flag alongside the list of per-day entries.
     */
    record WorkingWeekView(boolean filled, List<WorkingDayView> days) {}

    /**
     * Opening and closing times are strings rather than LocalTime values, so any parsing is left
     * to the code that reads them.
     */
    record WorkingDayView(DayOfWeek dayOfWeek, String state,
                          String opens, String closes, String text) {}

    /** Заглавията на продажбите по идентификатори. */
    @PostMapping("/api/sales/lookup")
    List<SaleHeaderView> lookup(@RequestBody LookupRequest request);

    /** Фактурираните продажби с редовете им, по желание за период и артикул. */
    @GetMapping("/api/sales/invoiced")
    List<InvoicedSaleView> invoiced(@RequestParam(value = "from", required = false) String from,
                                    @RequestParam(value = "to", required = false) String to,
                                    @RequestParam(value = "articleId", required = false) UUID articleId);

    /** Завежда протокол от контрол на вредителите в дневника. */
    @PostMapping("/api/journals/pest-control/protocols")
    PestControlFilingView filePestControlProtocol(@RequestBody PestControlFilingRequest request);

    /**
     * Body of filePestControlProtocol; dates are strings and the attachment travels in image as
     * raw bytes with its fileName. Because image is an array, the record's generated equals and
     * hashCode compare it by identity, not by content.
     */
    record PestControlFilingRequest(UUID sourceId, String date, String treatmentType, String contractorName,
                                    String contractorEik, String protocolNumber, String treatedAreas,
                                    String preparations, String nextVisitDate, String notes,
                                    String note, String fileName, byte[] image) {}

    /**
     * alreadyFiled is a Boolean, so it can be null as well as true or false; owed is a list of
     * strings.
     */
    record PestControlFilingView(UUID journalId, String journalName, UUID entryId, String entryDate,
                                 UUID attachmentId, Boolean alreadyFiled, List<String> owed) {

        /** Без {@code alreadyFiled} и {@code owed}. */
        public PestControlFilingView(UUID journalId, String journalName, UUID entryId,
                                     String entryDate, UUID attachmentId) {
            this(journalId, journalName, entryId, entryDate, attachmentId, null, null);
        }

        /** Без {@code owed}. */
        public PestControlFilingView(UUID journalId, String journalName, UUID entryId,
                                     String entryDate, UUID attachmentId, Boolean alreadyFiled) {
            this(journalId, journalName, entryId, entryDate, attachmentId, alreadyFiled, null);
        }
    }

    /** Записва доставката в дневника за входящ контрол. */
    @PostMapping("/api/journals/incoming-control/deliveries")
    DeliveryJournalView recordDelivery(@RequestBody DeliveryControlRequest request);

    /** Записите в дневниците, по желание за период и вид. */
    @GetMapping("/api/journals/entries")
    List<JournalEntryView> journalEntries(@RequestParam(value = "from", required = false) String from,
                                          @RequestParam(value = "to", required = false) String to,
                                          @RequestParam(value = "kind", required = false) String kind);

    /**
     * Body of recordDelivery: one delivery with its document, dates, transport, receiver and the
     * lines checked on arrival.
     */
    record DeliveryControlRequest(UUID deliveryId, String supplierName, String supplierEik,
                                  String documentNumber, LocalDate documentDate, LocalDate deliveryDate,
                                  String transport, String receivedBy, Instant receivedAt,
                                  List<DeliveryLineView> lines) {}

    /**
     * Result per article line; packagingOk and labelOk are Boolean, so null stays distinct from an
     * explicit false.
     */
    record DeliveryLineView(String articleName, String batchNumber, String supplierLot, LocalDate expiryDate,
                            BigDecimal quantity, BigDecimal receivedTemperature, Boolean packagingOk,
                            Boolean labelOk, String accompanyingDocument, String controlNote,
                            String acceptedBy, UUID articleId) {}

    /**
     * recorded reports the outcome and message carries the server's text.
     */
    record DeliveryJournalView(boolean recorded, String message) {}

    /**
     * values maps string keys to string values, letting each journal kind return its own columns
     * through one record.
     */
    record JournalEntryView(LocalDate entryDate, String completedBy, Map<String, String> values) {}

    /**
     * Sale header returned by lookup and embedded in InvoicedSaleView; buyer, return, void and
     * fiscal fields are nullable references.
     */
    record SaleHeaderView(UUID id, String status, Instant createdAt, Instant completedAt, String cashierName,
                          UUID shiftId, UUID registerId, String registerName, UUID locationId,
                          BigDecimal totalAmount, String paymentMethod, UUID buyerPartnerId, String buyerName,
                          String buyerReceiver, String buyerIdType, String buyerIdNumber, String buyerVatNumber,
                          String buyerAddress, String returnedBy, Instant returnedAt, String voidedBy,
                          Instant voidedAt, String fiscalReceiptNumber, String fiscalDeviceSerial) {}

    record InvoicedSaleView(SaleHeaderView sale, List<InvoicedLineView> lines) {}

    /**
     * Money per line is BigDecimal; discountAmount is reported next to lineTotal, and how the two
     * relate is decided by the server.
     */
    record InvoicedLineView(UUID lineId, UUID articleId, String articleName, BigDecimal quantity,
                            BigDecimal unitPrice, BigDecimal lineTotal, BigDecimal discountAmount) {}

    /**
     * The ids travel in the request body, so their number is not bound by URL length.
     */
    record LookupRequest(List<UUID> ids) {}

    /**
     * Body of recordCashMovement; kind is a plain string and sourceId is an optional link to the
     * record behind the movement.
     */
    record CashMovementView(UUID registerId, String kind, BigDecimal amount, UUID sourceId,
                            String reason) {}

    record ShiftView(UUID id, UUID registerId) {}

    record ShiftCashView(BigDecimal expectedCashAmount) {}

    /**
     * Totals for summary; money values are BigDecimal and the int counters decode as 0 when
     * absent.
     */
    record SummaryView(int bills, BigDecimal revenue, BigDecimal cost, BigDecimal profit,
                       BigDecimal outputVat, BigDecimal revenueExclVat,
                       int linesWithoutCost, int linesWithoutVat,
                       List<PaymentView> byPayment) {}

    record PaymentView(String method, BigDecimal amount) {}

    /** ДДС по ставки за периода; {@code options} задава времената за изчакване на заявката. */
    @GetMapping("/api/sales/reports/vat-by-rate")
    VatByRateView vatByRate(@RequestParam("from") String from, @RequestParam("to") String to,
                            @RequestParam(value = "locationId", required = false) UUID locationId,
                            feign.Request.Options options);

    /** Издадените фактури за периода. */
    @GetMapping("/api/sales/reports/invoices")
    InvoicesView accountingInvoices(@RequestParam("from") String from, @RequestParam("to") String to,
                                    @RequestParam(value = "locationId", required = false) UUID locationId,
                                    feign.Request.Options options);

    /** Върнатите и анулираните продажби за периода. */
    @GetMapping("/api/sales/reports/returns")
    ReturnsView accountingReturns(@RequestParam("from") String from, @RequestParam("to") String to,
                                  @RequestParam(value = "locationId", required = false) UUID locationId,
                                  feign.Request.Options options);

    /** Смените за периода. */
    @GetMapping("/api/shifts")
    ShiftsView shiftHistory(@RequestParam("from") String from, @RequestParam("to") String to,
                            @RequestParam(value = "locationId", required = false) UUID locationId,
                            feign.Request.Options options);

    /** PDF на фактурата към продажбата. */
    @GetMapping("/api/sales/{id}/invoice.pdf")
    byte[] invoicePdf(@PathVariable("id") UUID id, @RequestParam("number") String number,
                      @RequestHeader("Authorization") String authorization,
                      Request.Options options);

    /**
     * Answer of vatByRate; the waiting-for-receipt and without-fiscal-number groups each pair a
     * count and a total with the list of sales behind them.
     */
    record VatByRateView(java.time.LocalDate from, java.time.LocalDate to,
                         boolean preliminary,
                         List<DeviceVatView> devices, List<RateView> turnover,
                         List<RateView> invoiced, List<RateView> net,
                         int openShifts, int linesWithoutRate, int zeroRateLines,
                         int waitingForReceiptCount, BigDecimal waitingForReceiptTotal,
                         List<SaleRefView> waitingForReceipt,
                         int withoutFiscalNumberCount, BigDecimal withoutFiscalNumberTotal,
                         List<SaleRefView> withoutFiscalNumber,
                         List<RateView> creditNotesDue, int unsettledInvoices,
                         int duplicateInvoices) {}

    /**
     * Per-device part of VatByRateView, reusing RateView lists for sales, returns, turnover,
     * invoiced, net and credit notes due.
     */
    record DeviceVatView(String deviceSerial, int shifts, int receipts, int returns,
                         int invoices, String lastZNumber, Instant lastZAt,
                         List<RateView> sales, List<RateView> returned,
                         List<RateView> turnover, List<RateView> invoiced, List<RateView> net,
                         int invoicedFromOtherPeriods, int creditNotes,
                         List<RateView> creditNotesDue) {}

    /**
     * One VAT rate's amounts, kept as received; the client does not check that base plus vat
     * equals gross.
     */
    record RateView(BigDecimal vatPercent, BigDecimal gross, BigDecimal base, BigDecimal vat) {}

    record SaleRefView(UUID saleId, String receiptNumber, String fiscalReceiptNumber,
                       String fiscalDeviceSerial, Instant completedAt, BigDecimal total) {}

    /**
     * tillCode is a plain int, while low, high and lastBefore are strings, so any comparison of
     * them is textual, not numeric.
     */
    record InvoiceRangeView(int tillCode, String low, String high, String lastBefore) {}

    record InvoicesView(List<InvoiceRowView> invoices, List<InvoiceRangeView> ranges,
                        List<ReissuedView> reissued) {

        /** Без преиздадените фактури. */
        public InvoicesView(List<InvoiceRowView> invoices, List<InvoiceRangeView> ranges) {
            // Defaults reissued to an immutable empty list rather than null, so callers can
            // iterate it without a null check.
            this(invoices, ranges, List.of());
        }
    }

    record ReissuedView(UUID saleId, String number, String earlierNumber, Instant earlierIssuedAt) {}

    /**
     * One issued document; tillCode is boxed and may be null, fiscalised and returned are plain
     * booleans, and rates holds the split by VAT rate.
     */
    record InvoiceRowView(UUID invoiceId, UUID saleId, String kind, String number,
                          Instant issuedAt, String issuedBy, Integer tillCode,
                          Instant saleCompletedAt, UUID countingShiftId,
                          Instant countingShiftClosedAt,
                          String buyerName, String buyerReceiver, String buyerIdType,
                          String buyerIdNumber, String buyerVatNumber, String buyerAddress,
                          List<RateView> rates, BigDecimal totalBase, BigDecimal totalVat,
                          BigDecimal total, String paymentMethod, String receiptNumber,
                          String fiscalReceiptNumber, String unp,
                          String fiscalDeviceSerial, String saleStatus,
                          boolean fiscalised, boolean returned, Instant returnedAt,
                          String zeroRateBasis) {}

    record ReturnsView(List<ReturnRowView> returns) {}

    /**
     * One returned or voided sale, with totals split by VAT rate and the linked invoice numbers as
     * strings.
     */
    record ReturnRowView(UUID saleId, String status, String receiptNumber,
                         String fiscalReceiptNumber, String unp,
                         String fiscalDeviceSerial, Instant completedAt,
                         Instant returnedAt, String returnedBy, String returnReason,
                         Instant voidedAt, String voidedBy, String voidReason,
                         BigDecimal total, List<RateView> rates, String paymentMethod,
                         boolean fiscalised, boolean invoiced, List<String> invoiceNumbers) {}

    /**
     * movementsOnOtherShifts is a list of ids returned beside the shift rows.
     */
    record ShiftsView(List<ShiftRowView> shifts, List<UUID> movementsOnOtherShifts) {

        /**
         * Defaults movementsOnOtherShifts to an immutable empty list, not null.
         */
        public ShiftsView(List<ShiftRowView> shifts) { this(shifts, List.of()); }
    }

    /**
     * One shift in shiftHistory; cash amounts are BigDecimal, sales and returns appear both by VAT
     * rate and by payment kind, and saleDays is a list of dates.
     */
    record ShiftRowView(UUID shiftId, UUID registerId, String registerName, String status,
                        Instant openedAt, String openedBy, Instant closedAt, String closedBy,
                        BigDecimal startingCash, BigDecimal expectedCash,
                        BigDecimal countedCash, BigDecimal cashDifference,
                        int receipts, int returns, List<RateView> sales,
                        List<RateView> returned, List<RateView> turnover,
                        BigDecimal cashSales, BigDecimal cardSales, BigDecimal voucherSales,
                        BigDecimal cashReturns, BigDecimal cardReturns, BigDecimal voucherReturns,
                        BigDecimal serviceIn, BigDecimal serviceOut,
                        List<ShiftMovementView> movements,
                        int nonFiscalSales, BigDecimal nonFiscalTotal,
                        String deviceSerial, String fiscalZNumber, Instant fiscalZAt,
                        String fiscalZDeviceSerial,
                        List<java.time.LocalDate> saleDays) {}

    /**
     * One cash movement inside a shift row, with the kind, amount, reason and sourceId fields of
     * CashMovementView plus its time.
     */
    record ShiftMovementView(String kind, BigDecimal amount, String reason,
                             Instant at, UUID sourceId) {}
}
