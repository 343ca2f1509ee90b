/*
 * Takes supplier proposals through their life cycle on one shared shop. A Tuesday/Friday supplier
 * delivers a 10-a-day article and a 20-a-day article that comes in cartons of 6. A Monday
 * supplier's 5-a-day article ends with negative stock, and a fourth article is never sold. The
 * setup runs once per class and leaves 10 pieces of each Tuesday/Friday article. It then enters
 * six weeks of delivery documents for both suppliers. Tests prepare proposals through the
 * warehouse endpoint and mostly pick different Tuesday/Friday delivery days, so their edits land
 * on separate proposals. The upcoming panel and a day page are also read back.
 */
package bg.market.purchase.ordering;

import static java.time.DayOfWeek.FRIDAY;
import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.TUESDAY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import bg.market.stubs.Store;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The upcoming panel, one delivery day's page and a supplier's proposal from
 * preparing to sending, on a shop that sells 10 and 20 pieces a day of two articles of a
 * Tuesday/Friday supplier and 5 a day of a Monday supplier's article sold below zero.
 */
class ProposalJobsTest extends PlanningTest {

    /**
     * Static so the shop built by the first test's setup is reused by every later test instance.
     */
    static PlanningShop shop;
    static UUID tuesdayFriday;
    static UUID monday;
    static UUID tenADay;
    static UUID twentyADay;
    static UUID belowZero;
    /**
     * Has no supplier and no sales; it is only added to a proposal by hand.
     */
    static UUID elsewhere;

    @BeforeEach
    void shop() throws Exception {
        if (shop != null) {
            return;
        }
        shop = new PlanningShop(STUBS.store(), mvc, WAREHOUSE, JSON);
        tuesdayFriday = shop.supplier("Вторник и петък ООД", "вторник и петък");
        monday = shop.supplier("Понеделник ЕООД", "понеделник");
        tenADay = shop.article("Айран 500 мл", "0.90", null);
        // The last argument adds a 6-piece carton bundle, which the proposal uses as its pack.
        twentyADay = shop.article("Вафла 40 г", "0.45", 6);
        belowZero = shop.article("Боза 1 л", "1.30", null);
        elsewhere = shop.article("Лимонада 2 л", "1.70", null);
        // 56 days of history, which the explanation text later reports as "(56 дни)".
        shop.sells(tenADay, tuesdayFriday, 10, TUESDAY, FRIDAY)
                .sells(twentyADay, tuesdayFriday, 20, TUESDAY, FRIDAY)
                .sells(belowZero, monday, 5, MONDAY)
                .history(56);
        // The Monday gap is 7 days, so each delivery is 35; 8 Mondays plus the opening 35 make 315
        // against 280 sold, leaving 35, and selling 60 brings it to -25.
        shop.sellYesterday(belowZero, "60");
        // ten pieces left of each, so that both are ordered whatever the weekday
        for (UUID article : List.of(tenADay, twentyADay)) {
            // Writes off the current stock minus 10, leaving exactly 10 pieces of each.
            STUBS.store().writeOff(new Store.WriteOffIn(article, null, shop.onHand(article).subtract(BigDecimal.TEN),
                    "DAMAGED", null, shop.location, null, null), "Склад");
        }
        // Six weeks of documents on each supplier's own weekdays.
        shop.documents(tuesdayFriday, 6, List.of(tenADay, twentyADay), TUESDAY, FRIDAY);
        shop.documents(monday, 6, List.of(belowZero), MONDAY);
    }

