/*
 * Drives the purchase-order endpoints through MockMvc with the shared purchasing helpers, each
 * test on its own supplier and articles registered in the stub store. An order is created as a
 * draft, edited, then moved through send, cancel and close. Receiving against an order goes
 * through a free delivery linked to it, so which moves are allowed depends on what has been
 * delivered. Every request carries the admin token of user petya, which is why sentBy and closedBy
 * expect that name.
 */
package bg.market.purchase.deliveries;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.stubs.Store;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Purchase orders: the draft, its edits, its statuses, and its PDF and CSV. */
class PurchaseOrderJobsTest extends PurchasingTest {

    /**
     * Today in Sofia time; each expected date in the tests is an offset from it, so the request
     * body and the assertion name the same day.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    /**
     * Field initializers run when the test instance is built, so these records are in the shared
     * store before any request is made. The supplier-filtered listing relies on this supplier
     * having no orders but the test's own.
     */
    private final Store.Partner supplier = supplier("Напитки Тест ООД");
    private final Store.Product water = article("Вода тест 1.5 л", "0.60");
    private final Store.Product juice = article("Сок ябълка тест", "1.90");

    /**
     * Posts a new order, fails unless the answer is 201 Created, and returns the new order's id
     * for the requests that follow.
     */
    private String draft(Map<String, Object> order) throws Exception {
        return json(post("/api/purchase-orders", order).andExpect(status().isCreated())).get("id").asText();
    }

