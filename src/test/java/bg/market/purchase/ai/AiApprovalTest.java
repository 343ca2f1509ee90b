/*
 * Drives the approval of a scanned invoice into a delivery through the HTTP API and checks the
 * effects in the database and in the stub store. scanPaper() creates a reading with a fresh number
 * and quantities. approval() builds the request body from it, approve() posts that body and checks
 * the status, and lotsOf() collects the inventory lots booked for a delivery. The cases are a
 * plain approval and its refused repeat, a supplier spelling learned on approval, approval into a
 * waiting cash-paid delivery, an approval stopped by an unknown location and finished later, and a
 * cancelled half-done approval.
 */
package bg.market.purchase.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Approving a read document into a delivery, finishing an interrupted approval and cancelling it. */
class AiApprovalTest extends AiTestSupport {

    /**
     * Two days before TODAY, so an invoiceDate equal to this value shows the paper's date was kept
     * rather than the day of approval.
     */
    static final java.time.LocalDate PAPER_DATE = TODAY.minusDays(2);

    /** A scanned paper of Био Плод with oil by barcode and bananas by name; its quantities are its own. */
    record Paper(String scanId, String number, int oil, int bananas) {}

    /**
     * A fresh number and quantities on each call keep tests that share the database and the store
     * from matching each other's documents. The oil line carries a barcode and the banana line has
     * null for it, so one line matches by barcode and the other by name.
     */
    Paper scanPaper() throws Exception {
        String number = paperNumber();
        int oil = quantity();
        int bananas = quantity();
        String id = scan(invoice("Био Плод ЕООД", "121628931", number, null, List.of(
                line("Олио слънчогледово", "3800999001005", String.valueOf(oil), "2,45"),
                line("Банани", null, String.valueOf(bananas), "1,90")))).path("id").asText();
        return new Paper(id, number, oil, bananas);
    }