    /** The supplier's delivery days from {@code from} on, in order. */
    private static List<LocalDate> days(LocalDate from, int count, DayOfWeek... weekdays) {
        // Walks forward from the start date, inclusive, and collects the first count dates on the
        // given weekdays; from a Saturday with count 2 and Tuesday/Friday this gives the next
        // Tuesday and Friday.
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = from; out.size() < count; d = d.plusDays(1)) {
            if (List.of(weekdays).contains(d.getDayOfWeek())) {
                out.add(d);
            }
        }
        return out;
    }

    private static LocalDate tuesdayOrFriday(int index) {
        // Starts two days ahead; for example, on a Monday the search starts on Wednesday, so index
        // 0 is that Friday and index 1 the next Tuesday.
        return days(today().plusDays(2), index + 1, TUESDAY, FRIDAY).get(index);
    }

    private static JsonNode line(JsonNode proposal, UUID article) {
        JsonNode line = find(proposal.get("lines"), "articleId", article);
        // as() puts the article id in the failure message.
        assertThat(line).as("line of " + article).isNotNull();
        return line;
    }

    @Test
    void proposalQuantitiesFollowTheSalesHistory() throws Exception {
        JsonNode proposal = prepare(tuesdayFriday, tuesdayOrFriday(0), shop.location);
        assertThat(proposal.get("status").asText()).isEqualTo("PREPARED");
        assertThat(proposal.get("lines")).hasSize(2);

        LocalDate following = LocalDate.parse(proposal.get("nextDeliveryDate").asText());
        // Days from today to the supplier's following delivery set the span the forecast must
        // cover.
        long days = ChronoUnit.DAYS.between(today(), following);
        JsonNode ten = line(proposal, tenADay);
        double tenTotal = ten.get("forecastTotal").asDouble();
        // About 10 a day over that span, allowing one day less and ±10%; with 5 days the total
        // must lie between 36 and 55.
        assertThat(tenTotal).isBetween(10 * (days - 1) * 0.9, 10 * days * 1.1);
        // The 20-a-day article should forecast roughly twice as much, within 15%.
        assertThat(line(proposal, twentyADay).get("forecastTotal").asDouble()).isCloseTo(2 * tenTotal, within(0.15 * tenTotal));
        assertThat(ten.get("explanation").asText()).contains("бр./ден (56 дни)");

        // what is missing up to the upper bound, in whole pieces; the wafers in whole cartons of 6
        double missing = ten.get("maxQty").asDouble() - shop.onHand(tenADay).doubleValue();
        // Allows one piece of difference for rounding.
        assertThat(ten.get("quantity").asDouble()).isCloseTo(Math.max(0, Math.ceil(missing)), within(1.0));
        JsonNode wafers = line(proposal, twentyADay);
        assertThat(wafers.get("packLabel").asText()).isEqualTo("кашон");
        // Carton packing means the ordered quantity is a multiple of 6.
        assertThat(wafers.get("quantity").asInt() % 6).isZero();
    }

    @Test
    void sendingMakesASentPurchaseOrderOnceTheNegativeStockIsChecked() throws Exception {
        // The first Monday at least three days ahead.
        LocalDate delivery = days(today().plusDays(3), 1, MONDAY).get(0);
        JsonNode proposal = prepare(monday, delivery, shop.location);
        String id = proposal.get("id").asText();
        // Stock traced in the setup is -25, so the line carries the negative-stock flag.
        assertThat(line(proposal, belowZero).get("negativeStock").asBoolean()).isTrue();

        // Sending is refused until the negative stock has been checked.
        Answer refused = call(HttpMethod.POST, BASE + "/proposals/" + id + "/send", WAREHOUSE, null);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.message()).startsWith("Има артикули с отрицателна наличност");

        // The check must carry the proposal's current revision.
        JsonNode checked = ok(HttpMethod.POST, BASE + "/proposals/" + id + "/stock-checked", WAREHOUSE,
                Map.of("revision", proposal.get("revision").asInt(), "checked", true));
        assertThat(checked.get("stockCheckedBy").asText()).isEqualTo("Георги Склад");
        JsonNode sent = ok(HttpMethod.POST, BASE + "/proposals/" + id + "/send", WAREHOUSE, null);
        // The send answer nests the proposal and adds the purchase order's id and number.
        assertThat(sent.at("/proposal/status").asText()).isEqualTo("SENT");

        // The created purchase order carries the delivery date as expected date, the supplier, and
        // the article on its first line.
        JsonNode order = get("/api/purchase-orders/" + sent.get("purchaseOrderId").asText(), ADMIN);
        assertThat(order.get("status").asText()).isEqualTo("SENT");
        assertThat(order.get("orderNumber").asText()).isEqualTo(sent.get("purchaseOrderNumber").asText());
        assertThat(order.get("expectedDate").asText()).isEqualTo(delivery.toString());
        assertThat(order.get("supplierId").asText()).isEqualTo(monday.toString());
        assertThat(order.at("/lines/0/articleId").asText()).isEqualTo(belowZero.toString());
        // Decimal comparison via compareTo, so scale differences do not matter.
        assertThat(order.at("/lines/0/orderedQuantity").decimalValue())
                .isEqualByComparingTo(line(proposal, belowZero).get("quantity").decimalValue());
    }

    @Test
    void linesEditNeedsTheCurrentRevisionAndNamesAnAddedArticle() throws Exception {
        JsonNode proposal = prepare(tuesdayFriday, tuesdayOrFriday(1), shop.location);
        String path = BASE + "/proposals/" + proposal.get("id").asText() + "/lines";
        int revision = proposal.get("revision").asInt();

        // A cashier may edit lines, including adding an article the supplier does not deliver; the
        // proposal becomes REVIEWED with the revision one higher.
        JsonNode edited = ok(HttpMethod.PUT, path, CASHIER, Map.of("revision", revision, "lines", List.of(
                Map.of("articleId", tenADay, "quantity", 7), Map.of("articleId", elsewhere, "quantity", 4))));
        assertThat(edited.get("status").asText()).isEqualTo("REVIEWED");
        assertThat(edited.get("revision").asInt()).isEqualTo(revision + 1);
        assertThat(line(edited, elsewhere).get("articleName").asText()).startsWith("Лимонада");
        // The price is hidden in the cashier's answer but present for the warehouse below.
        assertThat(line(edited, elsewhere).get("unitPrice").isNull()).as("no prices for cashiers").isTrue();

        // Reusing the old revision answers 409 with a staleProposal flag.
        Answer stale = call(HttpMethod.PUT, path, WAREHOUSE, Map.of("revision", revision, "lines", List.of(
                Map.of("articleId", tenADay, "quantity", 50))));
        assertThat(stale.status()).isEqualTo(409);
        assertThat(stale.body().get("staleProposal").asBoolean()).isTrue();
        // A negative quantity is refused with 400 even with the current revision.
        assertThat(call(HttpMethod.PUT, path, WAREHOUSE, Map.of("revision", revision + 1, "lines", List.of(
                Map.of("articleId", tenADay, "quantity", -1)))).status()).isEqualTo(400);
        JsonNode now = get(BASE + "/proposals/" + proposal.get("id").asText(), WAREHOUSE);
        // Still 7, so neither refused edit changed the stored lines.
        assertThat(line(now, tenADay).get("quantity").asDouble()).isEqualTo(7.0);
        // The price shown is the purchase price the article was created with.
        assertThat(line(now, elsewhere).get("unitPrice").asDouble()).isEqualTo(1.70);
    }

    @Test
    void recalculationKeepsTheQuantitiesEditedByHand() throws Exception {
        JsonNode proposal = prepare(tuesdayFriday, tuesdayOrFriday(2), shop.location);
        String id = proposal.get("id").asText();
        double wafers = line(proposal, twentyADay).get("quantity").asDouble();
        // The edit names only the 10-a-day article, setting it to 3.
        ok(HttpMethod.PUT, BASE + "/proposals/" + id + "/lines", WAREHOUSE, Map.of(
                "revision", proposal.get("revision").asInt(), "lines", List.of(Map.of("articleId", tenADay, "quantity", 3))));

        JsonNode again = ok(HttpMethod.POST, BASE + "/proposals/" + id + "/recalculate", WAREHOUSE, null);
        // Recalculation keeps the hand-set 3 and marks the line as edited.
        assertThat(line(again, tenADay).get("quantity").asDouble()).isEqualTo(3.0);
        assertThat(line(again, tenADay).get("edited").asBoolean()).isTrue();
        // The untouched carton line comes back with its first-prepared quantity.
        assertThat(line(again, twentyADay).get("quantity").asDouble()).isEqualTo(wafers);
        // Two revisions up: one for the edit, one for the recalculation.
        assertThat(again.get("revision").asInt()).isEqualTo(proposal.get("revision").asInt() + 2);
    }

    @Test
    void dismissedProposalIsNeitherSentNorChangedUntilReopened() throws Exception {
        JsonNode proposal = prepare(tuesdayFriday, tuesdayOrFriday(3), shop.location);
        String path = BASE + "/proposals/" + proposal.get("id").asText();
        // The dismissed status is shown as "Няма нужда".
        JsonNode dismissed = ok(HttpMethod.POST, path + "/dismiss", WAREHOUSE, null);
        assertThat(dismissed.get("statusLabel").asText()).isEqualTo("Няма нужда");

        // Sending a dismissed proposal is refused with a message saying it must be reopened first.
        assertThat(call(HttpMethod.POST, path + "/send", WAREHOUSE, null).message())
                .isEqualTo("Заявката е с „Няма нужда“ - върни я, за да се изпрати.");
        // Line edits and recalculation are also refused while the proposal is dismissed.
        assertThat(call(HttpMethod.PUT, path + "/lines", WAREHOUSE, Map.of("revision",
                dismissed.get("revision").asInt(), "lines", List.of())).status()).isEqualTo(400);
        assertThat(call(HttpMethod.POST, path + "/recalculate", WAREHOUSE, null).status()).isEqualTo(400);

        JsonNode reopened = ok(HttpMethod.POST, path + "/reopen", WAREHOUSE, null);
        // Reopening returns it to PREPARED with both lines.
        assertThat(reopened.get("status").asText()).isEqualTo("PREPARED");
        assertThat(reopened.get("lines")).hasSize(2);
        // A second reopen is refused because the proposal is no longer dismissed.
        assertThat(call(HttpMethod.POST, path + "/reopen", WAREHOUSE, null).status()).isEqualTo(400);
    }

    @Test
    void openedProposalRemembersWhoOpenedItFirst() throws Exception {
        JsonNode proposal = prepare(tuesdayFriday, tuesdayOrFriday(4), shop.location);
        String path = BASE + "/proposals/" + proposal.get("id").asText() + "/opened";
        assertThat(ok(HttpMethod.POST, path, WAREHOUSE, null).get("openedBy").asText()).isEqualTo("Георги Склад");
        // A later open by another user does not replace the first opener.
        assertThat(ok(HttpMethod.POST, path, ADMIN, null).get("openedBy").asText()).isEqualTo("Георги Склад");
    }

    @Test
    void upcomingPanelShowsThePreparedProposalWithoutTotalsForCashiers() throws Exception {
        // Same delivery day as the quantities test, so this prepares that proposal again.
        LocalDate delivery = tuesdayOrFriday(0);
        prepare(tuesdayFriday, delivery, shop.location);
        String path = BASE + "/upcoming?locationId=" + shop.location;

        JsonNode row = upcoming(get(path, WAREHOUSE), delivery);
        // Accepts PREPARED or REVIEWED.
        assertThat(row.get("status").asText()).isIn("PREPARED", "REVIEWED");
        assertThat(row.get("lineCount").asInt()).isEqualTo(2);
        assertThat(row.get("total").asDouble()).isPositive();
        // The order date is the day before delivery.
        assertThat(row.get("orderDate").asText()).isEqualTo(delivery.minusDays(1).toString());
        // Totals are null for the cashier role.
        assertThat(upcoming(get(path, CASHIER), delivery).get("total").isNull()).isTrue();
    }

    /**
     * Picks the row by supplier and delivery date; when none matches, the failure lists all rows.
     */
    private static JsonNode upcoming(JsonNode rows, LocalDate delivery) {
        for (JsonNode row : rows) {
            if (row.get("supplierId").asText().equals(tuesdayFriday.toString())
                    && row.get("deliveryDate").asText().equals(delivery.toString())) {
                return row;
            }
        }
        throw new AssertionError("no upcoming row for " + delivery + " in " + rows);
    }

    @Test
    void dayPageComputesTheDeliveringSupplierAndTheOthersNextDeliveryFromThatDay() throws Exception {
        // The first Tuesday or Friday at least seven days ahead.
        LocalDate day = days(today().plusDays(7), 1, TUESDAY, FRIDAY).get(0);
        JsonNode page = get(BASE + "/day?date=" + day + "&locationId=" + shop.location, WAREHOUSE);

        // firms lists the suppliers delivering on that day, with their lines.
        JsonNode firm = find(page.get("firms"), "supplierId", tuesdayFriday);
        assertThat(firm).isNotNull();
        assertThat(firm.get("lines").findValuesAsText("articleId"))
                .contains(tenADay.toString(), twentyADay.toString());
        JsonNode other = find(page.get("otherDays"), "supplierId", monday);
        // For a supplier not delivering that day, the next delivery is counted from that day, not
        // from today; the day is a Tuesday or Friday, so this is the Monday after it.
        assertThat(other.get("nextDelivery").asText()).isEqualTo(days(day, 1, MONDAY).get(0).toString());

        // A past date is refused with 400, even with no location given.
        assertThat(call(HttpMethod.GET, BASE + "/day?date=" + today().minusDays(1), WAREHOUSE, null).status())
                .isEqualTo(400);
    }
}
