/*
 * Runs the automatic planning round directly and checks what it leaves behind. One shop, kept in a
 * static field, serves every test in the class: an every-day supplier, one article sold 6 a day
 * with 42 days of history, a large sale yesterday and four weeks of delivery documents. Before
 * each test the current settings are saved and the preparation hour is set to 0. After each test
 * that hour is written back, because the context is shared with other classes. Results are read
 * both over HTTP and straight from the proposal repository, where tomorrow's proposal is found by
 * its derived id.
 */
package bg.market.purchase.ordering;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.purchase.domain.OrderProposal;
import bg.market.purchase.repository.OrderProposalRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DayOfWeek;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The planner's own round. Scheduled work is off in the test context, so the round is
 * run by a scheduler built from the context's beans with its switch on and no pause for the
 * backup check, from the preparation hour 0.
 */
class PlannerRoundTest extends PlanningTest {

    /**
     * Static because JUnit makes a new test instance per method by default; the null check in the
     * setup method builds the shop only on the first test.
     */
    static PlanningShop shop;
    static UUID everyDay;
    static UUID article;

    @Autowired
    OrderPlanningService planning;
    @Autowired
    BackupWatch backup;
    @Autowired
    WeatherService weather;
    @Autowired
    OrderProposalRepository proposals;
    @Autowired
    JdbcTemplate jdbc;

    OrderPlanningScheduler scheduler;
    JsonNode settings;

    @BeforeEach
    void shop() throws Exception {
        // Only planning, backup watch and weather come from the context; the other four
        // collaborators are passed as null.
        scheduler = new OrderPlanningScheduler(planning, backup, null, null, null, weather, null, true);
        scheduler.setSettleMillis(0);
        // Read before the change so the after-each method can put the original preparation hour
        // back.
        settings = get(BASE + "/settings", CASHIER);
        // Runs ahead of the shop check, so every test gets hour 0, not just the first one.
        ok(HttpMethod.PUT, BASE + "/settings", ADMIN, Map.of("prepareHour", 0));
        if (shop != null) {
            return;
        }
        shop = new PlanningShop(STUBS.store(), mvc, WAREHOUSE, JSON);
        everyDay = shop.supplier("Всекидневни доставки АД", "всеки ден");
        article = shop.article("Козунак 500 г", "3.40", null);
        // Delivery days are all seven weekdays, so each delivery covers one day: 6 pieces a day on
        // top of an opening delivery of 42 (6 × 7).
        shop.sells(article, everyDay, 6, DayOfWeek.values()).history(42);
        // By those deliveries, stock stands at 42 before this sale and 2 after it.
        shop.sellYesterday(article, "40");
        // Four weeks of documents with a document every day, each listing the article with
        // quantity 10.
        shop.documents(everyDay, 4, List.of(article), DayOfWeek.values());
    }

    @AfterEach
    void settingsBack() throws Exception {
        // Restores only the preparation hour; the setup method changed nothing else.
        ok(HttpMethod.PUT, BASE + "/settings", ADMIN, Map.of("prepareHour", settings.get("prepareHour").asInt()));
    }

    private OrderProposal tomorrows() {
        // Tomorrow is always a delivery day for this supplier, so the id is built from the
        // supplier, the shop's location and tomorrow's date.
        return proposals.findById(OrderProposal.idFor(everyDay, shop.location, today().plusDays(1))).orElse(null);
    }

    @Test
    void roundPreparesTheDueProposalAndFetchesTheWeather() throws Exception {
        // Gives the round a town to fetch weather for.
        ok(HttpMethod.PUT, BASE + "/weather", ADMIN, Map.of("town", "Варна"));
        scheduler.round();

        JsonNode proposal = get(BASE + "/proposals/" + OrderProposal.idFor(everyDay, shop.location, today().plusDays(1)),
                WAREHOUSE);
        // The AUTOMATIC marker shows the round prepared it, not the warehouse endpoint.
        assertThat(proposal.get("preparedBy").asText()).isEqualTo(OrderPlanningService.AUTOMATIC);
        // A delivery tomorrow is ordered today, a one-day lead.
        assertThat(proposal.get("orderDate").asText()).isEqualTo(today().toString());
        assertThat(find(proposal.get("lines"), "articleId", article)).isNotNull();
        // Running the round leaves this till reported as the planner.
        assertThat(get(BASE + "/settings", CASHIER).get("thisTillPlans").asBoolean()).isTrue();

        JsonNode forecast = get(BASE + "/weather", CASHIER);
        assertThat(forecast.get("place").asText()).startsWith("Варна");
        assertThat(forecast.get("observedDays").asInt()).isGreaterThan(1000);
        assertThat(forecast.get("lastIssued").asText()).isEqualTo(today().toString());
    }

    @Test
    void roundRefreshesAnUntouchedProposalButNotOneEditedByHand() throws Exception {
        scheduler.round();
        OrderProposal first = tomorrows();
        assertThat(first).isNotNull();
        // Pushes preparedAt back one day, so the second round meets a proposal prepared yesterday
        // and untouched since.
        preparedADayEarlier(first);
        scheduler.round();
        OrderProposal refreshed = tomorrows();
        // A refresh raises the revision by exactly one and moves preparedAt forward.
        assertThat(refreshed.getRevision()).isEqualTo(first.getRevision() + 1);
        assertThat(refreshed.getPreparedAt()).isAfter(first.getPreparedAt());

        // The hand edit sends the current revision and sets the article to 40.
        ok(HttpMethod.PUT, BASE + "/proposals/" + refreshed.getId() + "/lines", WAREHOUSE, Map.of(
                "revision", refreshed.getRevision(), "lines", List.of(Map.of("articleId", article, "quantity", 40))));
        OrderProposal edited = tomorrows();
        // Backdated again, so only the hand edit sets this proposal apart from the refreshed one
        // above.
        preparedADayEarlier(edited);
        scheduler.round();
        // An unchanged revision means the round left the edited proposal alone; the next check
        // confirms the 40 survived.
        assertThat(tomorrows().getRevision()).isEqualTo(edited.getRevision());
        assertThat(find(get(BASE + "/proposals/" + edited.getId(), WAREHOUSE).get("lines"), "articleId", article)
                .get("quantity").asDouble()).isEqualTo(40.0);
    }

    /** As if the proposal had been prepared yesterday. */
    private void preparedADayEarlier(OrderProposal proposal) {
        // Shifts the column with a SQL interval in the database itself, bypassing the repository.
        jdbc.update("update order_proposals set prepared_at = prepared_at - interval '1 day' where id = ?", proposal.getId());
    }
}
