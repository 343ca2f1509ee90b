/*
 * Drives the delivery (purchase-invoice) API end to end through request helpers inherited from
 * PurchasingTest. Results are checked in the JSON responses and in the stub store's products,
 * lots, price changes and journal, which are read and changed only while holding the store's lock.
 * Every test gets its own supplier and two articles from instance fields. A delivery is either
 * opened free through the API or saved straight into the repository as a pending paid one.
 * Completion tests link a sent purchase order, complete the delivery, then compare the booked
 * lots, stock, order status and journal entries.
 */
package bg.market.purchase.deliveries;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Deliveries: the document and its lines, the linked order, completion into inventory, and reading them. */
class DeliveryJobsTest extends PurchasingTest {

    /**
     * Today's date in the Europe/Sofia zone. Every date sent or expected is derived from it:
     * today, one day back for an accepted invoice date, one day ahead for a refused one.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    /**
     * Used only to save a delivery directly, bypassing the API, in the state that a till payment
     * leaves.
     */
    @Autowired
    private PurchaseInvoiceRepository invoices;

    /**
     * Instance fields, so each test works on a fresh supplier and fresh articles. Milk's purchase
     * price is 1.50 and cheese's is 8.00, the values the price tests compare against.
     */
    private final Store.Partner supplier = supplier("Млечна ферма Тест ООД");
    private final Store.Product milk = article("Мляко тест", "1.50");
    private final Store.Product cheese = article("Сирене тест", "8.00");

    /** An open delivery with an amount, as a cash payment from the till leaves it. */
    private String paidDelivery(String amount, String number) {
        // Saved as PENDING with an amount and an invoice number but no lines. Completion later
        // needs lines that add up to this amount. Returns the generated id as text.
        return invoices.save(PurchaseInvoice.builder().supplierId(supplier.id).supplierName(supplier.name)
                .supplierEik(supplier.eik).amount(new BigDecimal(amount)).invoiceNumber(number)
                .status(PurchaseInvoiceStatus.PENDING).createdBy("kasa").build()).getId().toString();
    }

    /**
     * Finds the line whose articleId is the article's id. An AssertionError naming the article
     * fails the test when no such line exists.
     */
    private static String lineId(JsonNode delivery, Store.Product article) {
        for (JsonNode line : delivery.get("lines")) {
            if (line.get("articleId").asText().equals(article.id.toString())) return line.get("id").asText();
        }
        throw new AssertionError("no line of " + article.name);
    }

    /**
     * Keeps the lots whose sourceDocumentId, turned into text, equals the delivery id.
     * String.valueOf turns a null source into "null", which never matches a UUID.
     */
    private static List<Store.Lot> lotsOf(String deliveryId) {
        synchronized (STUBS.store()) {
            return STUBS.store().lots.values().stream()
                    .filter(l -> deliveryId.equals(String.valueOf(l.sourceDocumentId))).toList();
        }
    }

    /**
     * Creates the order and then sends it, expecting 200. Only a sent order can be linked, since a
     * draft is refused further down.
     */
    private String sentOrder(Store.Partner of, Map<?, ?>... lines) throws Exception {
        String id = json(post("/api/purchase-orders", Map.of("supplierId", of.id, "lines", List.of(lines))))
                .get("id").asText();
        post("/api/purchase-orders/" + id + "/send").andExpect(status().isOk());
        return id;
    }

    // ---------------------------------------------------------------- the document and its lines

