/*
 * Tests importing daily sales from an older till program, and merging articles, through the HTTP
 * helpers of PlanningTest. The shop, supplier and kept article are static and are built on the
 * first test only, with a sales history and Wednesday documents, so every test shares them; each
 * test adds its own articles. The sweep test replaces the store's merge table under its lock and
 * restores it in a finally block.
 */
package bg.market.purchase.ordering;

import static java.time.DayOfWeek.WEDNESDAY;
import static org.assertj.core.api.Assertions.assertThat;

import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Demand history from an older till program, and article merges with their nightly sweep. */
class HistoryAndMergeJobsTest extends PlanningTest {

    /**
     * Static because JUnit makes a new instance for each test, and the shop must outlive it.
     */
    static PlanningShop shop;
    static UUID supplier;
    static UUID kept;

    @Autowired
    ArticleMergeSweep sweep;

    @BeforeEach
    void shop() throws Exception {
        // One-time setup: later tests reuse the shop built by the first.
        if (shop != null) {
            return;
        }
        shop = new PlanningShop(STUBS.store(), mvc, WAREHOUSE, JSON);
        supplier = shop.supplier("Сливане ООД", "сряда");
        kept = shop.article("Кашкавал 400 г", "5.20", null);
        // Gives the kept article sales and documents from the supplier, so a prepared proposal has
        // a line for it.
        shop.sells(kept, supplier, 4, WEDNESDAY).history(35);
        shop.documents(supplier, 4, List.of(kept), WEDNESDAY);
    }

