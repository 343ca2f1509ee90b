/*
 * Checks the traceability endpoints for one article, one lot and a period register, and their
 * PDFs, against a history that the class builds once. deliverSellReturnAndWriteOff books two lots
 * through the purchase-invoice endpoints. It then records two till sales in the shared store,
 * invoices the larger sale to a buyer, confirms a supplier return from the second lot and writes
 * one unit of that lot off. The tests read the trace, the paged lot events and the register, and
 * compare them with the quantities this history implies. All tests share one instance, so the
 * fields filled during setup are visible to each test, and tests that need another history create
 * their own articles.
 */
package bg.market.purchase.traceability;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.http.MediaType;

/**
 * Traceability of one article, one lot and a period, built from the test's own deliveries (booked through
 * the deliveries job), sales, a supplier return and a write-off.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TraceabilityJobsTest extends IntegrationTest {

    /**
     * Supplier ids, kept as strings because they go straight into JSON bodies; BUYER is the
     * company the large sale is invoiced to, and REGISTER is the till every sale goes through.
     */
    static final String DAIRY = "40000000-0000-4000-8000-000000000001";
    static final String DRINKS = "40000000-0000-4000-8000-000000000003";
    static final UUID BUYER = UUID.fromString("40000000-0000-4000-8000-000000000011");
    static final UUID REGISTER = UUID.fromString("20000000-0000-4000-8000-000000000001");
    /** Yesterday to tomorrow: the test's own rows, even when the run crosses midnight. */
    static final String PERIOD = "from=" + LocalDate.now(ZoneId.of("Europe/Sofia")).minusDays(1)
            + "&to=" + LocalDate.now(ZoneId.of("Europe/Sofia")).plusDays(1);

    final String admin = bearer("petya", "ADMIN");
    /**
     * Created once, when the single test instance is built, so every test in the class sees the
     * same article and its history.
     */
    final UUID article = newArticle("Пакет Закуска проследим");
    /**
     * Set by the setup method and read by the tests; this works only because the class uses one
     * instance for all its tests.
     */
    UUID firstLot;
    UUID secondLot;
    UUID invoicedSale;

    /**
     * Two deliveries of the article (20 from the dairy, 15 from the drinks supplier); a sale of 25 to a
     * company (FIFO: 20 + 5), a sale of 3 over the counter, 2 returned to the drinks supplier and 1
     * written off, all from the second lot.
     */
    @BeforeAll
    void deliverSellReturnAndWriteOff() throws Exception {
        // The first lot is delivered first, so FIFO takes the later sale of 25 as 20 from this lot
        // and 5 from the second.
        firstLot = deliver(DAIRY, "0000045501", article, "20", "ПЗ-01");
        secondLot = deliver(DRINKS, "0000031999", article, "15", "ПЗ-02");
        invoicedSale = sell(article, "25");
        // Invoicing this sale to BUYER makes it a sale to a business; the sale of 3 below is never
        // invoiced and stays an over-the-counter sale.
        STUBS.store().issueInvoice(invoicedSale, "A4", "0000000150", BUYER, null, Instant.now(), "Петя Иванова");
        // This sale comes entirely from the second lot, because the sale of 25 has already emptied
        // the first.
        sell(article, "3");
        JsonNode protocol = call(post("/api/supplier-returns").content(JSON.writeValueAsString(Map.of(
                "supplierId", DRINKS, "reason", "Смачкани опаковки",
                "lines", List.of(Map.of("articleId", article, "batchId", secondLot, "quantity", 2))))));
        // Confirms the protocol just created, using the id returned by the first call.
        call(post("/api/supplier-returns/" + protocol.get("id").asText() + "/confirm"));
        // Writes off one unit of the second lot with reason DAMAGED, protocol БР-0007 and disposal
        // DESTROYED; the register PDF test looks for this protocol number.
        STUBS.store().writeOff(new Store.WriteOffIn(article, secondLot, BigDecimal.ONE, "DAMAGED", "Скъсана опаковка",
                null, "БР-0007", "DESTROYED"), "Иван Георгиев");
    }

    @Test
    void articleTraceFollowsEachLotFromItsDeliveryToSalesReturnsAndWriteOffs() throws Exception {
        JsonNode trace = call(get("/api/traceability/articles/" + article));

        assertThat(trace.get("unit").asText()).isEqualTo("бр.");
        // First lot: 20 received and all 20 taken by the invoiced sale, so 0 remain.
        JsonNode first = lot(trace, firstLot);
        assertThat(first.at("/source/documentNumber").asText()).isEqualTo("0000045501");
        assertThat(first.at("/source/supplierName").asText()).isEqualTo("Родопея-Милк ООД");
        assertThat(first.get("received").decimalValue()).isEqualByComparingTo("20");
        assertThat(first.get("soldToBusinesses").decimalValue()).isEqualByComparingTo("20");
        assertThat(first.get("remaining").decimalValue()).isEqualByComparingTo("0");

        // Second lot: 15 received, 5 + 3 = 8 sold (5 of them to the invoiced buyer), 2 returned
        // and 1 written off, so 15 - 8 - 2 - 1 = 4 remain.
        JsonNode second = lot(trace, secondLot);
        assertThat(second.at("/source/supplierName").asText()).isEqualTo("Напитки Дистрибуция ЕООД");
        // The producer name comes from the line that deliver sent, not from the supplier.
        assertThat(second.at("/source/producerName").asText()).isEqualTo("Закуски Пловдив АД");
        assertThat(second.get("sold").decimalValue()).isEqualByComparingTo("8");
        assertThat(second.get("soldToBusinesses").decimalValue()).isEqualByComparingTo("5");
        assertThat(second.get("returnedToSupplier").decimalValue()).isEqualByComparingTo("2");
        assertThat(second.get("writtenOff").decimalValue()).isEqualByComparingTo("1");
        assertThat(second.get("remaining").decimalValue()).isEqualByComparingTo("4");

        JsonNode sale = trace.get("businessSales").get(0);
        assertThat(sale.get("saleId").asText()).isEqualTo(invoicedSale.toString());
        assertThat(sale.get("buyerName").asText()).isEqualTo("Счетоводна къща Вега ЕООД");
        // The single invoiced sale of 25 is expected to list both lots it drew on, with the first
        // lot first.
        assertThat(sale.get("lots").findValuesAsText("batchNumber")).containsExactly("ПЗ-01", "ПЗ-02");
        assertThat(trace.get("returns").get(0).get("batchNumber").asText()).isEqualTo("ПЗ-02");
        assertThat(trace.get("writeOffs")).hasSize(1);
        assertThat(trace.get("writeOffs").get(0).get("reason").asText()).isEqualTo("DAMAGED");
        // No warnings are expected here because the catalogue still holds the article; the last
        // test checks the opposite case.
        assertThat(trace.get("warnings")).isEmpty();
    }

    @Test
    void articleTracePdfShowsTheLotsAndSuppliersInCyrillic() throws Exception {
        // Sent directly instead of through call, so that the PDF bytes are kept rather than parsed
        // as JSON and the content type can be checked.
        byte[] pdf = mvc.perform(get("/api/traceability/articles/" + article + "/pdf").header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF))
                .andReturn().getResponse().getContentAsByteArray();

        assertThat(pdfText(pdf)).contains("ПРОСЛЕДИМОСТ НА АРТИКУЛ", "Пакет Закуска проследим   (бр.)", "ПЗ-01", "ПЗ-02",
                "Родопея-Милк ООД", "Счетоводна къща Вега ЕООД");
    }

    @Test
    void lotEventsComePagedWithTheirDocumentsBuyersAndProtocols() throws Exception {
        // Asks for pages of two events, with the page number appended by each request below.
        String lot = "/api/traceability/lots/" + secondLot + "?articleId=" + article + "&size=2&page=";
        JsonNode first = call(get(lot + 0));
        // The second lot has five events: its delivery, its part of the sale of 25, the sale of 3,
        // the return and the write-off. With pages of two, that makes pages 0, 1 and 2.
        assertThat(first.get("totalEvents").asLong()).isEqualTo(5);
        assertThat(first.get("hasMore").asBoolean()).isTrue();
        assertThat(first.get("events").findValuesAsText("type")).containsExactly("DELIVERY", "SALE");
        assertThat(first.at("/events/0/label").asText()).contains("0000031999", "Напитки Дистрибуция ЕООД");
        assertThat(first.at("/events/1/counterparty").asText()).isEqualTo("Счетоводна къща Вега ЕООД");

        // Page 2 holds only the fifth event, the write-off, so hasMore is false.
        JsonNode last = call(get(lot + 2));
        assertThat(last.get("hasMore").asBoolean()).isFalse();
        assertThat(last.at("/events/0/label").asText()).startsWith("Брак · Повредена стока");
        // Page 1 holds the sale of 3 followed by the return, whose label carries the protocol
        // prefix.
        assertThat(call(get(lot + 1)).at("/events/1/label").asText()).startsWith("Върнато на доставчика · протокол ПВ-");
    }

    @Test
    void registerListsThePeriodsIncomingLotsAndWhatLeftToWhom() throws Exception {
        // PERIOD runs from yesterday to tomorrow, so the rows booked during setup fall inside it
        // even if the run crosses midnight.
        JsonNode register = call(get("/api/traceability/register?" + PERIOD));

        assertThat(register.get("incoming").findValuesAsText("inventoryBatchId"))
                .contains(firstLot.toString(), secondLot.toString());
        // Keeps only this article's rows and reduces each to kind, quantity and recipient;
        // stripTrailingZeros turns a quantity like 25.000 into "25".
        List<String> outgoing = new ArrayList<>();
        for (JsonNode row : register.get("outgoing")) {
            if (article.toString().equals(row.get("articleId").asText())) {
                outgoing.add(row.get("kind").asText() + " " + row.get("quantity").decimalValue().stripTrailingZeros()
                        + " " + row.get("recipientName").asText());
            }
        }
        // The over-the-counter sale of 3 should give no outgoing row, and the invoiced sale should
        // appear once with its full 25 rather than split by lot.
        assertThat(outgoing).containsExactlyInAnyOrder("SALE 25 Счетоводна къща Вега ЕООД",
                "RETURN 2 Напитки Дистрибуция ЕООД", "WRITE_OFF 1 Унищожена");
        assertThat(register.at("/company/name").asText()).isEqualTo("Пролет Маркет ЕООД");
    }

    @Test
    void registerGivesEachReturnLineWithoutALotTheLotItWasTakenFrom() throws Exception {
        // A fresh article, so its two lots and its return are the only register rows for it.
        UUID juice = newArticle("Сок проследим");
        deliver(DRINKS, "0000031777", juice, "3", "СП-1");
        deliver(DRINKS, "0000031778", juice, "4", "СП-2");
        JsonNode protocol = call(post("/api/supplier-returns").content(JSON.writeValueAsString(Map.of(
                "supplierId", DRINKS, "reason", "Изтичащ срок",
                "lines", List.of(Map.of("articleId", juice, "quantity", 3), Map.of("articleId", juice, "quantity", 2))))));
        call(post("/api/supplier-returns/" + protocol.get("id").asText() + "/confirm"));

        List<String> returned = new ArrayList<>();
        for (JsonNode row : call(get("/api/traceability/register?" + PERIOD)).get("outgoing")) {
            if (juice.toString().equals(row.get("articleId").asText())) {
                returned.add(row.get("quantity").decimalValue().stripTrailingZeros() + " "
                        + row.get("lots").findValuesAsText("batchNumber"));
            }
        }
        // Expects 3 from СП-1, which held exactly 3, and the other 2 from СП-2, meaning lots are
        // used in delivery order.
        assertThat(returned).containsExactlyInAnyOrder("3 [СП-1]", "2 [СП-2]");
    }

    @Test
    void registerPdfShowsThePeriodInCyrillic() throws Exception {
        byte[] pdf = mvc.perform(get("/api/traceability/register/pdf?" + PERIOD)
                        .header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF))
                .andReturn().getResponse().getContentAsByteArray();

        assertThat(pdfText(pdf)).contains("РЕГИСТЪР ЗА ПРОСЛЕДИМОСТ НА ХРАНИТЕ", "Входящи храни", "Пакет Закуска проследим",
                "Счетоводна къща Вега ЕООД", "Протокол БР-0007");
    }

    @Test
    void unknownArticleOrLotAnswers404AndAPeriodEndingBeforeItStartsIs400() throws Exception {
        // A random UUID matches no article in the store, so the answer is 404 with the store's
        // message.
        mvc.perform(get("/api/traceability/articles/" + UUID.randomUUID()).header("Authorization", admin))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("Складът не познава")));
        // A lot lookup without an articleId parameter is also expected to answer 404.
        mvc.perform(get("/api/traceability/lots/" + UUID.randomUUID()).header("Authorization", admin))
                .andExpect(status().isNotFound());
        // A period whose end comes before its start must answer 400 with the period message.
        mvc.perform(get("/api/traceability/register?from=2026-03-10&to=2026-03-01").header("Authorization", admin))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Краят на периода е преди началото му."));
    }

    @Test
    void articleTraceIsRefusedToACashier() throws Exception {
        // A CASHIER token is expected to get 403 on the article trace.
        mvc.perform(get("/api/traceability/articles/" + article).header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isForbidden());
    }

    @Test
    void articleTraceWarnsAndGoesOnWhenTheCatalogueDoesNotAnswerForTheArticle() throws Exception {
        UUID gone = newArticle("Бисквити изтрити");
        UUID lot = deliver(DAIRY, "0000045777", gone, "6", "БИ-1");
        // Removes the article under the store's lock, as every change to the store's maps in this
        // class does. This happens after the delivery, so the lot already exists.
        synchronized (STUBS.store()) {
            STUBS.store().products.remove(gone);
        }

        JsonNode trace = call(get("/api/traceability/articles/" + gone));

        // Even without the catalogue entry, the trace is expected to carry a warning and still
        // report the article's name and the lot's 6 received.
        assertThat(trace.get("warnings").get(0).asText()).isEqualTo("Артикулът не се прочете от номенклатурата");
        assertThat(trace.get("articleName").asText()).isEqualTo("Бисквити изтрити");
        assertThat(lot(trace, lot).get("received").decimalValue()).isEqualByComparingTo("6");
    }

    // ---- helpers

    /** An article of this test only (not in the active catalogue, so planning does not see it). */
    static UUID newArticle(String name) {
        Store.Product p = new Store.Product();
        p.id = UUID.randomUUID();
        p.name = name;
        p.purchasePrice = new BigDecimal("3.80");
        p.salePrice = new BigDecimal("5.49");
        p.vatPercent = new BigDecimal("20");
        p.unitOfMeasure = "PIECE";
        p.active = false;
        // Locks the shared store while adding to its product map.
        synchronized (STUBS.store()) {
            STUBS.store().products.put(p.id, p);
        }
        return p.id;
    }

    /** A completed delivery of one line; returns the lot it booked. */
    UUID deliver(String supplier, String number, UUID articleId, String quantity, String batch) throws Exception {
        // Four steps: open a free purchase invoice for the supplier, give it an invoice number,
        // add one line with lot number, producer and origin, and complete it.
        String id = call(post("/api/purchase-invoices/free").content("{\"supplierId\":\"" + supplier + "\"}")).get("id").asText();
        call(post("/api/purchase-invoices/" + id + "/invoice-number").content("{\"invoiceNumber\":\"" + number + "\"}"));
        call(post("/api/purchase-invoices/" + id + "/lines").content(JSON.writeValueAsString(Map.of(
                "articleId", articleId, "batchNumber", batch, "quantity", quantity, "unitPriceExclVat", "3.80",
                "producerName", "Закуски Пловдив АД", "countryOfOrigin", "България"))));
        JsonNode done = call(post("/api/purchase-invoices/" + id + "/complete"));
        // The completed invoice reports the inventory batch it booked for its first and only line.
        return UUID.fromString(done.at("/lines/0/inventoryBatchId").asText());
    }

    /** A sale at the till now (the stand-in takes the stock FIFO as SALE movements). */
    static UUID sell(UUID articleId, String quantity) {
        Store store = STUBS.store();
        synchronized (store) {
            // Opens a shift on REGISTER only when none is open there, so repeated sales reuse the
            // same shift.
            if (store.shifts.values().stream().noneMatch(s -> s.register.id.equals(REGISTER) && s.open())) {
                // The shift starts a minute before now, so the sale recorded at Instant.now()
                // falls after the shift start.
                store.openShift(null, REGISTER, Instant.now().minusSeconds(60), BigDecimal.ZERO, "Мария Петрова");
            }
            // Records one cash line for the given quantity and returns the id of the new sale.
            return store.recordSale(UUID.randomUUID(), REGISTER, Instant.now(), "CASH", "Мария Петрова",
                    List.of(new Store.LineIn(articleId, new BigDecimal(quantity), null))).id;
        }
    }

    JsonNode call(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request) throws Exception {
        // Every request goes out as the admin with a JSON content type and must answer with some
        // 2xx status; the body is then read as UTF-8 and parsed.
        String body = mvc.perform(request.header("Authorization", admin).contentType(MediaType.APPLICATION_JSON))
                .andExpect(status().is2xxSuccessful())
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        return JSON.readTree(body);
    }

    static JsonNode lot(JsonNode trace, UUID batchId) {
        // Looks through the trace's lots one by one for a matching batchId.
        for (JsonNode lot : trace.get("lots")) {
            if (lot.get("batchId").asText().equals(batchId.toString())) return lot;
        }
        // Throws an AssertionError so that a missing lot fails the test with its id, instead of
        // causing a null pointer error later.
        throw new AssertionError("no lot " + batchId + " in the trace");
    }
}
