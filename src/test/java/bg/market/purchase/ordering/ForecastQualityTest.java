/*
 * Drives the forecast-quality features end to end through MockMvc and the STUBS store: the
 * automatic-minimum run and switch-off, the article profile, the nightly post-mortem, the
 * eight-week accuracy run, accepting, declining and restoring rule proposals, and the miss
 * explainer. Before each test this till is made the planner through the settings endpoint. After
 * each test the planner node id read beforehand is written back, so a test that points the planner
 * elsewhere does not carry that change into later tests. Tests that need another day put fixed
 * clocks into the services and reset them in finally blocks. Helpers seed proposals and
 * post-mortem rows straight through the repositories, and read the inventory's minimums over plain
 * HTTP.
 */
package bg.market.purchase.ordering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;
import bg.market.purchase.domain.CalendarRule;
import bg.market.purchase.domain.ForecastIssued;
import bg.market.purchase.domain.ForecastPostMortem;
import bg.market.purchase.domain.ForecastRuleProposal;
import bg.market.purchase.domain.OrderPlanningSettings;
import bg.market.purchase.repository.CalendarRuleRepository;
import bg.market.purchase.repository.ForecastIssuedRepository;
import bg.market.purchase.repository.ForecastPostMortemRepository;
import bg.market.purchase.repository.ForecastRuleProposalRepository;
import bg.market.purchase.repository.OrderPlanningSettingsRepository;
import bg.market.stubs.Store;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * The forecast-quality jobs as the program joins them: automatic minimums, the article profile, the nightly
 * post-mortem, the accuracy run, the rule-proposal inbox and the AI second opinion on misses.
 */
class ForecastQualityTest extends IntegrationTest {

    /**
     * Prefix shared by every planning endpoint called here.
     */
    private static final String BASE = "/api/order-planning";
    /**
     * The service's default location; profile queries, post-mortem rows, seeded proposals and
     * stock movements all use it.
     */
    private static final UUID SHOP = OrderPlanningService.DEFAULT_LOCATION;
    /**
     * The profile test requires this article to have at least 60 observed days at more than 5 a
     * day, so it must carry a long sales history.
     */
    private static final UUID WATER = UUID.fromString("50000000-0000-4000-8000-000000000005");
    private static final UUID YOGHURT = UUID.fromString("50000000-0000-4000-8000-000000000003");
    private static final UUID OIL = UUID.fromString("50000000-0000-4000-8000-000000000009");
    /**
     * Turns local dates and times into the instants given to fixed clocks and to the store's
     * delivery and sale records.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    @Autowired private OrderPlanningSettingsRepository settings;
    @Autowired private ForecastRuleProposalRepository proposals;
    @Autowired private CalendarRuleRepository rules;
    @Autowired private ForecastPostMortemRepository postMortemRows;
    @Autowired private ForecastIssuedRepository issued;
    @Autowired private RuleProposalService ruleProposals;
    @Autowired private ProposalCalculator calculator;
    @Autowired private AutoMinService autoMin;
    @Autowired private PostMortemService postMortems;
    @Autowired private MissExplainerJob missExplainer;

    /**
     * ADMIN bearer token sent with every request in this class.
     */
    private final String admin = bearer("petya", "ADMIN");
    /**
     * Planner node id saved before each test; it is null when no settings row exists yet.
     */
    private String plannerBefore;