    /** One article's days sold in the old program: {@code each} a day for {@code days} days. */
    private static Map<String, Object> sold(UUID article, LocalDate from, int days, double each) {
        // One entry per day, each with the same quantity: 300 days at 2.5 add up to the 750
        // checked below.
        List<Map<String, Object>> sold = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            sold.add(Map.of("day", from.plusDays(i).toString(), "quantity", each));
        }
        return Map.of("articleId", article, "sourceArticle", "1021", "sourceName", "КАШКАВАЛ 400Г", "days", sold);
    }

    /**
     * The source is sent in lowercase; the listing reports it as TREMOL.
     */
    private static Map<String, Object> upload(UUID location, List<Map<String, Object>> articles) {
        return Map.of("source", "tremol", "locationId", location, "articles", articles, "note", "от старата каса");
    }

    @Test
    void importedHistoryIsListedUntilItIsRemoved() throws Exception {
        // A fresh location keeps this test's listing apart from other imports.
        UUID location = UUID.randomUUID();
        UUID article = UUID.randomUUID();
        // 400 days back, 300 days long, so the last day is from + 299, that is 101 days ago.
        LocalDate from = today().minusDays(400);
        JsonNode summary = ok(HttpMethod.POST, BASE + "/demand-history", ADMIN, upload(location, List.of(sold(article, from, 300, 2.5))));
        assertThat(summary.get("sourceName").asText()).isEqualTo("Tremol POS");
        assertThat(summary.get("openDays").asInt()).isEqualTo(300);
        assertThat(summary.get("total").decimalValue()).isEqualByComparingTo("750");
        assertThat(summary.get("lastDay").asText()).isEqualTo(from.plusDays(299).toString());

        String list = BASE + "/demand-history?locationId=" + location;
        assertThat(get(list, WAREHOUSE).findValuesAsText("source")).containsExactly("TREMOL");
        // Cashiers may not list imported history.
        assertThat(call(HttpMethod.GET, list, CASHIER, null).status()).isEqualTo(403);
        assertThat(get(BASE + "/demand-history/last-sales", WAREHOUSE).get(article.toString()).asText())
                .isEqualTo(from.plusDays(299).toString());

        // Deleting by source and location answers 204 and empties the listing.
        assertThat(call(HttpMethod.DELETE, BASE + "/demand-history/tremol?locationId=" + location, ADMIN, null).status())
                .isEqualTo(204);
        assertThat(get(list, WAREHOUSE)).isEmpty();
    }

    @Test
    void historyWithNothingPastOrLongerThanFiveYearsIsRefused() throws Exception {
        UUID location = UUID.randomUUID();
        // Three days from today onwards have no past day, so nothing is imported.
        assertThat(call(HttpMethod.POST, BASE + "/demand-history", ADMIN,
                upload(location, List.of(sold(UUID.randomUUID(), today(), 3, 1)))).message())
                .isEqualTo("Няма продажби за внасяне.");
        // One day six years back together with one five days back spans more than five years.
        assertThat(call(HttpMethod.POST, BASE + "/demand-history", ADMIN, upload(location, List.of(
                sold(UUID.randomUUID(), today().minusYears(6), 1, 1), sold(UUID.randomUUID(), today().minusDays(5), 1, 1))))
                .message()).startsWith("Историята е най-много 5 години");
        // WAREHOUSE may list history but not upload it.
        assertThat(call(HttpMethod.POST, BASE + "/demand-history", WAREHOUSE,
                upload(location, List.of(sold(UUID.randomUUID(), today().minusDays(9), 3, 1)))).status()).isEqualTo(403);
    }

    @Test
    void mergeFoldsTheProposalLineAndRecountsTheProposal() throws Exception {
        UUID merged = shop.article("Кашкавал 400 г (стар код)", "5.10", null);
        shop.document(supplier, today().minusDays(2), List.of(merged));
        JsonNode proposal = prepare(supplier, today().plusDays(10), shop.location);
        String id = proposal.get("id").asText();
        // Kept's computed quantity before the merge.
        double computed = find(proposal.get("lines"), "articleId", kept).get("quantity").asDouble();
        // Adds a line of 6 for the merged article; the answer carries the new revision.
        JsonNode edited = ok(HttpMethod.PUT, BASE + "/proposals/" + id + "/lines", WAREHOUSE, Map.of(
                "revision", proposal.get("revision").asInt(), "lines", List.of(Map.of("articleId", merged, "quantity", 6))));

        // Moved counts are keyed by Bulgarian labels: one proposal line and one delivery line.
        JsonNode moved = ok(HttpMethod.POST, BASE + "/article-merges", ADMIN, Map.of("keepId", kept, "mergedId", merged));
        assertThat(moved.get("moved").get("редове на заявки").asInt()).isEqualTo(1);
        assertThat(moved.get("moved").get("редове на доставки").asInt()).isEqualTo(1);

        JsonNode after = get(BASE + "/proposals/" + id, WAREHOUSE);
        assertThat(find(after.get("lines"), "articleId", merged)).isNull();
        // The merged line folds into kept's line: a computed 8 would become 14.
        assertThat(find(after.get("lines"), "articleId", kept).get("quantity").asDouble()).isEqualTo(computed + 6);
        // The upcoming list must show the recounted line count and total.
        JsonNode row = find(get(BASE + "/upcoming?locationId=" + shop.location, WAREHOUSE), "proposalId", id);
        assertThat(row.get("lineCount").asInt()).isEqualTo(after.get("lineCount").asInt());
        assertThat(row.get("total").decimalValue()).isEqualByComparingTo(after.get("total").decimalValue());
        // The merge raises the revision, so an edit holding the revision from before it is refused
        // with 409.
        assertThat(call(HttpMethod.PUT, BASE + "/proposals/" + id + "/lines", WAREHOUSE, Map.of(
                "revision", edited.get("revision").asInt(), "lines", List.of(Map.of("articleId", kept, "quantity", 1))))
                .status()).as("an editor holding the revision from before the merge").isEqualTo(409);

        assertThat(call(HttpMethod.POST, BASE + "/article-merges", ADMIN, Map.of("keepId", kept, "mergedId", kept)).message())
                .isEqualTo("Артикулът не може да се слее сам със себе си.");
        assertThat(call(HttpMethod.POST, BASE + "/article-merges", WAREHOUSE, Map.of("keepId", kept, "mergedId", merged))
                .status()).isEqualTo(403);
    }

    @Test
    void nightlySweepMovesRowsThatCameAfterASettledMergeAndReportsThem() throws Exception {
        UUID late = shop.article("Кашкавал 400 г (трети код)", "5.15", null);
        UUID document = shop.document(supplier, today().minusDays(1), List.of(late));
        Store store = STUBS.store();
        // A settled merge of the late article into kept, which the sweep is to catch up on.
        Store.Merge merge = new Store.Merge();
        merge.id = UUID.randomUUID();
        merge.targetArticleId = kept;
        merge.mergedArticleId = late;
        Map<UUID, Store.Merge> before;
        // Swaps the merge table under the store's lock, so the sweep sees only this merge; the
        // copy restores the table afterwards.
        synchronized (store) {
            before = new LinkedHashMap<>(store.merges);
            store.merges.clear();
            store.merges.put(merge.id, merge);
        }
        try {
            sweep.nightly();
        } finally {
            synchronized (store) {
                store.merges.clear();
                store.merges.putAll(before);
            }
        }
        JsonNode invoice = get("/api/purchase-invoices/" + document, WAREHOUSE);
        // The document's first line now points at the kept article.
        assertThat(invoice.at("/lines/0/articleId").asText()).isEqualTo(kept.toString());
        // The sweep reports one late move to this merge, naming the purchase service and one
        // delivery line.
        assertThat(merge.lateReports).hasSize(1);
        assertThat(merge.lateReports.get(0).get("service")).isEqualTo("purchase");
        assertThat(merge.lateReports.get(0).get("moved")).isEqualTo(Map.of("редове на доставки", 1));
    }
}
