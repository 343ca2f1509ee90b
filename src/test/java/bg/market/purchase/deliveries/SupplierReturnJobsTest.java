/*
 * Exercises the supplier-return endpoints against stock that each test first receives through a
 * completed free delivery of 20 yogurts and 5 cheeses from its own supplier. A return is created
 * as a draft, and its lines are checked against the supplier, the active batches and the purchase
 * prices. Confirming writes each line off in the stub warehouse and gives a protocol number and a
 * credit amount; cancelling leaves stock as it was. Stock and write-offs are read straight from
 * the shared store under its lock. The confirmed protocol is also rendered as a PDF.
 */
package bg.market.purchase.deliveries;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Supplier returns: the draft and its batch checks, confirmation out of stock, cancelling, and the protocol PDF. */
class SupplierReturnJobsTest extends PurchasingTest {

    /**
     * Today in Sofia time, used to build the expected batch and protocol numbers, which both carry
     * the current date.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    private final Store.Partner supplier = supplier("Мандра Тест ЕООД");
    private final Store.Product yogurt = article("Кисело мляко тест", "1.00");
    private final Store.Product cheese = article("Кашкавал тест", "12.00");

    /** The completed delivery that brought 20 yogurts and 5 cheeses. */
    private JsonNode delivery;

    /**
     * Runs before each test so every return has stock to draw from. The completed delivery's
     * answer is kept because its lines carry the batch each article was received into.
     */
    @BeforeEach
    void stockDelivered() throws Exception {
        String id = freeDelivery(supplier, line(yogurt, "20", "1.00"), line(cheese, "5", "12.00")).get("id").asText();
        delivery = json(post("/api/purchase-invoices/" + id + "/complete").andExpect(status().isOk()));
    }

    /**
     * Finds the yogurt's batch by comparing article ids as text. An AssertionError stops the test
     * if the delivery has no yogurt line.
     */
    private String yogurtLot() {
        for (JsonNode line : delivery.get("lines")) {
            if (line.get("articleId").asText().equals(yogurt.id.toString())) return line.get("inventoryBatchId").asText();
        }
        throw new AssertionError("no yogurt line");
    }

    /**
     * Posts a return with no delivery and no reason, expects 201 Created and returns its id.
     */
    private String draft(Object... lines) throws Exception {
        return json(post("/api/supplier-returns", Map.of("supplierId", supplier.id, "lines", List.of(lines)))
                .andExpect(status().isCreated())).get("id").asText();
    }

    @Test
    void confirmingAReturnWritesEachLineOffAndGivesProtocolAndCredit() throws Exception {
        // The yogurt line names its batch; the cheese line names none and overrides the price.
        // Total with VAT: (5 × 1.00 + 2 × 11.50) × 1.20 = 28.00 × 1.20 = 33.60. The batch number
        // is "Д-" plus today's date as ddMMyy, matching the lot the delivery created today.
        String id = json(post("/api/supplier-returns", Map.of("supplierId", supplier.id,
                "purchaseInvoiceId", delivery.get("id").asText(), "reason", "Нарушена опаковка",
                "lines", List.of(Map.of("articleId", yogurt.id, "batchId", yogurtLot(), "quantity", 5, "reason", "смачкани"),
                        Map.of("articleId", cheese.id, "quantity", 2, "unitPriceExclVat", 11.50))))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.status").value("DRAFT"))
                .andExpect(jsonPath("$.lines[0].batchNumber").value("Д-" + TODAY.format(DateTimeFormatter.ofPattern("ddMMyy"))))
                .andExpect(jsonPath("$.lines[0].unitPriceExclVat").value(1.00))
                .andExpect(jsonPath("$.totalInclVat").value(33.60))).get("id").asText();

        // The protocol number is today's date as yyMMdd followed by four digits, and the credit
        // equals the return's total with VAT.
        String protocol = json(post("/api/supplier-returns/" + id + "/confirm")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("CONFIRMED"))
                .andExpect(jsonPath("$.protocolNumber").value(org.hamcrest.Matchers.matchesPattern(
                        TODAY.format(DateTimeFormatter.ofPattern("yyMMdd")) + "\\d{4}")))
                .andExpect(jsonPath("$.creditAmount").value(33.60))
                .andExpect(jsonPath("$.confirmedBy").value("petya"))).get("protocolNumber").asText();