    /**
     * Mirrors the paper: the oil line gets batch "OL-" plus the number and an expiry eight months
     * ahead, and the banana line gets neither.
     */
    static Map<String, Object> approval(Paper paper, UUID locationId, String pendingInvoiceId) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("supplierId", BIO_PLOD);
        request.put("invoiceNumber", paper.number());
        request.put("invoiceDate", PAPER_DATE.toString());
        request.put("lines", List.of(
                Map.of("articleId", OIL, "quantity", paper.oil(), "unitPriceExclVat", 2.45, "batchNumber", "OL-" + paper.number(),
                        "expiryDate", TODAY.plusMonths(8).toString(), "lineNo", "1"),
                Map.of("articleId", "50000000-0000-4000-8000-000000000008", "quantity", paper.bananas(),
                        "unitPriceExclVat", 1.90, "lineNo", "2")));
        request.put("documentType", "ФАКТУРА");
        request.put("pages", 1);
        // locationId and pendingInvoiceId are put only when given, so they are left out of the
        // JSON instead of being sent as null.
        if (locationId != null) {
            request.put("locationId", locationId.toString());
        }
        if (pendingInvoiceId != null) {
            request.put("pendingInvoiceId", pendingInvoiceId);
        }
        return request;
    }

    /**
     * expected is the HTTP status the call must answer with. Refusal cases pass 400 and read the
     * message from the returned body.
     */
    JsonNode approve(Paper paper, Map<String, Object> request, int expected) throws Exception {
        return call(post("/api/ai/invoice-scans/{id}/approve", paper.scanId()).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(request)), expected);
    }

    /**
     * The store is shared with the server's request threads, so the scan runs under its lock. Lots
     * without a source document are skipped, and matching goes by the string form of the id.
     */
    static List<Store.Lot> lotsOf(String deliveryId) {
        synchronized (STUBS.store()) {
            List<Store.Lot> lots = new ArrayList<>();
            for (Store.Lot lot : STUBS.store().lots.values()) {
                if (lot.sourceDocumentId != null && lot.sourceDocumentId.toString().equals(deliveryId)) {
                    lots.add(lot);
                }
            }
            // A new list is returned, so later writes to the store do not show in what the test
            // asserts on.
            return lots;
        }
    }

    @Test
    void approvingBooksEveryLineIntoInventoryAsAResolvedDelivery() throws Exception {
        Paper paper = scanPaper();

        JsonNode approved = approve(paper, approval(paper, null, null), 200);
        assertThat(approved.path("status").asText()).isEqualTo("APPROVED");
        String delivery = approved.path("purchaseInvoiceId").asText();

        JsonNode invoice = call(get("/api/purchase-invoices/{id}", delivery), 200);
        assertThat(invoice.path("status").asText()).isEqualTo("RESOLVED");
        assertThat(invoice.path("invoiceNumber").asText()).isEqualTo(paper.number());
        assertThat(invoice.path("invoiceDate").asText()).isEqualTo(PAPER_DATE.toString());
        // The pairs must be exactly the two articles with the paper's quantities, so neither an
        // extra lot nor a missing lot passes.
        assertThat(lotsOf(delivery)).extracting(lot -> lot.articleId.toString(), lot -> lot.receivedQuantity.intValue())
                .containsExactlyInAnyOrder(
                        org.assertj.core.groups.Tuple.tuple(OIL, paper.oil()),
                        org.assertj.core.groups.Tuple.tuple("50000000-0000-4000-8000-000000000008", paper.bananas()));
        assertThat(lotsOf(delivery)).anySatisfy(lot -> assertThat(lot.batchNumber).isEqualTo("OL-" + paper.number()));

        // Once approved, the scan cannot be approved a second time, and it cannot be rejected
        // either. The rejection message says the document has already been entered.
        approve(paper, approval(paper, null, null), 400);
        JsonNode refused = call(post("/api/ai/invoice-scans/{id}/reject", paper.scanId()), 400);
        assertThat(refused.path("message").asText()).contains("вече е въведено");
    }

    @Test
    void theSupplierPickedOnApprovalIsKnownByThePapersSpellingNextTime() throws Exception {
        StringBuilder spelling = new StringBuilder("ЗАРЗАВАТ ЕКСПРЕС ");
        // Six random letters from the 20 Cyrillic capitals starting at 'А' make the spelling new
        // on each run, so nothing remembered from an earlier run can match it.
        java.util.concurrent.ThreadLocalRandom.current().ints(6, 0, 20).forEach(i -> spelling.append((char) ('А' + i)));
        int bananas = quantity();
        String number = paperNumber();
        JsonNode first = scan(invoice(spelling.toString(), null, number, null,
                List.of(line("Банани", null, String.valueOf(bananas), "1,90"))));
        // the operator settles on a firm other than the one the reader offered
        String picked = BIO_PLOD.equals(first.path("draft").path("supplierId").asText()) ? NAPITKI : BIO_PLOD;
        Paper paper = new Paper(first.path("id").asText(), number, 0, bananas);
        Map<String, Object> request = approval(paper, null, null);
        request.put("supplierId", picked);
        // The lines are replaced with the single banana line, because this paper has no oil.
        request.put("lines", List.of(Map.of("articleId", "50000000-0000-4000-8000-000000000008",
                "quantity", bananas, "unitPriceExclVat", 1.90)));
        approve(paper, request, 200);

        JsonNode next = scan(invoice(spelling.toString(), null, paperNumber(), null,
                List.of(line("Банани", null, String.valueOf(quantity()), "1,90")))).path("draft");

        // The second paper, with the same spelling but a new number, is now matched EXACT to the
        // supplier picked above. The first candidate's detail says the match came from a
        // remembered spelling.
        assertThat(next.path("supplierId").asText()).isEqualTo(picked);
        assertThat(next.path("supplierMatch").asText()).isEqualTo("EXACT");
        assertThat(next.path("supplierCandidates").get(0).path("detail").asText()).contains("запомнено изписване");
    }

    @Test
    void approvingIntoACashPaymentCompletesThatWaitingDelivery() throws Exception {
        Paper paper = scanPaper();
        // 2.94 is 2.45 × 1.2 and 2.28 is 1.90 × 1.2, so with 3 oil and 5 bananas the paid amount
        // is 8.82 + 11.40 = 20.22.
        BigDecimal paid = new BigDecimal(paper.oil()).multiply(new BigDecimal("2.94"))
                .add(new BigDecimal(paper.bananas()).multiply(new BigDecimal("2.28")));
        // A withdrawal with category INVOICE_PAYMENT answers 201 with the id of a purchase invoice
        // that waits for its document.
        String pending = call(post("/api/cash-withdrawals").contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(
                Map.of("amount", paid, "category", "INVOICE_PAYMENT", "supplierId", BIO_PLOD))), 201).path("purchaseInvoiceId").asText();

        JsonNode approved = approve(paper, approval(paper, null, pending), 200);

        // The approval fills the waiting delivery instead of creating a new one, and books both
        // lines into it.
        assertThat(approved.path("purchaseInvoiceId").asText()).isEqualTo(pending);
        assertThat(call(get("/api/purchase-invoices/{id}", pending), 200).path("status").asText()).isEqualTo("RESOLVED");
        assertThat(lotsOf(pending)).hasSize(2);
    }

    @Test
    void anInterruptedApprovalIsFinishedByApprovingAgain() throws Exception {
        Paper paper = scanPaper();
        // A random id is unknown to the store's locations, so booking the goods there fails
        // partway through approval.
        UUID newShop = UUID.randomUUID();

        // The refusal leaves the scan with an unfinishedApproval that holds the delivery id and a
        // failure text naming the location. No lot has been booked yet.
        JsonNode stopped = approve(paper, approval(paper, newShop, null), 400);
        assertThat(stopped.path("message").asText()).contains("Складът не прие");
        JsonNode unfinished = call(get("/api/ai/invoice-scans/{id}", paper.scanId()), 200).path("unfinishedApproval");
        String delivery = unfinished.path("invoiceId").asText();
        assertThat(unfinished.path("failure").asText()).contains(newShop.toString());
        assertThat(lotsOf(delivery)).isEmpty();

        Store.Location shop = new Store.Location();
        shop.id = newShop;
        // The code is built from the first four characters of the paper number, so shops added by
        // different runs are unlikely to share a code.
        shop.code = "MAG-" + paper.number().substring(0, 4);
        shop.name = "Магазин Нов";
        // The location is added under the store lock, because the server reads locations from the
        // same map.
        synchronized (STUBS.store()) {
            STUBS.store().locations.put(shop.id, shop);
        }
        // The empty body shows that approve-again needs no new request and finishes the approval
        // that was stored with the scan.
        JsonNode again = call(post("/api/ai/invoice-scans/{id}/approve-again", paper.scanId())
                .contentType(MediaType.APPLICATION_JSON).content("{}"), 200);

        assertThat(again.path("status").asText()).isEqualTo("APPROVED");
        assertThat(again.path("purchaseInvoiceId").asText()).isEqualTo(delivery);
        JsonNode finished = call(get("/api/purchase-invoices/{id}", delivery), 200);
        assertThat(finished.path("status").asText()).isEqualTo("RESOLVED");
        assertThat(finished.path("invoiceDate").asText()).isEqualTo(PAPER_DATE.toString());
        // Both lots land at the location the test registered, and the delivery keeps its id and
        // the paper date.
        assertThat(lotsOf(delivery)).hasSize(2).allSatisfy(lot -> assertThat(lot.locationId).isEqualTo(newShop));
    }

    @Test
    void cancellingAHalfDoneApprovalDropsTheDeliveryAndReturnsTheDocument() throws Exception {
        Paper paper = scanPaper();
        // An unknown location, as above, leaves the approval half done.
        approve(paper, approval(paper, UUID.randomUUID(), null), 400);
        String delivery = call(get("/api/ai/invoice-scans/{id}", paper.scanId()), 200)
                .path("unfinishedApproval").path("invoiceId").asText();

        JsonNode cancelled = call(post("/api/ai/invoice-scans/{id}/cancel-approval", paper.scanId()), 200);

        // Cancelling returns the scan to RECOGNIZED without an unfinished approval. The delivery
        // is gone (404), and the scan is back in the review queue.
        assertThat(cancelled.path("status").asText()).isEqualTo("RECOGNIZED");
        assertThat(cancelled.path("unfinishedApproval").isNull()).isTrue();
        call(get("/api/purchase-invoices/{id}", delivery), 404);
        assertThat(any(call(get("/api/ai/invoice-scans"), 200), "id", paper.scanId())).isTrue();
    }
}
