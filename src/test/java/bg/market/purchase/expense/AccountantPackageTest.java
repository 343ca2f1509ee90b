/*
 * Builds one month's accountant package for a location created just for the test. In the stub
 * sales store it opens a shift on a new register and records sales, an invoice and a return; in
 * the purchase repository it saves a resolved delivery for the same location. The summary endpoint
 * is checked value by value against those bills. The package endpoint runs asynchronously, and its
 * ZIP is unpacked by entry name to check CSV content and PDF text. A broken shift then shows the
 * package being refused while the summary still answers, and the shift is closed after each test.
 */
package bg.market.purchase.expense;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The accountant package of a month for one place of this test alone: its till, shift, sales, invoice and
 * return in the stand-in sales-service, and its delivery here.
 */
class AccountantPackageTest extends IntegrationTest {

    /**
     * Fixed article ids from the stub catalogue. The expected amounts imply oil sells at 3.49 with
     * 20% VAT and baby food at 2.09 with 9% (6.27 for three).
     */
    private static final UUID OIL = UUID.fromString("50000000-0000-4000-8000-000000000009");
    private static final UUID BABY_FOOD = UUID.fromString("50000000-0000-4000-8000-000000000007");
    /**
     * Buyer the invoice is issued to; its name is expected in the invoice CSV and PDF.
     */
    private static final UUID BUYER = UUID.fromString("40000000-0000-4000-8000-000000000011");
    /**
     * Current month as yyyy-MM in Sofia time, the month the setup's bills fall in and the one
     * every query asks for.
     */
    private static final String MONTH = YearMonth.from(LocalDate.now(ZoneId.of("Europe/Sofia"))).toString();

    @Autowired
    private PurchaseInvoiceRepository invoices;

    /**
     * Admin token of a user other than the one the purchasing tests use.
     */
    private final String admin = bearer("upravitel", "ADMIN");
    /**
     * Eight random characters that make the register name, device serial, invoice number and
     * delivery number unique to this test. CSV searches therefore match only this test's rows.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    private UUID place;
    private Store.Shift shift;
    private String invoiceNumber;

    /**
     * Bills: 2 oils in cash (6,98), 3 baby foods and an oil by card (6,27 at 9 % + 3,49 at 20 %) with an A4
     * invoice, and an oil in cash that came back. A finished delivery of 10 oils at 2,45 and 5 baby foods at 1,35.
     */
    @BeforeEach
    void ownPlace() {
        // The register belongs to the new place, so the package and summary for that place see
        // only this test's bills.
        Store store = STUBS.store();
        place = UUID.randomUUID();
        Store.Register register = new Store.Register();
        register.id = UUID.randomUUID();
        register.name = "Каса " + tag;
        register.locationId = place;
        register.deviceSerial = "AP" + tag;
        synchronized (store) {
            store.registers.put(register.id, register);
        }
        // Times are offsets from one instant, in order: shift 120 s ago, sales at 100 and 90 s,
        // invoice at 80 s, the later-returned sale at 70 s and its return at 60 s. The opening
        // float of 100 reappears in the cash book.
        Instant now = Instant.now();
        shift = store.openShift(null, register.id, now.minusSeconds(120), new BigDecimal("100"), "kasa");
        store.recordSale(null, register.id, now.minusSeconds(100), "CASH", "kasa",
                List.of(new Store.LineIn(OIL, new BigDecimal("2"), null)));
        Store.Sale invoiced = store.recordSale(null, register.id, now.minusSeconds(90), "CARD", "kasa",
                List.of(new Store.LineIn(BABY_FOOD, new BigDecimal("3"), null), new Store.LineIn(OIL, BigDecimal.ONE, null)));
        // The remainder of the tag's hash lies within ±999,999, and abs makes it 0 to 999,999. The
        // number therefore falls between 9,000,000,000 and 9,000,999,999.
        invoiceNumber = String.valueOf(9_000_000_000L + Math.abs(tag.hashCode() % 1_000_000));
        store.issueInvoice(invoiced.id, "A4", invoiceNumber, BUYER, null, now.minusSeconds(80), "kasa");
        Store.Sale back = store.recordSale(null, register.id, now.minusSeconds(70), "CASH", "kasa",
                List.of(new Store.LineIn(OIL, BigDecimal.ONE, null)));
        // The returned oil drops out of turnover but still counts as a receipt and as a return.
        store.returnSale(back.id, now.minusSeconds(60), "kasa", "Върната");

        // Amount with VAT: 10 × 2.45 = 24.50 plus 20% gives 29.40; 5 × 1.35 = 6.75 plus 9% gives
        // 7.3575, rounded to 7.36; 29.40 + 7.36 = 36.76. It is saved directly as RESOLVED, without
        // going through the delivery endpoints.
        PurchaseInvoice delivery = PurchaseInvoice.builder()
                .supplierId(UUID.fromString("40000000-0000-4000-8000-000000000003"))
                .supplierName("Напитки Дистрибуция ЕООД").supplierEik("205719232")
                .amount(new BigDecimal("36.76")).locationId(place).invoiceNumber("Д-" + tag)
                .documentType("фактура").paymentMethod("BANK")
                .status(PurchaseInvoiceStatus.RESOLVED).resolvedAt(now).build();
        // Lines are added before the save, and each one points back at its invoice.
        delivery.getLines().add(line(delivery, OIL, "10", "2.45", "20"));
        delivery.getLines().add(line(delivery, BABY_FOOD, "5", "1.35", "9"));
        invoices.save(delivery);
    }