        // Stock drops by the returned quantities: 20 − 5 = 15 yogurts and 5 − 2 = 3 cheeses. The
        // cheese line names no batch but is still written off.
        assertThat(stock(yogurt)).isEqualByComparingTo("15");
        assertThat(stock(cheese)).isEqualByComparingTo("3");
        // Exactly one yogurt write-off must exist. It must be on the named lot, with reason
        // RETURNED_TO_SUPPLIER and with the protocol number prefixed "ПВ-" as its reference.
        synchronized (STUBS.store()) {
            assertThat(STUBS.store().writeOffs.stream().filter(w -> w.lot.articleId.equals(yogurt.id)))
                    .singleElement().satisfies(w -> {
                        assertThat(w.lot.batchId.toString()).isEqualTo(yogurtLot());
                        assertThat(w.reason).isEqualTo("RETURNED_TO_SUPPLIER");
                        assertThat(w.reference).isEqualTo("ПВ-" + protocol);
                    });
        }
        get("/api/supplier-returns/" + id).andExpect(jsonPath("$.protocolNumber").value(protocol));
        assertThat(json(get("/api/supplier-returns")).findValuesAsText("id")).contains(id);
    }

    @Test
    void returnLinesAreCheckedAgainstTheSupplierAndTheArticlesActiveBatches() throws Exception {
        // The yogurt's lot given on a cheese line is refused as not an active batch of that
        // article.
        post("/api/supplier-returns", Map.of("supplierId", supplier.id,
                "lines", List.of(Map.of("articleId", cheese.id, "batchId", yogurtLot(), "quantity", 1))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("не е активна партида")));
        // A return for another supplier can't point at this supplier's delivery.
        post("/api/supplier-returns", Map.of("supplierId", supplier("Чужд доставчик ООД").id,
                "purchaseInvoiceId", delivery.get("id").asText(),
                "lines", List.of(Map.of("articleId", yogurt.id, "quantity", 1))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("от друг доставчик")));
        // A return with no lines is refused.
        post("/api/supplier-returns", Map.of("supplierId", supplier.id, "lines", List.of()))
                .andExpect(status().isBadRequest());

        // The price is cleared on the store's own object after registration. The line then has no
        // purchase price to fall back on, and none is given in the request.
        Store.Product unpriced = article("Без цена тест", "1.00");
        synchronized (STUBS.store()) {
            unpriced.purchasePrice = null;
        }
        post("/api/supplier-returns", Map.of("supplierId", supplier.id,
                "lines", List.of(Map.of("articleId", unpriced.id, "quantity", 1))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("няма доставна цена")));
    }

    @Test
    void aWriteOffTheWarehouseRefusesIsNamedAndTheReturnStaysADraft() throws Exception {
        // Cheese asks for 50 while only 5 are in stock, so the warehouse refuses that write-off.
        String id = draft(Map.of("articleId", yogurt.id, "quantity", 3), Map.of("articleId", cheese.id, "quantity", 50));

        // The error names the refused line by article name before the warehouse's own reason.
        post("/api/supplier-returns/" + id + "/confirm")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith(
                        "Складът не свали ред „Кашкавал тест“: Наличността")));
        get("/api/supplier-returns/" + id).andExpect(jsonPath("$.status").value("DRAFT"));
    }

    @Test
    void onlyADraftIsConfirmedOrCancelled() throws Exception {
        // A cancelled draft can't be confirmed, and the yogurt stock stays at the delivered 20.
        String cancelled = draft(Map.of("articleId", yogurt.id, "quantity", 1));
        post("/api/supplier-returns/" + cancelled + "/cancel").andExpect(jsonPath("$.status").value("CANCELLED"));
        post("/api/supplier-returns/" + cancelled + "/confirm")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Протоколът вече е отказан."));
        assertThat(stock(yogurt)).isEqualByComparingTo("20");

        // Confirming writes off one yogurt. Afterwards neither a second confirm nor a cancel is
        // accepted, and stock stays at 19.
        String confirmed = draft(Map.of("articleId", yogurt.id, "quantity", 1));
        post("/api/supplier-returns/" + confirmed + "/confirm").andExpect(status().isOk());
        post("/api/supplier-returns/" + confirmed + "/confirm").andExpect(status().isBadRequest());
        post("/api/supplier-returns/" + confirmed + "/cancel").andExpect(status().isBadRequest());
        assertThat(stock(yogurt)).isEqualByComparingTo("19");
    }

    @Test
    void returnProtocolPrintsAsPdfWithCyrillic() throws Exception {
        // The return-level reason given here is the one the protocol PDF must show.
        String id = json(post("/api/supplier-returns", Map.of("supplierId", supplier.id,
                "purchaseInvoiceId", delivery.get("id").asText(), "reason", "Изтичащ срок",
                "lines", List.of(Map.of("articleId", yogurt.id, "quantity", 4))))).get("id").asText();
        String protocol = json(post("/api/supplier-returns/" + id + "/confirm")).get("protocolNumber").asText();

        byte[] pdf = get("/api/supplier-returns/" + id + "/protocol/pdf")
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // The PDF shows the protocol number, both parties, the article and the reason, with the
        // confirming user as the one who handed the goods over.
        assertThat(pdfText(pdf)).contains("ПРОТОКОЛ ЗА ВРЪЩАНЕ НА СТОКА", protocol, "Мандра Тест ЕООД",
                "Пролет Маркет ЕООД", "Кисело мляко тест", "Изтичащ срок", "Предал: petya");
    }
}
