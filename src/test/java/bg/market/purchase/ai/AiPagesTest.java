/*
 * Drives a two-page invoice through the AI scan endpoints over MockMvc. uploadTwoPages renders two
 * pictures whose embedded reads share one paper number and call themselves page 1 and page 2 of 2,
 * then uploads both into one batch. Each test then posts the batch check, which is expected to
 * hang the second scan onto the first as a page, and goes on to split, rejoin, refuse or visually
 * verify that pair. The head and page ids kept in Upload are what tie the upload to every later
 * call.
 */
package bg.market.purchase.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A document of two pages uploaded together: the batch check, join, split, refusal and the visual check. */
class AiPagesTest extends AiTestSupport {

    /** The two pages of one bread invoice, uploaded as one batch. */
    record Upload(UUID batchId, String head, String page) {}

    Upload uploadTwoPages() throws Exception {
        // Both pages carry this same number, which is what marks them as one paper.
        String number = paperNumber();
        // First page: supplier and EIK are set and the total is left null; its single line is 50 ×
        // 1,05 = 52,50 without VAT, or 63,00 with 20% VAT.
        Map<String, Object> first = invoice("Хлебозавод Добруджа АД", "204588065", number, null, List.of(
                placed(line("Хляб Добруджа", "3800123450020", "50", "1,05"), "63,00", "1", "0.05,0.40,0.95,0.46")));
        first.put("pageNumber", 1);
        first.put("pageCount", 2);
        // documentEnds false says the paper goes on past this page.
        first.put("documentEnds", false);
        // Second page: no supplier, the same number and the grand total 121,80, which is the 63,00
        // carried over plus its own line of 5 × 9,80 × 1.2 = 58,80.
        Map<String, Object> second = invoice(null, null, number, "121,80", List.of(
                placed(line("Сирене краве", null, "5", "9,80"), "58,80", "2", "0.05,0.08,0.95,0.14")));
        second.put("pageNumber", 2);
        second.put("pageCount", 2);
        second.put("carriedOver", "63,00");
        second.put("documentEnds", true);

        // One batch id for both uploads; batchIndex is 1-based, so the loop sends 1 and then 2,
        // each with batchSize 2.
        UUID batch = UUID.randomUUID();
        String[] ids = new String[2];
        List<Map<String, Object>> pages = List.of(first, second);
        for (int i = 0; i < 2; i++) {
            // Each upload must answer 201, and the new scan's id is read from the response body.
            ids[i] = call(upload(picture(pages.get(i), 420)).param("batchId", batch.toString())
                    .param("batchIndex", String.valueOf(i + 1)).param("batchSize", "2")
                    .param("originalName", "hleb-" + (i + 1) + ".png"), 201).path("id").asText();
        }
        return new Upload(batch, ids[0], ids[1]);
    }

    /**
     * Changes the given line map in place and returns it, adding its line number, its place on the
     * page and its total with VAT.
     */
    static Map<String, Object> placed(Map<String, Object> line, String total, String lineNumber, String place) {
        line.put("lineNumber", lineNumber);
        line.put("place", place);
        line.put("lineTotalInclVat", total);
        return line;
    }

    /**
     * Runs the check for the whole batch and expects 200; the answer's joined array lists the
     * scans it attached to another.
     */
    JsonNode check(Upload upload) throws Exception {
        return call(post("/api/ai/batches/{batchId}/check", upload.batchId()), 200);
    }

    @Test
    void theBatchCheckJoinsTheSecondPageIntoOneDocument() throws Exception {
        Upload upload = uploadTwoPages();

        JsonNode checked = check(upload);

        // Exactly one join is made, and it is the second scan attached as a page.
        assertThat(checked.path("joined")).hasSize(1);
        assertThat(checked.path("joined").get(0).path("pageScanId").asText()).isEqualTo(upload.page());
        JsonNode head = call(get("/api/ai/invoice-scans/{id}", upload.head()), 200);
        assertThat(texts(head.path("pages"), "scanId")).containsExactly(upload.head(), upload.page());
        // The head's draft now holds both lines, each tagged with the page it came from, and its
        // total is the second page's 121,80.
        assertThat(texts(head.path("draft").path("lines"), "page")).containsExactly("1", "2");
        assertThat(head.path("draft").path("totalInclVat").decimalValue()).isEqualByComparingTo("121.80");
        // Once joined, the page scan no longer shows in the scan list.
        assertThat(any(call(get("/api/ai/invoice-scans"), 200), "id", upload.page())).isFalse();

        // Rejecting a scan that is a page of another document is refused with 400 until it has
        // been split off.
        JsonNode refused = call(post("/api/ai/invoice-scans/{id}/reject", upload.page()), 400);
        assertThat(refused.path("message").asText()).contains("първо я раздели");
    }

    @Test
    void aSplitPageStandsOnItsOwnUntilTheOperatorJoinsItBack() throws Exception {
        Upload upload = uploadTwoPages();
        check(upload);

        // Splitting empties the head's page list and drops the second page's line, and the page
        // scan no longer points to any document.
        JsonNode split = call(delete("/api/ai/invoice-scans/{head}/pages/{page}", upload.head(), upload.page()), 200);
        assertThat(split.path("pages")).isEmpty();
        assertThat(split.path("draft").path("lines")).hasSize(1);
        assertThat(call(get("/api/ai/invoice-scans/{id}", upload.page()), 200).path("continuationOf").isNull()).isTrue();

        // Joining by hand restores both pages and both lines, in page order.
        JsonNode joined = call(post("/api/ai/invoice-scans/{head}/pages", upload.head())
                .param("pageScanId", upload.page()), 200);
        assertThat(texts(joined.path("pages"), "scanId")).containsExactly(upload.head(), upload.page());
        assertThat(joined.path("draft").path("lines")).hasSize(2);
    }

    @Test
    void aPageRefusedForADocumentIsNotJoinedToItByTheCheck() throws Exception {
        Upload upload = uploadTwoPages();

        // Marking the second scan as not a page of the head must stop the later batch check from
        // joining the two.
        call(post("/api/ai/invoice-scans/{page}/not-a-page", upload.page()).param("of", upload.head()), 200);
        JsonNode checked = check(upload);

        assertThat(checked.path("joined")).isEmpty();
        assertThat(call(get("/api/ai/invoice-scans/{id}", upload.page()), 200).path("continuationOf").isNull()).isTrue();
        assertThat(call(get("/api/ai/invoice-scans/{id}", upload.head()), 200).path("pages")).isEmpty();
    }

    @Test
    void theVisualCheckReadsEveryPageAndPutsItsVerdictFirst() throws Exception {
        Upload upload = uploadTwoPages();
        check(upload);

        // Verification runs on the head after the check has joined the pair; the verdict reports
        // both pages read, in order 1 then 2, and puts a visual-check warning first among the
        // draft's warnings.
        JsonNode verdict = call(post("/api/ai/invoice-scans/{head}/verify-pages", upload.head()), 200);

        assertThat(verdict.path("samePaper").asBoolean()).isTrue();
        assertThat(verdict.path("order").toString()).isEqualTo("[1,2]");
        assertThat(verdict.path("readings").asInt()).isEqualTo(2);
        assertThat(verdict.path("document").path("draft").path("warnings").get(0).asText()).startsWith("Визуална проверка");
    }
}
