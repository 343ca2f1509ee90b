/*
 * STAND-IN, not product code. The sales-service endpoints that purchase-service's SalesServiceClient
 * calls: shifts and cash movements, daily bills, the working week, sale lookup and invoiced sales,
 * the accounting reports (summary, VAT by rate, invoices, returns, shift history) computed from the
 * stored sales, the invoice PDF, the journals and audit events, answered from and written to Store.
 */
package bg.market.stubs;

import bg.market.stubs.StubServer.Req;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class SalesApi {

    // ---- shapes: the records of SalesServiceClient, same component names
    record SummaryView(int bills, BigDecimal revenue, BigDecimal cost, BigDecimal profit, BigDecimal outputVat,
                       BigDecimal revenueExclVat, int linesWithoutCost, int linesWithoutVat, List<PaymentView> byPayment) {}

    record PaymentView(String method, BigDecimal amount) {}

    record CashMovementView(UUID registerId, String kind, BigDecimal amount, UUID sourceId, String reason) {}

    record ShiftView(UUID id, UUID registerId) {}

    record ShiftCashView(BigDecimal expectedCashAmount) {}

    record DailyBillsView(UUID locationId, LocalDate from, LocalDate to, LocalDate firstSaleDay, List<DayBillsView> days) {}

    record DayBillsView(LocalDate day, int bills, int shiftsOpened) {}

    record WorkingWeekView(boolean filled, List<WorkingDayView> days) {}

    record WorkingDayView(DayOfWeek dayOfWeek, String state, String opens, String closes, String text) {}

    record AuditEventRequest(String type, UUID registerId, String details) {}

    record LookupRequest(List<UUID> ids) {}

    record SaleHeaderView(UUID id, String status, Instant createdAt, Instant completedAt, String cashierName,
                          UUID shiftId, UUID registerId, String registerName, UUID locationId,
                          BigDecimal totalAmount, String paymentMethod, UUID buyerPartnerId, String buyerName,
                          String buyerReceiver, String buyerIdType, String buyerIdNumber, String buyerVatNumber,
                          String buyerAddress, String returnedBy, Instant returnedAt, String voidedBy,
                          Instant voidedAt, String fiscalReceiptNumber, String fiscalDeviceSerial) {}

    record InvoicedSaleView(SaleHeaderView sale, List<InvoicedLineView> lines) {}

    record InvoicedLineView(UUID lineId, UUID articleId, String articleName, BigDecimal quantity,
                            BigDecimal unitPrice, BigDecimal lineTotal, BigDecimal discountAmount) {}

    record PestControlFilingRequest(UUID sourceId, String date, String treatmentType, String contractorName,
                                    String contractorEik, String protocolNumber, String treatedAreas,
                                    String preparations, String nextVisitDate, String notes,
                                    String note, String fileName, byte[] image) {}

    record PestControlFilingView(UUID journalId, String journalName, UUID entryId, String entryDate,
                                 UUID attachmentId, Boolean alreadyFiled, List<String> owed) {}

    record DeliveryControlRequest(UUID deliveryId, String supplierName, String supplierEik,
                                  String documentNumber, LocalDate documentDate, LocalDate deliveryDate,
                                  String transport, String receivedBy, Instant receivedAt,
                                  List<DeliveryLineView> lines) {}

    record DeliveryLineView(String articleName, String batchNumber, String supplierLot, LocalDate expiryDate,
                            BigDecimal quantity, BigDecimal receivedTemperature, Boolean packagingOk,
                            Boolean labelOk, String accompanyingDocument, String controlNote,
                            String acceptedBy, UUID articleId) {}

    record DeliveryJournalView(boolean recorded, String message) {}

    record JournalEntryView(LocalDate entryDate, String completedBy, Map<String, String> values) {}

    record VatByRateView(LocalDate from, LocalDate to, boolean preliminary,
                         List<DeviceVatView> devices, List<RateView> turnover,
                         List<RateView> invoiced, List<RateView> net,
                         int openShifts, int linesWithoutRate, int zeroRateLines,
                         int waitingForReceiptCount, BigDecimal waitingForReceiptTotal,
                         List<SaleRefView> waitingForReceipt,
                         int withoutFiscalNumberCount, BigDecimal withoutFiscalNumberTotal,
                         List<SaleRefView> withoutFiscalNumber,
                         List<RateView> creditNotesDue, int unsettledInvoices, int duplicateInvoices) {}

    record DeviceVatView(String deviceSerial, int shifts, int receipts, int returns,
                         int invoices, String lastZNumber, Instant lastZAt,
                         List<RateView> sales, List<RateView> returned,
                         List<RateView> turnover, List<RateView> invoiced, List<RateView> net,
                         int invoicedFromOtherPeriods, int creditNotes, List<RateView> creditNotesDue) {}

    record RateView(BigDecimal vatPercent, BigDecimal gross, BigDecimal base, BigDecimal vat) {}

    record SaleRefView(UUID saleId, String receiptNumber, String fiscalReceiptNumber,
                       String fiscalDeviceSerial, Instant completedAt, BigDecimal total) {}

    record InvoiceRangeView(int tillCode, String low, String high, String lastBefore) {}

    record InvoicesView(List<InvoiceRowView> invoices, List<InvoiceRangeView> ranges, List<ReissuedView> reissued) {}

    record ReissuedView(UUID saleId, String number, String earlierNumber, Instant earlierIssuedAt) {}

    record InvoiceRowView(UUID invoiceId, UUID saleId, String kind, String number,
                          Instant issuedAt, String issuedBy, Integer tillCode,
                          Instant saleCompletedAt, UUID countingShiftId, Instant countingShiftClosedAt,
                          String buyerName, String buyerReceiver, String buyerIdType,
                          String buyerIdNumber, String buyerVatNumber, String buyerAddress,
                          List<RateView> rates, BigDecimal totalBase, BigDecimal totalVat,
                          BigDecimal total, String paymentMethod, String receiptNumber,
                          String fiscalReceiptNumber, String unp, String fiscalDeviceSerial, String saleStatus,
                          boolean fiscalised, boolean returned, Instant returnedAt, String zeroRateBasis) {}

    record ReturnsView(List<ReturnRowView> returns) {}

    record ReturnRowView(UUID saleId, String status, String receiptNumber,
                         String fiscalReceiptNumber, String unp, String fiscalDeviceSerial, Instant completedAt,
                         Instant returnedAt, String returnedBy, String returnReason,
                         Instant voidedAt, String voidedBy, String voidReason,
                         BigDecimal total, List<RateView> rates, String paymentMethod,
                         boolean fiscalised, boolean invoiced, List<String> invoiceNumbers) {}

    record ShiftsView(List<ShiftRowView> shifts, List<UUID> movementsOnOtherShifts) {}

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
                        String fiscalZDeviceSerial, List<LocalDate> saleDays) {}

    record ShiftMovementView(String kind, BigDecimal amount, String reason, Instant at, UUID sourceId) {}

    static final BigDecimal DEFAULT_RATE = new BigDecimal("20");
    static final String PEST_JOURNAL = "Дневник за дезинфекция, дезинсекция и дератизация";
    static final List<String> PEST_REQUIRED = List.of("date", "treatmentType", "contractorName", "protocolNumber",
            "treatedAreas", "preparations");

    private final Store store;

    SalesApi(Store store) {
        this.store = store;
    }

    void register(StubServer server) {
        server.route("GET", "/api/sales/reports/summary", this::summary);
        server.route("GET", "/api/sales/reports/vat-by-rate", this::vatByRate);
        server.route("GET", "/api/sales/reports/invoices", this::accountingInvoices);
        server.route("GET", "/api/sales/reports/returns", this::accountingReturns);
        server.route("GET", "/api/sales/daily-bills", this::dailyBills);
        server.route("GET", "/api/sales/working-week", this::workingWeek);
        server.route("POST", "/api/sales/lookup", this::lookup);
        server.route("GET", "/api/sales/invoiced", this::invoiced);
        server.route("GET", "/api/sales/{id}/invoice.pdf", this::invoicePdf);
        server.route("POST", "/api/shifts/cash-movements", this::cashMovement);
        server.route("GET", "/api/shifts/current", this::currentShift);
        server.route("GET", "/api/shifts/{id}/report", this::shiftReport);
        server.route("GET", "/api/shifts", this::shiftHistory);
        server.route("POST", "/api/audit-events", this::auditEvent);
        server.route("POST", "/api/journals/pest-control/protocols", this::filePestControl);
        server.route("POST", "/api/journals/incoming-control/deliveries", this::recordIncomingControl);
        server.route("GET", "/api/journals/entries", this::journalEntries);
    }

    // ------------------------------------------------------------------ shifts and cash

    private Object currentShift(Req req) {
        UUID registerId = req.uuidParam("registerId");
        if (registerId == null) throw StubServer.badRequest("Липсва параметър 'registerId'.");
        synchronized (store) {
            Store.Register r = store.register(registerId);
            Store.Shift s = store.openShiftOf(registerId);
            if (s == null) throw new NoSuchElementException("Касата \u201E" + r.name + "\u201C няма отворена смяна.");
            return new ShiftView(s.id, r.id);
        }
    }

    private Object shiftReport(Req req) {
        UUID id = req.uuidVar("id");
        synchronized (store) {
            Store.Shift s = store.shifts.get(id);
            if (s == null) throw new NoSuchElementException("Няма смяна с id " + id);
            return new ShiftCashView(s.expectedCash());
        }
    }

    private Object cashMovement(Req req) throws Exception {
        CashMovementView in = req.body(CashMovementView.class);
        synchronized (store) {
            Store.CashMovement m = store.cashMovement(in.registerId(), in.kind(), in.amount(), in.sourceId(), in.reason(),
                    store.now());
            Store.Shift s = store.shiftOf(m);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", m.id);
            out.put("shiftId", s.id);
            out.put("registerId", s.register.id);
            out.put("kind", m.kind);
            out.put("amount", m.amount);
            out.put("sourceId", m.sourceId);
            out.put("reason", m.reason);
            out.put("at", m.at);
            out.put("expectedCashAmount", s.expectedCash());
            return out;
        }
    }

    private Object shiftHistory(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        UUID locationId = req.uuidParam("locationId");
        synchronized (store) {
            List<ShiftRowView> rows = new ArrayList<>();
            Set<Store.Shift> listed = new LinkedHashSet<>();
            List<Store.Shift> all = new ArrayList<>(store.shifts.values());
            all.sort(Comparator.comparing((Store.Shift s) -> s.openedAt));
            for (Store.Shift s : all) {
                if (locationId != null && !locationId.equals(s.register.locationId)) continue;
                if (Store.dayOf(s.openedAt).isAfter(to)) continue;
                if (s.closedAt != null && Store.dayOf(s.closedAt).isBefore(from)) continue;
                listed.add(s);
                rows.add(row(s));
            }
            List<UUID> elsewhere = new ArrayList<>();
            for (Store.Shift s : all) {
                if (listed.contains(s)) continue;
                for (Store.CashMovement m : s.movements) {
                    LocalDate d = Store.dayOf(m.at);
                    if (m.sourceId != null && !d.isBefore(from) && !d.isAfter(to)) elsewhere.add(m.sourceId);
                }
            }
            return new ShiftsView(rows, elsewhere);
        }
    }

    private ShiftRowView row(Store.Shift s) {
        List<Store.SaleLine> sold = new ArrayList<>();
        List<Store.SaleLine> back = new ArrayList<>();
        Map<String, BigDecimal> bySales = new LinkedHashMap<>();
        Map<String, BigDecimal> byReturns = new LinkedHashMap<>();
        Set<LocalDate> days = new java.util.TreeSet<>();
        int receipts = 0, nonFiscal = 0;
        BigDecimal nonFiscalTotal = BigDecimal.ZERO;
        for (Store.Sale sale : s.sales) {
            if ("VOIDED".equals(sale.status)) continue;
            if (!sale.fiscalised()) {
                nonFiscal++;
                nonFiscalTotal = nonFiscalTotal.add(sale.total());
                continue;
            }
            receipts++;
            sold.addAll(sale.lines);
            bySales.merge(sale.paymentMethod, sale.total(), BigDecimal::add);
            days.add(Store.dayOf(sale.completedAt));
        }
        for (Store.Sale sale : s.returns) {
            back.addAll(sale.lines);
            byReturns.merge(sale.paymentMethod, sale.total(), BigDecimal::add);
        }
        BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
        List<ShiftMovementView> movements = new ArrayList<>();
        for (Store.CashMovement m : s.movements) {
            if ("OUT".equals(m.kind)) out = out.add(m.amount); else in = in.add(m.amount);
            movements.add(new ShiftMovementView(m.kind, m.amount, m.reason, m.at, m.sourceId));
        }
        List<RateView> sales = rates(sold);
        List<RateView> returned = rates(back);
        BigDecimal expected = s.expectedCash();
        return new ShiftRowView(s.id, s.register.id, s.register.name, s.open() ? "OPEN" : "CLOSED", s.openedAt,
                s.openedBy, s.closedAt, s.closedBy, s.startingCash, expected, s.countedCash,
                s.countedCash == null ? null : Store.money(s.countedCash.subtract(expected)), receipts, s.returns.size(),
                sales, returned, minus(sales, returned),
                amount(bySales, "CASH"), amount(bySales, "CARD"), amount(bySales, "VOUCHER"),
                amount(byReturns, "CASH"), amount(byReturns, "CARD"), amount(byReturns, "VOUCHER"),
                Store.money(in), Store.money(out), movements, nonFiscal, Store.money(nonFiscalTotal),
                s.register.deviceSerial, s.zNumber, s.closedAt, s.closedAt == null ? null : s.register.deviceSerial,
                new ArrayList<>(days));
    }

    private static BigDecimal amount(Map<String, BigDecimal> by, String method) {
        return Store.money(by.getOrDefault(method, BigDecimal.ZERO));
    }

    // ------------------------------------------------------------------ days and week

    private Object dailyBills(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        if (to.isBefore(from)) throw StubServer.badRequest("'to' е преди 'from'.");
        UUID locationId = req.uuidParam("locationId");
        UUID where = locationId == null ? Store.DEFAULT_LOCATION : locationId;
        synchronized (store) {
            Map<LocalDate, int[]> byDay = new TreeMap<>();
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) byDay.put(d, new int[2]);
            LocalDate first = null;
            for (Store.Sale s : store.sales.values()) {
                if (!where.equals(s.locationId) || "VOIDED".equals(s.status)) continue;
                LocalDate d = Store.dayOf(s.completedAt);
                if (first == null || d.isBefore(first)) first = d;
                int[] c = byDay.get(d);
                if (c != null) c[0]++;
            }
            for (Store.Shift s : store.shifts.values()) {
                if (!where.equals(s.register.locationId)) continue;
                int[] c = byDay.get(Store.dayOf(s.openedAt));
                if (c != null) c[1]++;
            }
            List<DayBillsView> days = new ArrayList<>();
            byDay.forEach((d, c) -> days.add(new DayBillsView(d, c[0], c[1])));
            return new DailyBillsView(where, from, to, first, days);
        }
    }

    private Object workingWeek(Req req) {
        UUID locationId = req.uuidParam("locationId");
        synchronized (store) {
            List<Store.WorkingDay> week = store.workingWeeks.get(locationId == null ? Store.DEFAULT_LOCATION : locationId);
            if (week == null) return new WorkingWeekView(false, List.of());
            List<WorkingDayView> days = new ArrayList<>();
            Set<DayOfWeek> filled = new LinkedHashSet<>();
            for (Store.WorkingDay d : week) {
                days.add(new WorkingDayView(d.dayOfWeek(), d.state(), d.opens(), d.closes(), d.text()));
                if ("OPEN".equals(d.state()) || "REST".equals(d.state())) filled.add(d.dayOfWeek());
            }
            return new WorkingWeekView(filled.size() == 7, days);
        }
    }

    // ------------------------------------------------------------------ sales

    private Object lookup(Req req) throws Exception {
        LookupRequest in = req.body(LookupRequest.class);
        if (in.ids() == null) throw StubServer.badRequest("Липсва 'ids'.");
        synchronized (store) {
            List<SaleHeaderView> out = new ArrayList<>();
            for (UUID id : in.ids()) {
                Store.Sale s = id == null ? null : store.sales.get(id);
                if (s != null) out.add(header(s));
            }
            return out;
        }
    }

    private Object invoiced(Req req) {
        LocalDate from = req.dateParam("from");
        LocalDate to = req.dateParam("to");
        UUID articleId = req.uuidParam("articleId");
        synchronized (store) {
            List<InvoicedSaleView> out = new ArrayList<>();
            for (Store.Sale s : store.salesBetween(from, to, null)) {
                if (s.buyerName == null) continue;
                if (articleId != null && s.lines.stream().noneMatch(l -> articleId.equals(l.articleId))) continue;
                List<InvoicedLineView> lines = new ArrayList<>();
                for (Store.SaleLine l : s.lines) {
                    lines.add(new InvoicedLineView(l.id, l.articleId, l.articleName, Store.qty(l.quantity), l.unitPrice,
                            l.lineTotal(), Store.money(l.discountAmount)));
                }
                out.add(new InvoicedSaleView(header(s), lines));
            }
            return out;
        }
    }

    private Object invoicePdf(Req req) {
        UUID saleId = req.uuidVar("id");
        String number = req.required("number");
        synchronized (store) {
            Store.Sale sale = store.sales.get(saleId);
            if (sale == null) throw new NoSuchElementException("Няма продажба с id " + saleId);
            for (Store.IssuedInvoice inv : store.invoices) {
                if (inv.sale == sale && "A4".equals(inv.kind) && number.equals(inv.number)) {
                    byte[] pdf = InvoicePdf.render(store, inv, rates(sale.lines));
                    return new StubServer.Reply(200, "application/pdf", pdf);
                }
            }
            throw new NoSuchElementException("Продажбата няма фактура № " + number);
        }
    }

    private Object summary(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        synchronized (store) {
            int bills = 0, withoutCost = 0, withoutVat = 0;
            BigDecimal revenue = BigDecimal.ZERO, cost = BigDecimal.ZERO;
            List<Store.SaleLine> lines = new ArrayList<>();
            Map<String, BigDecimal> byPayment = new LinkedHashMap<>();
            for (Store.Sale s : store.salesBetween(from, to, null)) {
                if (!"COMPLETED".equals(s.status)) continue;
                bills++;
                revenue = revenue.add(s.total());
                byPayment.merge(s.paymentMethod, s.total(), BigDecimal::add);
                for (Store.SaleLine l : s.lines) {
                    lines.add(l);
                    if (l.cost == null) withoutCost++; else cost = cost.add(l.cost);
                    if (l.vatPercent == null) withoutVat++;
                }
            }
            BigDecimal vat = BigDecimal.ZERO, base = BigDecimal.ZERO;
            for (RateView r : rates(lines)) {
                vat = vat.add(r.vat());
                base = base.add(r.base());
            }
            List<PaymentView> payments = new ArrayList<>();
            byPayment.forEach((m, a) -> payments.add(new PaymentView(m, Store.money(a))));
            return new SummaryView(bills, Store.money(revenue), Store.money(cost), Store.money(base.subtract(cost)),
                    Store.money(vat), Store.money(base), withoutCost, withoutVat, payments);
        }
    }

    // ------------------------------------------------------------------ accounting reports

    private Object vatByRate(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        UUID locationId = req.uuidParam("locationId");
        synchronized (store) {
            List<Store.Sale> sales = store.salesBetween(from, to, locationId);
            Map<String, List<Store.Sale>> byDevice = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
            List<SaleRefView> waiting = new ArrayList<>();
            BigDecimal waitingTotal = BigDecimal.ZERO;
            int withoutRate = 0, zeroRate = 0;
            for (Store.Sale s : sales) {
                if ("VOIDED".equals(s.status)) continue;
                if (!s.fiscalised()) {
                    waiting.add(new SaleRefView(s.id, s.receiptNumber, null, s.fiscalDeviceSerial, s.completedAt, s.total()));
                    waitingTotal = waitingTotal.add(s.total());
                    continue;
                }
                byDevice.computeIfAbsent(s.fiscalDeviceSerial, k -> new ArrayList<>()).add(s);
                for (Store.SaleLine l : s.lines) {
                    if (l.vatPercent == null) withoutRate++;
                    else if (l.vatPercent.signum() == 0) zeroRate++;
                }
            }
            Map<String, List<Store.Sale>> returnsByDevice = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
            for (Store.Sale s : store.sales.values()) {
                if (s.returnedAt == null || !inPeriod(s.returnedAt, from, to)) continue;
                if (locationId != null && !locationId.equals(s.locationId)) continue;
                returnsByDevice.computeIfAbsent(s.fiscalDeviceSerial, k -> new ArrayList<>()).add(s);
                byDevice.computeIfAbsent(s.fiscalDeviceSerial, k -> new ArrayList<>());
            }
            List<DeviceVatView> devices = new ArrayList<>();
            List<RateView> turnover = List.of(), invoiced = List.of(), net = List.of(), creditDue = List.of();
            for (Map.Entry<String, List<Store.Sale>> e : byDevice.entrySet()) {
                String serial = e.getKey();
                List<Store.SaleLine> soldLines = new ArrayList<>();
                for (Store.Sale s : e.getValue()) soldLines.addAll(s.lines);
                List<Store.SaleLine> backLines = new ArrayList<>();
                List<Store.SaleLine> dueLines = new ArrayList<>();
                List<Store.Sale> returned = returnsByDevice.getOrDefault(serial, List.of());
                for (Store.Sale s : returned) {
                    backLines.addAll(s.lines);
                    if (hasInvoice(s)) dueLines.addAll(s.lines);
                }
                List<Store.SaleLine> invoicedLines = new ArrayList<>();
                int invoices = 0, otherPeriods = 0;
                for (Store.IssuedInvoice inv : store.invoices) {
                    if (!inPeriod(inv.issuedAt, from, to) || !java.util.Objects.equals(serial, inv.sale.fiscalDeviceSerial)) continue;
                    if (locationId != null && !locationId.equals(inv.sale.locationId)) continue;
                    invoices++;
                    invoicedLines.addAll(inv.sale.lines);
                    if (!inPeriod(inv.sale.completedAt, from, to)) otherPeriods++;
                }
                int shifts = 0;
                Store.Shift lastZ = null;
                for (Store.Shift s : store.shifts.values()) {
                    if (s.closedAt == null || !inPeriod(s.closedAt, from, to)) continue;
                    if (!java.util.Objects.equals(serial, s.register.deviceSerial)) continue;
                    if (locationId != null && !locationId.equals(s.register.locationId)) continue;
                    shifts++;
                    if (lastZ == null || s.closedAt.isAfter(lastZ.closedAt)) lastZ = s;
                }
                List<RateView> sold = rates(soldLines);
                List<RateView> back = rates(backLines);
                List<RateView> turn = minus(sold, back);
                List<RateView> inv = rates(invoicedLines);
                List<RateView> due = rates(dueLines);
                List<RateView> dNet = minus(turn, inv);
                devices.add(new DeviceVatView(serial, shifts, e.getValue().size(), returned.size(), invoices,
                        lastZ == null ? null : lastZ.zNumber, lastZ == null ? null : lastZ.closedAt, sold, back, turn,
                        inv, dNet, otherPeriods, 0, due));
                turnover = plus(turnover, turn);
                invoiced = plus(invoiced, inv);
                net = plus(net, dNet);
                creditDue = plus(creditDue, due);
            }
            int openShifts = 0;
            boolean openWithSales = false;
            for (Store.Shift s : store.shifts.values()) {
                if (!s.open() || (locationId != null && !locationId.equals(s.register.locationId))) continue;
                if (Store.dayOf(s.openedAt).isAfter(to)) continue;
                openShifts++;
                if (!s.sales.isEmpty()) openWithSales = true;
            }
            int unsettled = 0;
            Map<UUID, Integer> a4PerSale = new LinkedHashMap<>();
            for (Store.IssuedInvoice inv : store.invoices) {
                if (!inPeriod(inv.issuedAt, from, to)) continue;
                if (locationId != null && !locationId.equals(inv.sale.locationId)) continue;
                if (inv.sale.shift == null || inv.sale.shift.open()) unsettled++;
                if ("A4".equals(inv.kind)) a4PerSale.merge(inv.sale.id, 1, Integer::sum);
            }
            int duplicates = (int) a4PerSale.values().stream().filter(n -> n > 1).count();
            boolean preliminary = !to.isBefore(store.today()) || openWithSales;
            return new VatByRateView(from, to, preliminary, devices, turnover, invoiced, net, openShifts, withoutRate,
                    zeroRate, waiting.size(), Store.money(waitingTotal), waiting, 0, Store.money(BigDecimal.ZERO), List.of(),
                    creditDue, unsettled, duplicates);
        }
    }

    private Object accountingInvoices(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        UUID locationId = req.uuidParam("locationId");
        synchronized (store) {
            List<Store.IssuedInvoice> all = new ArrayList<>(store.invoices);
            all.sort(Comparator.comparing((Store.IssuedInvoice i) -> i.issuedAt));
            List<InvoiceRowView> rows = new ArrayList<>();
            Map<Integer, String[]> ranges = new TreeMap<>();
            List<ReissuedView> reissued = new ArrayList<>();
            for (Store.IssuedInvoice inv : all) {
                if (!inPeriod(inv.issuedAt, from, to)) continue;
                Store.Sale s = inv.sale;
                if (locationId != null && !locationId.equals(s.locationId)) continue;
                List<RateView> rates = rates(s.lines);
                BigDecimal base = BigDecimal.ZERO, vat = BigDecimal.ZERO;
                for (RateView r : rates) {
                    base = base.add(r.base());
                    vat = vat.add(r.vat());
                }
                rows.add(new InvoiceRowView(inv.id, s.id, inv.kind, inv.number, inv.issuedAt, inv.issuedBy, inv.tillCode,
                        s.completedAt, s.shift == null ? null : s.shift.id, s.shift == null ? null : s.shift.closedAt,
                        s.buyerName, s.buyerReceiver, s.buyerIdType, s.buyerIdNumber, s.buyerVatNumber, s.buyerAddress,
                        rates, Store.money(base), Store.money(vat), s.total(), s.paymentMethod, s.receiptNumber,
                        s.fiscalReceiptNumber, s.unp, s.fiscalDeviceSerial, s.status, s.fiscalised(),
                        "RETURNED".equals(s.status), s.returnedAt, null));
                if ("A4".equals(inv.kind) && inv.number != null && inv.tillCode != null) {
                    String[] r = ranges.computeIfAbsent(inv.tillCode, k -> new String[]{inv.number, inv.number});
                    if (inv.number.compareTo(r[0]) < 0) r[0] = inv.number;
                    if (inv.number.compareTo(r[1]) > 0) r[1] = inv.number;
                    for (Store.IssuedInvoice earlier : all) {
                        if (earlier.sale == s && "A4".equals(earlier.kind) && earlier.issuedAt.isBefore(Store.startOf(from))) {
                            reissued.add(new ReissuedView(s.id, inv.number, earlier.number, earlier.issuedAt));
                        }
                    }
                }
            }
            List<InvoiceRangeView> rangeViews = new ArrayList<>();
            ranges.forEach((till, r) -> {
                String lastBefore = null;
                for (Store.IssuedInvoice inv : all) {
                    if ("A4".equals(inv.kind) && till.equals(inv.tillCode) && inv.number != null
                            && inv.issuedAt.isBefore(Store.startOf(from))
                            && (lastBefore == null || inv.number.compareTo(lastBefore) > 0)) lastBefore = inv.number;
                }
                rangeViews.add(new InvoiceRangeView(till, r[0], r[1], lastBefore));
            });
            return new InvoicesView(rows, rangeViews, reissued);
        }
    }

    private Object accountingReturns(Req req) {
        LocalDate from = req.requiredDate("from");
        LocalDate to = req.requiredDate("to");
        UUID locationId = req.uuidParam("locationId");
        synchronized (store) {
            List<ReturnRowView> rows = new ArrayList<>();
            for (Store.Sale s : store.sales.values()) {
                Instant when = s.returnedAt != null ? s.returnedAt : s.voidedAt;
                if (when == null || !inPeriod(when, from, to)) continue;
                if (locationId != null && !locationId.equals(s.locationId)) continue;
                List<String> numbers = new ArrayList<>();
                boolean invoicedSale = false;
                for (Store.IssuedInvoice inv : store.invoices) {
                    if (inv.sale != s) continue;
                    invoicedSale = true;
                    if (inv.number != null) numbers.add(inv.number);
                }
                rows.add(new ReturnRowView(s.id, s.status, s.receiptNumber, s.fiscalReceiptNumber, s.unp,
                        s.fiscalDeviceSerial, s.completedAt, s.returnedAt, s.returnedBy, s.returnReason, s.voidedAt,
                        s.voidedBy, s.voidReason, s.total(), rates(s.lines), s.paymentMethod, s.fiscalised(),
                        invoicedSale, numbers));
            }
            rows.sort(Comparator.comparing(r -> r.returnedAt() != null ? r.returnedAt() : r.voidedAt()));
            return new ReturnsView(rows);
        }
    }

    private boolean hasInvoice(Store.Sale s) {
        for (Store.IssuedInvoice inv : store.invoices) if (inv.sale == s) return true;
        return false;
    }

    private static boolean inPeriod(Instant at, LocalDate from, LocalDate to) {
        LocalDate d = Store.dayOf(at);
        return !d.isBefore(from) && !d.isAfter(to);
    }

    // ------------------------------------------------------------------ VAT arithmetic

    /** Gross per VAT rate; base and VAT worked out of each rate's gross, as a fiscal device does. */
    static List<RateView> rates(List<Store.SaleLine> lines) {
        Map<BigDecimal, BigDecimal> gross = new TreeMap<>(Comparator.reverseOrder());
        for (Store.SaleLine l : lines) {
            BigDecimal rate = l.vatPercent == null ? DEFAULT_RATE : l.vatPercent.stripTrailingZeros();
            gross.merge(rate, l.lineTotal(), BigDecimal::add);
        }
        return fromGross(gross);
    }

    private static List<RateView> fromGross(Map<BigDecimal, BigDecimal> gross) {
        List<RateView> out = new ArrayList<>();
        gross.forEach((rate, g) -> {
            BigDecimal total = Store.money(g);
            BigDecimal base = total.multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(100).add(rate), 2, RoundingMode.HALF_UP);
            out.add(new RateView(rate.setScale(Math.max(0, rate.scale()), RoundingMode.UNNECESSARY), total, base,
                    total.subtract(base)));
        });
        return out;
    }

    private static List<RateView> combine(List<RateView> a, List<RateView> b, int sign) {
        Map<BigDecimal, BigDecimal> gross = new TreeMap<>(Comparator.reverseOrder());
        for (RateView r : a) gross.merge(r.vatPercent().stripTrailingZeros(), r.gross(), BigDecimal::add);
        for (RateView r : b) {
            gross.merge(r.vatPercent().stripTrailingZeros(), sign < 0 ? r.gross().negate() : r.gross(), BigDecimal::add);
        }
        return fromGross(gross);
    }

    static List<RateView> minus(List<RateView> a, List<RateView> b) {
        return combine(a, b, -1);
    }

    static List<RateView> plus(List<RateView> a, List<RateView> b) {
        return combine(a, b, 1);
    }

    // ------------------------------------------------------------------ journals and audit

    private Object auditEvent(Req req) throws Exception {
        AuditEventRequest in = req.body(AuditEventRequest.class);
        if (in.type() == null || in.type().isBlank()) throw StubServer.badRequest("Липсва вид на събитието.");
        synchronized (store) {
            Store.AuditEvent e = new Store.AuditEvent(UUID.randomUUID(), in.type(), in.registerId(), in.details(),
                    req.who(null), store.now());
            store.auditEvents.add(e);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", e.id());
            out.put("type", e.type());
            out.put("recordedAt", e.at());
            return out;
        }
    }

    private Object filePestControl(Req req) throws Exception {
        PestControlFilingRequest in = req.body(PestControlFilingRequest.class);
        if (in.sourceId() == null) throw StubServer.badRequest("Липсва sourceId.");
        UUID journalId = Store.uuid("journal", "PEST_CONTROL");
        synchronized (store) {
            for (Store.JournalEntry e : store.journal) {
                if ("PEST_CONTROL".equals(e.kind) && in.sourceId().equals(e.sourceId)) {
                    return new PestControlFilingView(journalId, PEST_JOURNAL, e.id, e.entryDate.toString(), e.attachmentId,
                            true, List.of());
                }
            }
            Map<String, String> values = new LinkedHashMap<>();
            put(values, "date", in.date());
            put(values, "treatmentType", in.treatmentType());
            put(values, "contractorName", in.contractorName());
            put(values, "contractorEik", in.contractorEik());
            put(values, "protocolNumber", in.protocolNumber());
            put(values, "treatedAreas", in.treatedAreas());
            put(values, "preparations", in.preparations());
            put(values, "nextVisitDate", in.nextVisitDate());
            put(values, "notes", in.notes() != null ? in.notes() : in.note());
            put(values, "fileName", in.fileName());
            List<String> owed = new ArrayList<>();
            for (String field : PEST_REQUIRED) if (!values.containsKey(field)) owed.add(field);
            LocalDate day = parseDay(in.date());
            if (day == null && !owed.contains("date")) owed.add(0, "date");
            Store.JournalEntry e = new Store.JournalEntry();
            e.id = UUID.randomUUID();
            e.kind = "PEST_CONTROL";
            e.entryDate = day == null ? store.today() : day;
            e.completedBy = req.who(null);
            e.values = values;
            e.sourceId = in.sourceId();
            e.attachmentId = in.image() != null && in.image().length > 0 ? UUID.randomUUID() : null;
            store.journal.add(e);
            return new PestControlFilingView(journalId, PEST_JOURNAL, e.id, e.entryDate.toString(), e.attachmentId,
                    false, owed);
        }
    }

    private Object recordIncomingControl(Req req) throws Exception {
        DeliveryControlRequest in = req.body(DeliveryControlRequest.class);
        if (in.deliveryId() == null) throw StubServer.badRequest("Липсва deliveryId.");
        if (in.lines() == null || in.lines().isEmpty()) throw StubServer.badRequest("Доставката е без редове.");
        DateTimeFormatter bg = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        synchronized (store) {
            boolean again = store.journal.removeIf(e -> "INCOMING_CONTROL".equals(e.kind) && in.deliveryId().equals(e.sourceId));
            LocalDate day = in.deliveryDate() != null ? in.deliveryDate()
                    : in.receivedAt() != null ? Store.dayOf(in.receivedAt()) : store.today();
            for (DeliveryLineView l : in.lines()) {
                Store.JournalEntry e = new Store.JournalEntry();
                e.id = UUID.randomUUID();
                e.kind = "INCOMING_CONTROL";
                e.entryDate = day;
                e.completedBy = l.acceptedBy() != null ? l.acceptedBy() : in.receivedBy() != null ? in.receivedBy() : req.who(null);
                e.sourceId = in.deliveryId();
                put(e.values, "supplier", in.supplierName());
                put(e.values, "supplierEik", in.supplierEik());
                put(e.values, "document", in.documentNumber());
                put(e.values, "documentDate", in.documentDate() == null ? null : bg.format(in.documentDate()));
                put(e.values, "transport", in.transport());
                put(e.values, "goods", l.articleName());
                put(e.values, "articleId", l.articleId() == null ? null : l.articleId().toString());
                put(e.values, "batch", l.batchNumber());
                put(e.values, "supplierLot", l.supplierLot());
                put(e.values, "expiry", l.expiryDate() == null ? null : bg.format(l.expiryDate()));
                put(e.values, "quantity", l.quantity() == null ? null : l.quantity().stripTrailingZeros().toPlainString());
                put(e.values, "temperature", l.receivedTemperature() == null ? null
                        : l.receivedTemperature().stripTrailingZeros().toPlainString());
                put(e.values, "packagingOk", l.packagingOk() == null ? null : l.packagingOk() ? "да" : "не");
                put(e.values, "labelOk", l.labelOk() == null ? null : l.labelOk() ? "да" : "не");
                put(e.values, "accompanyingDocument", l.accompanyingDocument());
                put(e.values, "controlNote", l.controlNote());
                store.journal.add(e);
            }
            return new DeliveryJournalView(true, (again ? "Доставката е обновена в дневника за входящ контрол ("
                    : "Доставката е записана в дневника за входящ контрол (") + in.lines().size() + " реда).");
        }
    }

    private Object journalEntries(Req req) {
        LocalDate from = req.dateParam("from");
        LocalDate to = req.dateParam("to");
        String kind = req.param("kind");
        synchronized (store) {
            List<Store.JournalEntry> all = new ArrayList<>(store.journal);
            all.sort(Comparator.comparing((Store.JournalEntry e) -> e.entryDate));
            List<JournalEntryView> out = new ArrayList<>();
            for (Store.JournalEntry e : all) {
                if (kind != null && !kind.equalsIgnoreCase(e.kind)) continue;
                if (from != null && e.entryDate.isBefore(from)) continue;
                if (to != null && e.entryDate.isAfter(to)) continue;
                out.add(new JournalEntryView(e.entryDate, e.completedBy, new LinkedHashMap<>(e.values)));
            }
            return out;
        }
    }

    private static void put(Map<String, String> values, String key, String value) {
        if (value != null && !value.isBlank()) values.put(key, value.trim());
    }

    /** ISO yyyy-MM-dd or d.M.yyyy; null when neither. */
    static LocalDate parseDay(String text) {
        if (text == null || text.isBlank()) return null;
        String t = text.trim();
        try {
            return LocalDate.parse(t);
        } catch (RuntimeException ignored) {
            // try the Bulgarian form
        }
        try {
            return LocalDate.parse(t.replaceAll("\\s*г\\.?$", ""), DateTimeFormatter.ofPattern("d.M.yyyy"));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // ------------------------------------------------------------------ views

    static SaleHeaderView header(Store.Sale s) {
        return new SaleHeaderView(s.id, s.status, s.createdAt, s.completedAt, s.cashierName,
                s.shift == null ? null : s.shift.id, s.register == null ? null : s.register.id,
                s.register == null ? null : s.register.name, s.locationId, s.total(), s.paymentMethod, s.buyerPartnerId,
                s.buyerName, s.buyerReceiver, s.buyerIdType, s.buyerIdNumber, s.buyerVatNumber, s.buyerAddress,
                s.returnedBy, s.returnedAt, s.voidedBy, s.voidedAt, s.fiscalReceiptNumber, s.fiscalDeviceSerial);
    }
}