    @AfterEach
    void closeShift() {
        // Closes the test's shift so it doesn't stay open in the shared store.
        STUBS.store().closeShift(shift.id, Instant.now(), null, "kasa");
    }

    /**
     * Builds a delivery line tied to its invoice; every line gets the same fixed article name,
     * since only ids, quantities, prices and VAT are checked.
     */
    private static PurchaseInvoiceLine line(PurchaseInvoice invoice, UUID article, String quantity, String price,
                                            String vat) {
        return PurchaseInvoiceLine.builder().purchaseInvoice(invoice).articleId(article).articleName("стока")
                .quantity(new BigDecimal(quantity)).unitPriceExclVat(new BigDecimal(price))
                .vatPercent(new BigDecimal(vat)).addedAt(Instant.now()).build();
    }

    /**
     * Matches vatPercent numerically through compareTo, so "20" finds 20.00, and returns the named
     * field. If no entry matches it returns null, which makes the caller's assertion fail.
     */
    private static BigDecimal rate(JsonNode rates, String percent, String field) {
        for (JsonNode r : rates) {
            if (r.get("vatPercent").decimalValue().compareTo(new BigDecimal(percent)) == 0) {
                return r.get(field).decimalValue();
            }
        }
        return null;
    }

    @Test
    void summaryOfTheMonthFollowsThePlacesSalesAndDeliveries() throws Exception {
        JsonNode summary = JSON.readTree(mvc.perform(get("/api/expenses/accountant-package/summary?month=" + MONTH
                        + "&locationId=" + place).header("Authorization", admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());

        // Sales for the place can be read, so salesAvailable is true.
        assertThat(summary.get("salesAvailable").asBoolean()).isTrue();
        assertThat(summary.get("preliminary").asBoolean()).isTrue();
        assertThat(summary.get("companyName").asText()).isEqualTo("Пролет Маркет ЕООД");
        // Turnover at 20% is three oils: 6.98 in cash plus 3.49 by card gives 10.47, without the
        // returned oil. At 9% it is the three baby foods, 6.27.
        assertThat(rate(summary.get("turnover"), "20", "gross")).isEqualByComparingTo("10.47");
        assertThat(rate(summary.get("turnover"), "9", "gross")).isEqualByComparingTo("6.27");
        // Split by invoice: the invoiced sale's oil is 3.49, and the cash oils are 6.98 without
        // invoice. Nothing at 9% is without invoice, since all baby food went on the invoice.
        assertThat(rate(summary.get("invoiced"), "20", "gross")).isEqualByComparingTo("3.49");
        assertThat(rate(summary.get("withoutInvoice"), "20", "gross")).isEqualByComparingTo("6.98");
        assertThat(rate(summary.get("withoutInvoice"), "9", "gross")).isEqualByComparingTo("0");
        // Purchases at 20% have base 24.50 and VAT 4.90. VAT at 9% is 6.75 × 0.09 = 0.6075,
        // rounded to 0.61.
        assertThat(rate(summary.get("purchases"), "20", "base")).isEqualByComparingTo("24.50");
        assertThat(rate(summary.get("purchases"), "20", "vat")).isEqualByComparingTo("4.90");
        assertThat(rate(summary.get("purchases"), "9", "vat")).isEqualByComparingTo("0.61");
        assertThat(summary.get("devices").asInt()).isEqualTo(1);
        // Three receipts, two in cash and one by card, counting the returned sale.
        assertThat(summary.get("receipts").asInt()).isEqualTo(3);
        assertThat(summary.get("invoices").asInt()).isEqualTo(1);
        assertThat(summary.get("returns").asInt()).isEqualTo(1);
        assertThat(summary.get("deliveries").asInt()).isEqualTo(1);
        assertThat(summary.get("deliveriesInLedger").asInt()).isEqualTo(1);
    }

    @Test
    void packageHoldsEveryFileWithThePlacesNumbersAndReadablePdfs() throws Exception {
        // The package endpoint answers asynchronously: the first perform only starts the request,
        // and asyncDispatch fetches the finished ZIP.
        MvcResult started = mvc.perform(get("/api/expenses/accountant-package?month=" + MONTH
                        + "&locationId=" + place).header("Authorization", admin))
                .andExpect(request().asyncStarted()).andReturn();
        byte[] zip = mvc.perform(asyncDispatch(started)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();

        Map<String, byte[]> files = new LinkedHashMap<>();
        // Entry names are read as UTF-8 because they are Cyrillic. readAllBytes reads only the
        // current entry, so each name maps to its own bytes.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                files.put(e.getName(), in.readAllBytes());
            }
        }
        String invoicePdf = "Фактури/Фактура-" + invoiceNumber + ".pdf";
        // Exactly these entries: the fixed reports plus one invoice PDF in the invoice folder,
        // named by the invoice number.
        assertThat(files).containsOnlyKeys("01_Отчет_чл119.pdf", "01_Отчет_чл119.csv", "02_Дневник_продажби.csv",
                "03_Z_отчети.csv", "04_Фактури_издадени.csv", "05_Дневник_покупки.csv", "05_Разходи_с_ДДС.csv",
                "06_Касова_книга.csv", invoicePdf, "07_Проверки.csv", "00_Резюме.pdf");

        String article119 = csv(files.get("01_Отчет_чл119.csv"));
        // This device's row at 20%: gross 10.47, base 10.47 / 1.20 = 8.725 rounded to 8.73, VAT
        // 10.47 − 8.73 = 1.74, and 3.49 invoiced.
        assertThat(article119).startsWith("\uFEFF").contains("\r\n")
                .contains("AP" + tag + ";").contains(";20;Б;10,47;8,73;1,74;3,49;");
        assertThat(csv(files.get("04_Фактури_издадени.csv"))).contains(invoiceNumber, "Счетоводна къща Вега ЕООД");
        // The purchase ledger lists the supplier with its EIK prefixed "BG", each rate's base with
        // its VAT, and bank payment as "по банка".
        assertThat(csv(files.get("05_Дневник_покупки.csv")))
                .contains("Д-" + tag, "BG205719232", "Напитки Дистрибуция ЕООД", "24,50;4,90", "6,75;0,61", "по банка");
        // The cash-book row of this register carries the 100,00 opening float.
        assertThat(csv(files.get("06_Касова_книга.csv"))).contains("Каса " + tag + ";", ";100,00;10,47;3,49;");

        // PDF text is extracted so the checks prove the Cyrillic content is readable.
        assertThat(pdfText(files.get("00_Резюме.pdf"))).contains("ПАКЕТ ЗА СЧЕТОВОДИТЕЛЯ", "Пролет Маркет ЕООД");
        assertThat(pdfText(files.get("01_Отчет_чл119.pdf"))).contains("ОТЧЕТ ЗА ИЗВЪРШЕНИТЕ ПРОДАЖБИ", "AP" + tag);
        assertThat(pdfText(files.get(invoicePdf))).contains("ФАКТУРА № " + invoiceNumber, "Счетоводна къща Вега ЕООД");
    }

    @Test
    void packageIsRefusedWhenSalesCannotBeReadWhileTheSummaryStillAnswers() throws Exception {
        // The place's shift history fails in sales-service.
        Store.CashMovement broken = new Store.CashMovement();
        // Only the kind is set; nothing else on the movement is filled in.
        broken.kind = "IN";
        // The shift lives in the shared store, so it is changed under the store's lock, as every
        // other store access is.
        synchronized (STUBS.store()) {
            shift.movements.add(broken);
        }
        // The finally block removes the movement even when an assertion fails, so the shift is
        // back to normal before it is closed after the test.
        try {
            MvcResult started = mvc.perform(get("/api/expenses/accountant-package?month=" + MONTH
                            + "&locationId=" + place).header("Authorization", admin))
                    .andExpect(request().asyncStarted()).andReturn();
            // The failed sales read turns into 503 Service Unavailable with a message naming the
            // sales.
            mvc.perform(asyncDispatch(started))
                    .andExpect(status().isServiceUnavailable())
                    .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("Продажбите не можаха")));

            // The summary still answers 200: it marks sales as unavailable, still counts the
            // delivery, and reports an ERROR check with code SALES_UNAVAILABLE.
            mvc.perform(get("/api/expenses/accountant-package/summary?month=" + MONTH + "&locationId=" + place)
                            .header("Authorization", admin))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.salesAvailable").value(false))
                    .andExpect(jsonPath("$.deliveries").value(1))
                    .andExpect(jsonPath("$.checks[?(@.code == 'SALES_UNAVAILABLE')].severity").value("ERROR"));
        } finally {
            synchronized (STUBS.store()) {
                shift.movements.remove(broken);
            }
        }
    }

    /**
     * Decodes as UTF-8 without stripping the byte-order mark, so the startsWith check on the
     * article-119 CSV can see it.
     */
    private static String csv(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