    @Test
    void draftOrderMergesLinesPerArticleAndIsSentListedAndRead() throws Exception {
        // Water appears twice (12 and 24), so the draft keeps one line of 36. Water has no price
        // and takes its purchase price 0.60, while juice keeps the given 1.75. Total: 36 × 0.60 =
        // 21.60 plus 6 × 1.75 = 10.50 gives 32.10.
        String id = json(post("/api/purchase-orders", Map.of("supplierId", supplier.id,
                "expectedDate", TODAY.plusDays(2).toString(), "note", "До 9 часа",
                "lines", List.of(Map.of("articleId", water.id, "quantity", 12),
                        Map.of("articleId", juice.id, "quantity", 6, "unitPriceExclVat", 1.75),
                        Map.of("articleId", water.id, "quantity", 24))))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.status").value("DRAFT"))
                .andExpect(jsonPath("$.orderNumber").value(org.hamcrest.Matchers.matchesPattern("З-\\d{8}-[0-9A-F]{4}")))
                .andExpect(jsonPath("$.lineCount").value(2))
                .andExpect(jsonPath("$.lines[0].orderedQuantity").value(36))
                .andExpect(jsonPath("$.lines[0].unitPriceExclVat").value(0.60))
                .andExpect(jsonPath("$.lines[1].unitPriceExclVat").value(1.75))
                .andExpect(jsonPath("$.totalExclVat").value(32.10))).get("id").asText();

        // Sending records the user from the bearer token as sentBy.
        post("/api/purchase-orders/" + id + "/send")
                .andExpect(jsonPath("$.status").value("SENT"))
                .andExpect(jsonPath("$.sentBy").value("petya"));
        get("/api/purchase-orders/" + id).andExpect(jsonPath("$.statusLabel").value("Изпратена"));
        // A sent order shows up both in the full list and among open orders.
        assertThat(json(get("/api/purchase-orders")).findValuesAsText("id")).contains(id);
        assertThat(json(get("/api/purchase-orders?openOnly=true")).findValuesAsText("id")).contains(id);
        get("/api/purchase-orders?supplierId=" + supplier.id)
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].id").value(id));
    }

    @Test
    void editingADraftChangesExpectedDateAndNoteOnlyWhenSent() throws Exception {
        String id = draft(Map.of("supplierId", supplier.id, "expectedDate", TODAY.plusDays(1).toString(),
                "note", "Сутрин", "lines", List.of(Map.of("articleId", water.id, "quantity", 10))));

        // The body carries only lines, so the expected date and note keep their values while the
        // single juice line replaces the water line.
        put("/api/purchase-orders/" + id + "/lines", Map.of("lines", List.of(Map.of("articleId", juice.id, "quantity", 4))))
                .andExpect(jsonPath("$.expectedDate").value(TODAY.plusDays(1).toString()))
                .andExpect(jsonPath("$.note").value("Сутрин"))
                .andExpect(jsonPath("$.lineCount").value(1))
                .andExpect(jsonPath("$.lines[0].articleName").value(juice.name));

        // A HashMap is needed because Map.of rejects null values, and the note must reach the
        // server as an explicit JSON null.
        Map<String, Object> edit = new HashMap<>();
        edit.put("lines", List.of(Map.of("articleId", juice.id, "quantity", 4)));
        edit.put("expectedDate", TODAY.plusDays(3).toString());
        edit.put("note", null);
        // An explicit null clears the note, and the given expected date replaces the old one.
        put("/api/purchase-orders/" + id + "/lines", edit)
                .andExpect(jsonPath("$.expectedDate").value(TODAY.plusDays(3).toString()))
                .andExpect(jsonPath("$.note").isEmpty());
    }

    @Test
    void anOrderMovesOnlyAlongItsStatuses() throws Exception {
        // No expected date or note: the status checks need only a supplier and one line.
        Map<String, Object> order = Map.of("supplierId", supplier.id,
                "lines", List.of(Map.of("articleId", water.id, "quantity", 10)));
        String cancelled = draft(order);
        // A cancelled order accepts neither send nor close.
        post("/api/purchase-orders/" + cancelled + "/cancel").andExpect(jsonPath("$.status").value("CANCELLED"));
        post("/api/purchase-orders/" + cancelled + "/send").andExpect(status().isBadRequest());
        post("/api/purchase-orders/" + cancelled + "/close").andExpect(status().isBadRequest());

        String sent = draft(order);
        // A draft can't be closed before it is sent. Once it is sent, a second send is refused and
        // its lines can no longer be edited.
        post("/api/purchase-orders/" + sent + "/close").andExpect(status().isBadRequest());
        post("/api/purchase-orders/" + sent + "/send").andExpect(status().isOk());
        post("/api/purchase-orders/" + sent + "/send").andExpect(status().isBadRequest());
        put("/api/purchase-orders/" + sent + "/lines", Map.of("lines", List.of(Map.of("articleId", water.id, "quantity", 1))))
                .andExpect(status().isBadRequest());

        // Receives 4 waters through a free delivery linked to the sent order. After it completes,
        // cancel is refused because goods have arrived, and close is the way to finish the order.
        String delivery = freeDelivery(supplier, line(water, "4", "0.60")).get("id").asText();
        post("/api/purchase-invoices/" + delivery + "/order", Map.of("purchaseOrderId", sent));
        post("/api/purchase-invoices/" + delivery + "/complete").andExpect(status().isOk());
        post("/api/purchase-orders/" + sent + "/cancel")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("нищо не е получено")));
        // Closing records the user from the bearer token as closedBy.
        post("/api/purchase-orders/" + sent + "/close")
                .andExpect(jsonPath("$.status").value("CLOSED"))
                .andExpect(jsonPath("$.closedBy").value("petya"));
    }

    @Test
    void orderPrintsAsPdfWithCyrillicAndAsCsv() throws Exception {
        // The flags are set on the same object the store holds, so the server sees cheese as
        // weighted and measured in kilograms.
        Store.Product cheese = article("Сирене тест", "8.00");
        cheese.weighted = true;
        cheese.unitOfMeasure = "KILOGRAM";
        // Water is ordered as 2.5 pieces, which the CSV later shows with a decimal comma.
        String id = draft(Map.of("supplierId", supplier.id, "note", "Обадете се преди доставка",
                "lines", List.of(Map.of("articleId", water.id, "quantity", 2.5),
                        Map.of("articleId", juice.id, "quantity", 6), Map.of("articleId", cheese.id, "quantity", 3))));
        String number = json(get("/api/purchase-orders/" + id)).get("orderNumber").asText();

        byte[] pdf = get("/api/purchase-orders/" + id + "/document/pdf")
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // The PDF must show unit labels ("бр." for pieces, "кг." for kilograms) and never the raw
        // unit name PIECE.
        assertThat(pdfText(pdf)).contains("ЗАЯВКА ЗА ДОСТАВКА", number, "Напитки Тест ООД", "Пролет Маркет ЕООД",
                "Вода тест", "Сок ябълка тест", "Обадете се преди доставка", "бр.", "кг.").doesNotContain("PIECE");

        byte[] csv = get("/api/purchase-orders/" + id + "/document/csv")
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        String text = new String(csv, StandardCharsets.UTF_8);
        // The CSV starts with a UTF-8 byte-order mark, uses semicolons and CRLF line ends, and its
        // first row pairs the order number with the supplier name.
        assertThat(text).startsWith("\ufeffЗаявка;" + number + ";Доставчик;Напитки Тест ООД\r\n");
        // Each article row holds the name, an empty column, the first barcode, the unit label, the
        // quantity and the price, with decimal commas. No override was given, so the price is the
        // purchase price, e.g. 0.60 becomes 0,60.
        assertThat(text).contains(";Вода тест 1.5 л;;" + water.barcodes.get(0) + ";бр.;2,5;0,60\r\n",
                ";Сок ябълка тест;;" + juice.barcodes.get(0) + ";бр.;6;1,90\r\n",
                ";Сирене тест;;" + cheese.barcodes.get(0) + ";кг.;3;8,00\r\n");
    }
}