    @BeforeEach
    void thisTillPlans() throws Exception {
        // Read before the PUT below, so the value restored afterwards is the one from before
        // planHere changed it.
        plannerBefore = settings.findById(OrderPlanningSettings.ID).map(OrderPlanningSettings::getPlannerNodeId)
                .orElse(null);
        // planHere makes this node the planner; the auto-min run is refused on a till that does
        // not plan.
        mvc.perform(put(BASE + "/settings").header("Authorization", admin)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"planHere\":true}"))
                .andExpect(status().isOk());
    }

    @AfterEach
    void plannerAsItWas() {
        // The row must exist here, because the BeforeEach PUT has gone through.
        OrderPlanningSettings row = settings.findById(OrderPlanningSettings.ID).orElseThrow();
        // Writing back the saved id also undoes a test that pointed the planner at another node.
        row.setPlannerNodeId(plannerBefore);
        settings.save(row);
    }

    // ------------------------------------------------------------------ automatic minimums

    @Test
    void autoMinRunWritesTheMinimumsTheInventoryThenHolds() throws Exception {
        // Article-scope switch, so the run computes this article and pushes its minimum to the
        // inventory.
        switchArticle(YOGHURT, "true");

        mvc.perform(post(BASE + "/forecast/auto-min/run").header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.finished").value(true));

        // The planner's own overview row, compared below with what the inventory received.
        JsonNode row = autoMinRow(YOGHURT);
        assertEquals("AUTO", row.get("state").asText());
        JsonNode held = inventoryMinimum(YOGHURT);
        assertTrue(held.get("active").asBoolean());
        // compareTo rather than equals, so values that differ only in scale, such as 2.0 and 2.00,
        // still count as equal.
        assertEquals(row.get("effectiveMin").decimalValue().compareTo(held.get("effectiveMin").decimalValue()), 0);
        assertEquals(row.get("effectiveMax").decimalValue().compareTo(held.get("effectiveMax").decimalValue()), 0);
        // The shadow minimum the inventory holds must be positive as well.
        assertTrue(held.get("shadowMin").decimalValue().signum() > 0);
    }

    @Test
    void switchingOffTakesTheMinimumOutOfForceAtOnce() throws Exception {
        // Establishes an active minimum first, so that switching off has something to take out of
        // force.
        switchArticle(OIL, "true");
        mvc.perform(post(BASE + "/forecast/auto-min/run").header("Authorization", admin)).andExpect(status().isOk());
        assertTrue(inventoryMinimum(OIL).get("active").asBoolean());

        // The switch endpoint answers with an overview that reports how many minimums it withdrew.
        JsonNode overview = switchArticle(OIL, "false");

        assertTrue(overview.get("takenOutOfForce").asInt() >= 1);
        JsonNode held = inventoryMinimum(OIL);
        assertFalse(held.get("active").asBoolean());
        // After switch-off the inventory row is inactive and back to MANUAL mode, and the planner
        // row reads SHADOW_OFF.
        assertEquals("MANUAL", held.get("mode").asText());
        assertEquals("SHADOW_OFF", autoMinRow(OIL).get("state").asText());
    }

    @Test
    void autoMinRunIsRefusedOnATillThatDoesNotPlan() throws Exception {
        // Pointing the planner at another node id makes this till a non-planner; the AfterEach
        // restores the saved id.
        OrderPlanningSettings row = settings.findById(OrderPlanningSettings.ID).orElseThrow();
        row.setPlannerNodeId("till-in-the-back-room");
        settings.save(row);

        // Expects 400 with the exact Bulgarian message about where minimums are computed.
        mvc.perform(post(BASE + "/forecast/auto-min/run").header("Authorization", admin))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(
                        "Минимумите се изчисляват на касата, която подготвя заявките (Настройки)."));
    }

    // ------------------------------------------------------------------ profile

    @Test
    void profileShowsWhatTheModelKnowsOfTheArticle() throws Exception {
        // Profile of the water article at the default location.
        JsonNode profile = json(mvc.perform(get(BASE + "/forecast/articles/" + WATER + "/profile")
                        .param("locationId", SHOP.toString()).header("Authorization", admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());

        // The failure message carries the whole basic section, to help diagnose a low daily rate.
        assertTrue(profile.at("/basic/perDay").asDouble() > 5, profile.at("/basic").toString());
        assertTrue(profile.at("/basic/observedDays").asInt() >= 60);
        // One entry for each day of the week.
        assertEquals(7, profile.get("weekdays").size());
        assertFalse(profile.get("ahead").isEmpty(), "the coming holidays");
        // The profile embeds the article's auto-min row.
        assertEquals(WATER.toString(), profile.at("/autoMin/articleId").asText());
    }

    @Test
    void profileOfAnArticleWithoutSalesIsNotFound() throws Exception {
        // A random id has no sales, so the profile answers 404; no locationId is sent.
        mvc.perform(get(BASE + "/forecast/articles/" + UUID.randomUUID() + "/profile").header("Authorization", admin))
                .andExpect(status().isNotFound());
    }

    // ------------------------------------------------------------------ the nightly post-mortem

    @Test
    void nightlyPostMortemClosesTheDayWithItsActualSales() throws Exception {
        // The store's day, not the system clock, is the day the expectation is issued for.
        LocalDate today = STUBS.store().today();
        mvc.perform(post(BASE + "/forecast/auto-min/run").header("Authorization", admin)).andExpect(status().isOk());
        // The first run and this pass issue today's expectation, which has to exist before the
        // spike is sold.
        postMortems.runDue(Duration.ofMinutes(2));
        ForecastIssued expectation = issued.findById(ForecastIssued.idFor(WATER, SHOP, today)).orElseThrow();
        double expected = expectation.getExpected().doubleValue();
        // Large enough to count as a miss even when little is expected: expected 5 gives round(20)
        // = 20, while expected 2 gives max(12, 8) = 12.
        int spike = (int) Math.max(12, Math.round(4 * expected));
        sell(WATER, today, spike);

        // 06:00 on the next day in the Sofia zone, when yesterday is due to be closed.
        Clock tomorrow = Clock.fixed(today.plusDays(1).atTime(6, 0).atZone(SOFIA).toInstant(), SOFIA);
        try {
            // All three services share one clock; otherwise the run and the post-mortem would each
            // work on a different day.
            calculator.setClock(tomorrow);
            autoMin.setClock(tomorrow);
            postMortems.setClock(tomorrow);
            mvc.perform(post(BASE + "/forecast/auto-min/run").header("Authorization", admin))
                    .andExpect(status().isOk());
            // A non-null result shows the due post-mortem pass ran.
            assertNotNull(postMortems.runDue(Duration.ofMinutes(2)));
        } finally {
            // Reset in finally, so a failed assertion cannot leave fixed clocks in shared beans.
            calculator.setClock(Clock.systemDefaultZone());
            autoMin.setClock(Clock.systemDefaultZone());
            postMortems.setClock(Clock.systemDefaultZone());
            autoMin.runNow(); // the cached year fit back to today's
        }

        // The expectation row is reloaded, now closed on today, with its actual and its cause.
        ForecastIssued closed = issued.findById(expectation.getId()).orElseThrow();
        assertEquals(today, closed.getClosedOn());
        assertTrue(closed.isMiss());
        // At least the spike, because any other sales of the day add to it.
        assertTrue(closed.getActual().doubleValue() >= spike);
        JsonNode lines = json(mvc.perform(get(BASE + "/forecast/articles/" + WATER + "/postmortems")
                        .param("days", "3").header("Authorization", admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // The first line is expected to be today's, the newest of the last three days.
        JsonNode line = lines.get(0);
        assertEquals(today.toString(), line.get("day").asText());
        assertEquals(closed.getCause(), line.get("cause").asText());
        // The line text must contain the Bulgarian word that appears in post-mortem texts.
        assertTrue(line.get("text").asText().contains("продадени"), line.get("text").asText());
        // The run at tomorrow's clock also issued tomorrow's expectation.
        assertTrue(issued.findById(ForecastIssued.idFor(WATER, SHOP, today.plusDays(1))).isPresent(),
                "tomorrow's expectation is issued");
        // The accuracy summary reports the night just closed as its last night.
        mvc.perform(get(BASE + "/forecast/accuracy").header("Authorization", admin))
                .andExpect(jsonPath("$.lastNight.day").value(today.toString()));
    }

    // ------------------------------------------------------------------ accuracy

    @Test
    void accuracyRunGradesTheArticlesOverEightWeeks() throws Exception {
        // Runs the backtest before reading the summary it fills.
        mvc.perform(post(BASE + "/forecast/accuracy/run").header("Authorization", admin))
                .andExpect(status().isOk());

        JsonNode summary = json(mvc.perform(get(BASE + "/forecast/accuracy").header("Authorization", admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        JsonNode water = null;
        // Linear scan over all rows; water stays null when it is absent, which the next assertion
        // reports with the full summary.
        for (JsonNode row : summary.get("rows")) {
            if (WATER.toString().equals(row.get("articleId").asText())) {
                water = row;
            }
        }
        assertNotNull(water, summary.toString());
        // One origin for each backtest week; the text check below expects 8 weeks.
        assertEquals(Backtest.WEEKS, water.get("origins").asInt());
        assertTrue(water.get("reliable").asBoolean());
        assertTrue(water.get("wape").asDouble() < 0.3, water.toString());
        // Either of the two competing models may win for this article.
        assertTrue(List.of("OWN_DAYS", "CLASSIC").contains(water.get("winner").asText()));
        assertTrue(water.get("text").asText().startsWith("За 8 седмици"), water.get("text").asText());
    }

    // ------------------------------------------------------------------ the rule-proposal inbox

    @Test
    void acceptedProposalSwitchesItsRuleOn() throws Exception {
        // Seeds a proposal for the 17th with an inactive rule, through the helper below.
        ForecastRuleProposal proposal = proposal(17);

        // fixed=true turns the learned effect into FIXED; the factor 1.6 comes from the seeded
        // 1.600.
        mvc.perform(post(BASE + "/calendar/rules/" + proposal.getRuleId() + "/accept").param("fixed", "true")
                        .header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.active").value(true))
                .andExpect(jsonPath("$.effect").value("FIXED"))
                .andExpect(jsonPath("$.factor").value(1.6));

        assertEquals(RuleProposals.ACCEPTED, proposals.findById(proposal.getId()).orElseThrow().getStatus());
        assertTrue(rules.findById(proposal.getRuleId()).orElseThrow().isActive());
        // A second accept on the same rule is expected to answer 404.
        mvc.perform(post(BASE + "/calendar/rules/" + proposal.getRuleId() + "/accept").header("Authorization", admin))
                .andExpect(status().isNotFound());
    }

    @Test
    void declinedProposalIsRestoredToWait() throws Exception {
        ForecastRuleProposal proposal = proposal(23);

        // Decline answers 204, marks the proposal DECLINED and leaves its rule inactive.
        mvc.perform(post(BASE + "/calendar/rules/" + proposal.getRuleId() + "/decline").header("Authorization", admin))
                .andExpect(status().isNoContent());
        assertEquals(RuleProposals.DECLINED, proposals.findById(proposal.getId()).orElseThrow().getStatus());
        assertFalse(rules.findById(proposal.getRuleId()).orElseThrow().isActive());

        // Restore is addressed by proposal id, not rule id, and clears who decided.
        mvc.perform(post(BASE + "/forecast/proposals/" + proposal.getId() + "/restore").header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value(RuleProposals.PROPOSED))
                .andExpect(jsonPath("$.decidedBy").doesNotExist());
        JsonNode inbox = json(mvc.perform(get(BASE + "/forecast/proposals").header("Authorization", admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // OR-ing over the whole inbox is true if any entry has this id and is still PROPOSED.
        boolean waiting = false;
        for (JsonNode p : inbox) {
            waiting |= proposal.getId().toString().equals(p.get("id").asText())
                    && RuleProposals.PROPOSED.equals(p.get("status").asText());
        }
        assertTrue(waiting, inbox.toString());
    }

    // ------------------------------------------------------------------ the AI second opinion

    @Test
    void missExplainerStoresItsCausesAndProposesTheRepeatedHolidayMiss() throws Exception {
        // Two misses on consecutive holiday days, each for a different random article.
        LocalDate christmas = LocalDate.of(2030, 12, 25);
        // 10 expected and 24 sold, then 8 expected and 20 sold; these sums give the factor checked
        // below.
        ForecastPostMortem first = miss(UUID.randomUUID(), christmas, 10, 24);
        ForecastPostMortem second = miss(UUID.randomUUID(), christmas.plusDays(1), 8, 20);
        // Candidate key the explainer is expected to mine for this repeated yearly miss; the
        // proposal is looked up by the id derived from it.
        String key = "AI|YEARLY|12-25|1|ALL|";
        try {
            // Two days later at 09:00, so both misses are due when the explainer runs.
            missExplainer.setClock(Clock.fixed(christmas.plusDays(2).atTime(9, 0).atZone(SOFIA).toInstant(), SOFIA));
            assertNotNull(missExplainer.runDue());
        } finally {
            missExplainer.setClock(Clock.systemDefaultZone());
        }

        // Each miss row must carry the explainer's time, cause and confidence.
        for (ForecastPostMortem row : List.of(first, second)) {
            ForecastPostMortem asked = postMortemRows.findById(row.getId()).orElseThrow();
            assertNotNull(asked.getAiAt());
            assertTrue(asked.getAiCause().startsWith("Празник (Рождество Христово)"), asked.getAiCause());
            assertEquals("средна", asked.getAiConfidence());
        }
        ForecastRuleProposal proposal = proposals.findById(ForecastRuleProposal.idFor(SHOP, key)).orElseThrow();
        assertEquals(RuleProposals.PROPOSED, proposal.getStatus());
        assertEquals("YEARLY", proposal.getWhenType());
        // The summed actuals over the summed expectations: (24 + 20) / (10 + 8) = 44 / 18 ≈ 2.444.
        assertEquals(44.0 / 18, proposal.getFactor().doubleValue(), 0.001);
        CalendarRule rule = rules.findById(proposal.getRuleId()).orElseThrow();
        // The mined rule stays inactive until someone accepts the proposal; it is yearly on month
        // 12, day 25.
        assertFalse(rule.isActive());
        assertEquals(12, rule.getMonth());
        assertEquals(25, rule.getDayOfMonth());
    }

    // ------------------------------------------------------------------ helpers

    /** A mined proposal waiting in the inbox, with its inactive rule: one article, a day of the month. */
    private ForecastRuleProposal proposal(int dayOfMonth) {
        // A random article gives every call its own key, proposal id and rule id.
        String article = UUID.randomUUID().toString();
        // The key starts with the miner's prefix; the proposal id and the rule id are both derived
        // from it.
        String key = RuleMiner.KEY_PREFIX + "NEW|ARTICLE|" + article + "|MONTH_DAY|" + dayOfMonth + "|0|NONE|0|0|0|0";
        // A NEW proposal in PROPOSED status, whose rule id is derived from the key alone (null
        // second argument).
        ForecastRuleProposal p = ForecastRuleProposal.builder().id(ForecastRuleProposal.idFor(SHOP, key))
                .locationId(SHOP).candidateKey(key).kind(RuleProposals.NEW).status(RuleProposals.PROPOSED)
                .ruleId(RuleProposals.ruleIdFor(key, null)).articleId(UUID.fromString(article))
                .name(dayOfMonth + "-о число").ruleKind(DayRule.OWN).whenType("MONTH_DAY").dayOfMonth(dayOfMonth)
                .shift(DayRule.NONE).scope(DayRule.ARTICLE).scopeKey(article).effect("LEARN")
                .factor(new BigDecimal("1.600")).dates(5).articles(1).years(1).evidenceText("5 дати, ×1,6")
                .firstSeenOn(LocalDate.now()).lastSeenOn(LocalDate.now()).timesSeen(1).build();
        // The proposal and its inactive rule are both saved, because accept and decline address
        // the rule id.
        proposals.save(p);
        rules.save(ruleProposals.inactiveRule(p));
        return p;
    }

    private ForecastPostMortem miss(UUID article, LocalDate day, double expected, double actual) {
        // Saves a miss row keyed by article, location and day, with cause UNKNOWN and no AI fields
        // filled.
        return postMortemRows.save(ForecastPostMortem.builder().id(ForecastPostMortem.idFor(article, SHOP, day))
                .articleId(article).locationId(SHOP).day(day).expected(BigDecimal.valueOf(expected))
                .actual(BigDecimal.valueOf(actual)).dayFlag("NONE").z(new BigDecimal("9.900")).cause("UNKNOWN")
                .text("продадени " + actual + " при очаквани " + expected).exception(false)
                .createdAt(java.time.Instant.now()).build());
    }

    /** Sells {@code quantity} of the article on the day in the stand-in, after a delivery that covers it. */
    private static void sell(UUID article, LocalDate day, int quantity) {
        // A delivery at 07:00 covers the quantity before the 07:50 sale, so the sale has stock
        // behind it.
        Store store = STUBS.store();
        BigDecimal q = BigDecimal.valueOf(quantity);
        store.receive(new Store.DeliveryIn(article, "PM-" + day, null, null, null, null, null, BigDecimal.ONE, q,
                day.atTime(7, 0).atZone(SOFIA).toInstant(), null, SHOP, null, null, null), "Склад");
        // Fixed register id passed with every sale this helper records.
        UUID register = UUID.fromString("20000000-0000-4000-8000-000000000001");
        store.recordSale(UUID.randomUUID(), register, day.atTime(LocalTime.of(7, 50)).atZone(SOFIA).toInstant(),
                "CASH", null, List.of(new Store.LineIn(article, q, null)));
    }

    /**
     * enabled is spliced in raw, so "true" and "false" become JSON booleans, not strings.
     */
    private JsonNode switchArticle(UUID article, String enabled) throws Exception {
        return json(mvc.perform(put(BASE + "/forecast/switches").header("Authorization", admin)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"scope\":\"ARTICLE\",\"key\":\"" + article + "\",\"enabled\":" + enabled + "}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Finds the article's row in the planner's auto-min overview, or fails the test.
     */
    private JsonNode autoMinRow(UUID article) throws Exception {
        JsonNode overview = json(mvc.perform(get(BASE + "/forecast/auto-min").header("Authorization", admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        for (JsonNode row : overview.get("rows")) {
            if (article.toString().equals(row.get("articleId").asText())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + article + " in " + overview);
    }

    /** What the stand-in inventory holds for the article. */
    private static JsonNode inventoryMinimum(UUID article) throws Exception {
        // Plain HttpClient to the STUBS port, since the inventory endpoint lies outside MockMvc.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + STUBS.port() + "/api/inventory/auto-minimums")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The body is a JSON array of rows, one per article.
        for (JsonNode row : JSON.readTree(answer.body())) {
            if (article.toString().equals(row.get("articleId").asText())) {
                return row;
            }
        }
        throw new AssertionError("the inventory holds nothing for " + article);
    }

    private static JsonNode json(String body) throws Exception {
        return JSON.readTree(body);
    }
}