    @Test
    void freeDeliveryIsOpenedFilledCorrectedAndDeletedOnceEmpty() throws Exception {
        // A free delivery opens with amount 0 and takes the supplier's name from the supplier id.
        String id = json(post("/api/purchase-invoices/free", Map.of("supplierId", supplier.id))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.amount").value(0))
                .andExpect(jsonPath("$.supplierName").value(supplier.name))).get("id").asText();
        String base = "/api/purchase-invoices/" + id;

        // The invoice number is stored as typed, with its leading zeros kept.
        post(base + "/invoice-number", Map.of("invoiceNumber", "0000451"))
                .andExpect(jsonPath("$.invoiceNumber").value("0000451"));
        // Sending invoiceDate marks it as entered, as the invoiceDateEntered flag shows.
        post(base + "/document-details", Map.of("deliveryDate", TODAY.toString(), "transportType", "хладилен камион",
                "registrationNumber", "РВ 1234 АК", "paymentMethod", "CASH", "invoiceDate", TODAY.minusDays(1).toString()))
                .andExpect(jsonPath("$.transportType").value("хладилен камион"))
                .andExpect(jsonPath("$.invoiceDate").value(TODAY.minusDays(1).toString()))
                .andExpect(jsonPath("$.invoiceDateEntered").value(true));
        // Milk 10 at 1.50 without VAT comes to 18.00 with VAT (1.80 each), which fits a 20% rate.
        post(base + "/lines", line(milk, "10", "1.50")).andExpect(status().isOk());
        // Cheese is priced with VAT: 9.60 gives 8.00 without VAT, and 2 × 9.60 = 19.20. Total is
        // 18.00 + 19.20 = 37.20. The batch number is "Ф-" followed by the invoice number.
        JsonNode delivery = json(post(base + "/lines", Map.of("articleId", cheese.id, "quantity", 2,
                "unitPriceInclVat", new BigDecimal("9.60"), "supplierLot", "L-77", "receivedTemperature", 4.5))
                .andExpect(jsonPath("$.lines.length()").value(2))
                .andExpect(jsonPath("$.lines[1].unitPriceExclVat").value(8.00))
                .andExpect(jsonPath("$.lines[1].batchNumber").value("Ф-0000451"))
                .andExpect(jsonPath("$.linesTotalInclVat").value(37.20)));

        // Patching only the quantity recomputes the total: 12 × 1.80 = 21.60, plus 19.20 gives
        // 40.80.
        patch(base + "/lines/" + lineId(delivery, milk), Map.of("quantity", 12))
                .andExpect(jsonPath("$.linesTotalInclVat").value(40.80));
        delete(base + "/lines/" + lineId(delivery, milk)).andExpect(jsonPath("$.lines.length()").value(1));
        delete(base + "/lines/" + lineId(delivery, cheese)).andExpect(jsonPath("$.lines.length()").value(0));
        // Deleting succeeds once no lines remain, and the document then reads as 404.
        delete(base).andExpect(status().isNoContent());
        get(base).andExpect(status().isNotFound());
    }

    @Test
    void documentDetailsChangeOnlyTheFieldsSent() throws Exception {
        String base = "/api/purchase-invoices/" + paidDelivery("24.00", "2207");
        post(base + "/document-details", Map.of("invoiceNumber", "2207", "deliveryDate", TODAY.toString(),
                "transportType", "бус", "registrationNumber", "СВ 0001 ХХ", "paymentMethod", "CASH"))
                .andExpect(status().isOk());

        // Only transportType is sent. Every other field set above must come back unchanged.
        post(base + "/document-details", Map.of("transportType", "хладилен камион"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.transportType").value("хладилен камион"))
                .andExpect(jsonPath("$.invoiceNumber").value("2207"))
                .andExpect(jsonPath("$.deliveryDate").value(TODAY.toString()))
                .andExpect(jsonPath("$.registrationNumber").value("СВ 0001 ХХ"))
                .andExpect(jsonPath("$.paymentMethod").value("CASH"));
        // A HashMap is needed because Map.of rejects null values. An explicit null clears the
        // date, while fields left out are untouched.
        Map<String, Object> clearDate = new HashMap<>();
        clearDate.put("deliveryDate", null);
        post(base + "/document-details", clearDate)
                .andExpect(jsonPath("$.deliveryDate").isEmpty())
                .andExpect(jsonPath("$.transportType").value("хладилен камион"));
        // A blank invoice number is refused with this exact message.
        post(base + "/document-details", Map.of("invoiceNumber", " "))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Въведи номера на документа."));
        // An invoice date after today is refused.
        post(base + "/document-details", Map.of("invoiceDate", TODAY.plusDays(1).toString()))
                .andExpect(status().isBadRequest());
    }

    @Test
    void aNumberAlreadyOnAnotherDocumentOfTheSupplierIsRefused() throws Exception {
        String first = freeDelivery(supplier).get("id").asText();
        String second = freeDelivery(supplier).get("id").asText();
        post("/api/purchase-invoices/" + first + "/invoice-number", Map.of("invoiceNumber", "77/15"))
                .andExpect(status().isOk());

        // "0077-15" counts as the same number as "77/15" for the same supplier, so the comparison
        // ignores separators and leading zeros.
        post("/api/purchase-invoices/" + second + "/invoice-number", Map.of("invoiceNumber", "0077-15"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("вече е въведен")));
        // Another supplier may reuse the number.
        String ofAnother = freeDelivery(supplier("Друг доставчик ЕООД")).get("id").asText();
        post("/api/purchase-invoices/" + ofAnother + "/invoice-number", Map.of("invoiceNumber", "77/15"))
                .andExpect(status().isOk());
    }

    @Test
    void aPriceOtherThanTheArticlesIsConfirmedAndThenBecomesTheArticlesPrice() throws Exception {
        String base = "/api/purchase-invoices/" + freeDelivery(supplier).get("id").asText();

        // 1.80 differs from milk's purchase price of 1.50. Without confirmation the line is
        // refused with a message naming confirmPriceChange, and no line is added.
        post(base + "/lines", line(milk, "6", "1.80"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("confirmPriceChange")));
        assertThat(json(get(base)).get("lines")).isEmpty();

        // Copied into a mutable map so the confirmation flag can be added to the same line body.
        Map<String, Object> confirmed = new HashMap<>(line(milk, "6", "1.80"));
        confirmed.put("confirmPriceChange", true);
        // The accepted line records the change and the previous purchase price of 1.50.
        post(base + "/lines", confirmed)
                .andExpect(jsonPath("$.lines[0].priceChanged").value(true))
                .andExpect(jsonPath("$.lines[0].previousPurchasePrice").value(1.50));
        // The confirmed price becomes the article's purchase price. The last price change for milk
        // (reduce keeps the final element) carries a fixed reason with no "null" text inside.
        synchronized (STUBS.store()) {
            assertThat(milk.purchasePrice).isEqualByComparingTo("1.80");
            Store.PriceChange change = STUBS.store().priceChanges.stream()
                    .filter(c -> c.articleId().equals(milk.id)).reduce((a, b) -> b).orElseThrow();
            assertThat(change.reason()).isEqualTo("Промяна от доставка").doesNotContain("null");
        }
    }

    @Test
    void aLineTakesExactlyOneOfItsTwoPrices() throws Exception {
        String base = "/api/purchase-invoices/" + freeDelivery(supplier).get("id").asText();
        // Sending both prices is refused, and so is sending neither.
        post(base + "/lines", Map.of("articleId", milk.id, "quantity", 1, "unitPriceExclVat", 1.5, "unitPriceInclVat", 1.8))
                .andExpect(status().isBadRequest());
        post(base + "/lines", Map.of("articleId", milk.id, "quantity", 1))
                .andExpect(status().isBadRequest());
    }

    @Test
    void onlyAnEmptyOpenFreeDeliveryIsDeleted() throws Exception {
        // A delivery with a line cannot be deleted and gets a message asking to remove the lines
        // first.
        String withLine = freeDelivery(supplier, line(milk, "1", "1.50")).get("id").asText();
        delete("/api/purchase-invoices/" + withLine)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Доставката има редове - махни ги първо, после я изтрий."));
        // A paid delivery from the till is refused even though it has no lines.
        delete("/api/purchase-invoices/" + paidDelivery("10.00", "PD-1")).andExpect(status().isBadRequest());

        String byBank = freeDelivery(supplier).get("id").asText();
        // Only the payment method changes here, and the response is not checked. Once the method
        // is BANK the empty free delivery is no longer deletable.
        post("/api/purchase-invoices/" + byBank + "/document-details", Map.of("paymentMethod", "BANK"));
        delete("/api/purchase-invoices/" + byBank).andExpect(status().isBadRequest());
    }

    // ---------------------------------------------------------------- the purchase order of a delivery

    @Test
    void orderIsLinkedToADeliveryAndUnlinked() throws Exception {
        // The order asks for 10 milk and the delivery brings 4. Linking reports 4 on this
        // delivery, 6 outstanding after it, and status "missing".
        String order = sentOrder(supplier, Map.of("articleId", milk.id, "quantity", 10));
        String base = "/api/purchase-invoices/" + freeDelivery(supplier, line(milk, "4", "1.50")).get("id").asText();

        post(base + "/order", Map.of("purchaseOrderId", order))
                .andExpect(jsonPath("$.purchaseOrderId").value(order))
                .andExpect(jsonPath("$.orderComparison[0].onThisDelivery").value(4))
                .andExpect(jsonPath("$.orderComparison[0].outstandingAfter").value(6))
                .andExpect(jsonPath("$.orderComparison[0].status").value("missing"));
        // Unlinking clears both the order id and the comparison.
        delete(base + "/order")
                .andExpect(jsonPath("$.purchaseOrderId").isEmpty())
                .andExpect(jsonPath("$.orderComparison").isEmpty());
    }

    @Test
    void onlyAnOpenOrderOfTheSameSupplierIsLinked() throws Exception {
        String base = "/api/purchase-invoices/" + freeDelivery(supplier).get("id").asText();
        // Created but never sent, so the order is still a draft and linking it is refused.
        String draft = json(post("/api/purchase-orders", Map.of("supplierId", supplier.id,
                "lines", List.of(Map.of("articleId", milk.id, "quantity", 1))))).get("id").asText();
        post(base + "/order", Map.of("purchaseOrderId", draft))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("е чернова")));

        // A sent order of a different supplier is refused.
        String another = sentOrder(supplier("Хлебарница Тест ЕТ"), Map.of("articleId", milk.id, "quantity", 1));
        post(base + "/order", Map.of("purchaseOrderId", another))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("към друг доставчик")));
    }

    // ---------------------------------------------------------------- completion

    @Test
    void completingADeliveryBooksEveryLineIntoInventory() throws Exception {
        // Ordered: 10 milk and 4 cheese. Delivered: 10 milk and 3 cheese. The cheese shortfall
        // leaves the order partly received.
        String order = sentOrder(supplier, Map.of("articleId", milk.id, "quantity", 10),
                Map.of("articleId", cheese.id, "quantity", 4));
        JsonNode delivery = freeDelivery(supplier, line(milk, "10", "1.50"), line(cheese, "3", "8.00"));
        String id = delivery.get("id").asText();
        post("/api/purchase-invoices/" + id + "/order", Map.of("purchaseOrderId", order));

        // Amount is 18.00 + 3 × 9.60 = 46.80. With no invoice date entered, today's date is
        // expected. The incoming journal is recorded.
        post("/api/purchase-invoices/" + id + "/complete")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("RESOLVED"))
                .andExpect(jsonPath("$.amount").value(46.80))
                .andExpect(jsonPath("$.invoiceDate").value(TODAY.toString()))
                .andExpect(jsonPath("$.incomingJournalState").value("RECORDED"));

        // Each booked line points through inventoryBatchId to its own lot. That lot points back
        // through sourceLineId, holds one DELIVERY movement, and carries the producer name the
        // stub supplies.
        JsonNode booked = json(get("/api/purchase-invoices/" + id));
        List<Store.Lot> lots = lotsOf(id);
        assertThat(lots).hasSize(2);
        for (JsonNode line : booked.get("lines")) {
            Store.Lot lot = lots.stream().filter(l -> l.batchId.toString().equals(line.get("inventoryBatchId").asText()))
                    .findFirst().orElseThrow();
            assertThat(lot.sourceLineId.toString()).isEqualTo(line.get("id").asText());
            assertThat(lot.movements).singleElement().satisfies(m -> assertThat(m.type).isEqualTo("DELIVERY"));
            assertThat(lot.producerName).isEqualTo("Тестов производител ООД");
        }
        // Stock equals the delivered quantities, since the articles are fresh in every test.
        assertThat(stock(milk)).isEqualByComparingTo("10");
        assertThat(stock(cheese)).isEqualByComparingTo("3");
        get("/api/purchase-orders/" + order)
                .andExpect(jsonPath("$.status").value("PARTIALLY_RECEIVED"))
                .andExpect(jsonPath("$.lines[?(@.articleId == '" + cheese.id + "')].receivedQuantity").value(3.0));
        // One INCOMING_CONTROL journal entry per line of this delivery, each naming its goods.
        synchronized (STUBS.store()) {
            assertThat(STUBS.store().journal.stream()
                    .filter(e -> "INCOMING_CONTROL".equals(e.kind) && id.equals(String.valueOf(e.sourceId))))
                    .extracting(e -> e.values.get("goods")).containsExactlyInAnyOrder(milk.name, cheese.name);
        }
    }

    @Test
    void anOrderIsReceivedOnceItsLastQuantitiesArrive() throws Exception {
        // Two deliveries of 6 and 4 make up the ordered 10. After the second completion the order
        // is RECEIVED and closed by "petya", with 10 received.
        String order = sentOrder(supplier, Map.of("articleId", milk.id, "quantity", 10));
        for (String quantity : List.of("6", "4")) {
            String id = freeDelivery(supplier, line(milk, quantity, "1.50")).get("id").asText();
            post("/api/purchase-invoices/" + id + "/order", Map.of("purchaseOrderId", order));
            post("/api/purchase-invoices/" + id + "/complete").andExpect(status().isOk());
        }
        get("/api/purchase-orders/" + order)
                .andExpect(jsonPath("$.status").value("RECEIVED"))
                .andExpect(jsonPath("$.closedBy").value("petya"))
                .andExpect(jsonPath("$.lines[0].receivedQuantity").value(10));
    }

    @Test
    void completionLeavesAnOrderCancelledAfterLinkingAsItWas() throws Exception {
        // The order is cancelled after being linked. Completion still succeeds but leaves the
        // order CANCELLED with nothing counted as received.
        String order = sentOrder(supplier, Map.of("articleId", milk.id, "quantity", 10));
        String id = freeDelivery(supplier, line(milk, "4", "1.50")).get("id").asText();
        post("/api/purchase-invoices/" + id + "/order", Map.of("purchaseOrderId", order));
        post("/api/purchase-orders/" + order + "/cancel").andExpect(status().isOk());

        post("/api/purchase-invoices/" + id + "/complete").andExpect(status().isOk());

        get("/api/purchase-orders/" + order)
                .andExpect(jsonPath("$.status").value("CANCELLED"))
                .andExpect(jsonPath("$.lines[0].receivedQuantity").value(0));
    }

    @Test
    void completionIsRefusedWhenTheLinesDoNotAddUpToTheAmount() throws Exception {
        // The amount is 20.00 while the lines come to 18.00 with VAT.
        String id = paidDelivery("20.00", "3301");
        post("/api/purchase-invoices/" + id + "/lines", line(milk, "10", "1.50")).andExpect(status().isOk());

        // The mismatch refuses completion with both sums in the message. The delivery stays
        // PENDING, and no lot is booked.
        post("/api/purchase-invoices/" + id + "/complete")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString(
                        "Сборът на редовете (18.00 € с ДДС) не съвпада с изведената сума (20.00 €)")));
        get("/api/purchase-invoices/" + id).andExpect(jsonPath("$.status").value("PENDING"));
        assertThat(lotsOf(id)).isEmpty();
    }

    @Test
    void completionIsRefusedForAnEmptyOrACompletedDocument() throws Exception {
        // A delivery without lines cannot be completed.
        String empty = freeDelivery(supplier).get("id").asText();
        post("/api/purchase-invoices/" + empty + "/complete").andExpect(status().isBadRequest());

        String done = freeDelivery(supplier, line(milk, "1", "1.50")).get("id").asText();
        post("/api/purchase-invoices/" + done + "/complete").andExpect(status().isOk());
        // A second completion is refused, and so are new lines. Stock stays at the 1 booked by the
        // first completion.
        post("/api/purchase-invoices/" + done + "/complete")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Документът вече е приключен."));
        post("/api/purchase-invoices/" + done + "/lines", line(milk, "1", "1.50")).andExpect(status().isBadRequest());
        assertThat(stock(milk)).isEqualByComparingTo("1");
    }

    @Test
    void aSecondCompletionTakesOverTheLotsOfAnInterruptedOne() throws Exception {
        // Milk and cheese lines are used, so one line can be booked while the other fails.
        JsonNode delivery = freeDelivery(supplier, line(milk, "5", "1.50"), line(cheese, "2", "8.00"));
        String id = delivery.get("id").asText();
        String milkLine = lineId(delivery, milk);

        // the warehouse does not know the cheese: the milk is booked, then the completion stops
        synchronized (STUBS.store()) {
            // With cheese removed from the stub products, booking its line fails after the milk
            // lot is made.
            STUBS.store().products.remove(cheese.id);
        }
        post("/api/purchase-invoices/" + id + "/complete")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith(
                        "Складът не прие ред „Сирене тест“: ")));
        // The interrupted completion leaves one lot, for milk. Its line is then locked: patch and
        // delete are both refused.
        assertThat(lotsOf(id)).hasSize(1);
        UUID milkLot = lotsOf(id).get(0).batchId;
        patch("/api/purchase-invoices/" + id + "/lines/" + milkLine, Map.of("quantity", 6))
                .andExpect(status().isBadRequest());
        delete("/api/purchase-invoices/" + id + "/lines/" + milkLine).andExpect(status().isBadRequest());

        // now the warehouse knows the cheese but no longer the milk: only a take-over lets the milk line through
        synchronized (STUBS.store()) {
            // Cheese is restored and milk removed. The milk line can pass only by taking over its
            // earlier lot instead of booking a new one.
            STUBS.store().products.put(cheese.id, cheese);
            STUBS.store().products.remove(milk.id);
        }
        try {
            // The finally block puts milk back even if this call fails, so the later stock check
            // and other store users still find the article.
            post("/api/purchase-invoices/" + id + "/complete")
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.status").value("RESOLVED"));
        } finally {
            synchronized (STUBS.store()) {
                STUBS.store().products.put(milk.id, milk);
            }
        }
        JsonNode booked = json(get("/api/purchase-invoices/" + id));
        // The milk line keeps the lot made by the first attempt. There are two lots in all, and
        // milk stock is 5, not 10, so nothing was booked twice.
        assertThat(booked.get("lines").findValuesAsText("inventoryBatchId")).contains(milkLot.toString());
        assertThat(lotsOf(id)).hasSize(2);
        assertThat(stock(milk)).isEqualByComparingTo("5");
    }

    // ---------------------------------------------------------------- reading deliveries

    @Test
    void deliveriesAreReadOneByOnePendingAllPerArticleAndPerSupplier() throws Exception {
        // One delivery is left open and one is completed, to tell the lists apart.
        String open = freeDelivery(supplier, line(milk, "2", "1.50")).get("id").asText();
        String done = freeDelivery(supplier, line(milk, "3", "1.50"), line(cheese, "1", "8.00")).get("id").asText();
        post("/api/purchase-invoices/" + done + "/complete").andExpect(status().isOk());

        get("/api/purchase-invoices/" + done).andExpect(jsonPath("$.status").value("RESOLVED"));
        // The pending list shows only the open delivery, and the full list shows both.
        assertThat(json(get("/api/purchase-invoices/pending")).findValuesAsText("id")).contains(open).doesNotContain(done);
        assertThat(json(get("/api/purchase-invoices")).findValuesAsText("id")).contains(open, done);
        get("/api/purchase-invoices/by-article/" + milk.id + "?page=0&size=1")
                .andExpect(jsonPath("$.items.length()").value(1))
                .andExpect(jsonPath("$.items[0].purchaseInvoiceId").value(done))
                .andExpect(jsonPath("$.hasMore").value(true))
                .andExpect(jsonPath("$.totalCount").value(2));
        get("/api/purchase-invoices/by-supplier/" + supplier.id + "/articles")
                .andExpect(jsonPath("$.length()").value(2));
        // Built directly on MockMvc so a cashier token can be set. The pending list is refused to
        // cashiers.
        mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                        .get("/api/purchase-invoices/pending").header("Authorization", bearer("kasa", "CASHIER")))
                .andExpect(status().isForbidden());
    }
}
