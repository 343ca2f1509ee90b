package bg.market.purchase.ordering;

import bg.market.ai.ExplainedMisses;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.CalendarRule;
import bg.market.purchase.domain.ForecastPostMortem;
import bg.market.purchase.domain.ForecastRuleProposal;
import bg.market.purchase.repository.CalendarRuleRepository;
import bg.market.purchase.repository.ForecastRuleProposalRepository;
import bg.market.replication.ReplicationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Turns a pattern the AI noticed into a rule proposal in the {@link RuleProposalService} queue,
 * where a human accepts or declines it. The AI never decides: once a proposal is accepted or
 * declined, the same idea is not proposed again.
 * <p>
 * The factor is computed here from the real lines in the window (sold / expected, 1.0 when
 * expected is zero), and the scope is ARTICLE, GROUP or ALL depending on what the lines share.
 * </p>
 */
@Component
public class AiRuleProposals {

    /** The candidate-key prefix that marks an AI idea in the shared proposal table. */
    static final String KEY_PREFIX = "AI|";
    /** A window must show at least this many LINES before AI may propose it - one day is noise. */
    static final int MIN_LINES = 2;
    /** AI proposes short windows only: a window spans fewer days than this. */
    static final int MAX_SPAN_DAYS = 14;
    /** The AI factor is clamped to this range. */
    static final double MIN_FACTOR = 0.3;
    /**
     * With MIN_FACTOR this bounds the factor. Sold 9 against 2 expected gives 4.5, stored as 3.0.
     * Sold 2 against 20 gives 0.1, stored as 0.3.
     */
    static final double MAX_FACTOR = 3.0;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");

    private final ForecastRuleProposalRepository proposals;
    private final CalendarRuleRepository rules;
    private final RuleProposalService service;
    private final TransactionTemplate transaction;
    /**
     * Not final so tests can fix the time through setClock. It only stamps computedAt, because
     * "today" comes from the caller.
     */
    private Clock clock = Clock.systemDefaultZone();

    public AiRuleProposals(ForecastRuleProposalRepository proposals, CalendarRuleRepository rules,
                           RuleProposalService service, PlatformTransactionManager transactions) {
        this.proposals = proposals;
        this.rules = rules;
        this.service = service;
        this.transaction = new TransactionTemplate(transactions);
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Proposes one AI idea with real numbers behind it - or returns the reason none is proposed
     * (too few lines, a one-off event already past).
     *
     * @return a human line for the run report (proposed or deferred), or null when there is no idea
     *         or a human already decided on it
     */
    public String consider(UUID where, ExplainedMisses.Pattern pattern, Map<String, ForecastPostMortem> asked,
                            Map<UUID, ProductServiceClient.CatalogView> catalog, LocalDate today) {
        // Null means no name, or a range that is not an ISO date, is reversed or is too long.
        Proposed proposal = proposal(pattern, asked, catalog);
        if (proposal == null) {
            return null;
        }
        // Counted after the window and value filters, so a sketch whose keys match nothing also
        // lands here with 0 lines.
        if (proposal.lines() < MIN_LINES) {
            return "AI вижда възможен модел „" + proposal.name() + "“ (" + proposal.when()
                    + ") - само " + proposal.lines()
                    + " ден в данните, още не е правило";
        }
        // Only a one-off range can be past. A YEARLY window comes back every year, and a range
        // ending today is still proposed.
        if ("DATE_RANGE".equals(proposal.whenType()) && proposal.to().isBefore(today)) {
            return "AI вижда еднократно събитие „" + proposal.name() + "“ (" + proposal.when()
                    + ") - отминало, правило не се предлага";
        }

        // A YEARLY key holds month and day only, so the same window seen in another year maps to
        // the same row.
        String key = proposal.key();
        // The row id follows from location and key, so a rerun finds the same row and refreshes it
        // instead of adding one.
        ForecastRuleProposal row = proposals.findById(ForecastRuleProposal.idFor(where, key)).orElse(null);
        if (row != null && ("ACCEPTED".equals(row.getStatus())
                || "DECLINED".equals(row.getStatus()))) {
            return null; // a human already decided - the idea stays theirs either way
        }
        // firstSeenOn is set only on creation, so it keeps the first day across reruns.
        if (row == null) {
            row = ForecastRuleProposal.builder().id(ForecastRuleProposal.idFor(where, key))
                    .locationId(where).candidateKey(key).firstSeenOn(today).build();
        }

        // Copied into a variable that never changes so the lambda below can capture it; row itself
        // is reassigned above.
        ForecastRuleProposal written = row;
        fill(written, proposal, today);
        // The proposal and its inactive rule commit together or not at all.
        transaction.executeWithoutResult(status -> ReplicationContext.runAsSeed(() -> {
            // The inactive rule is built from the filled row, so fill must run before this.
            proposals.save(written);
            // the inactive rule waits for the human in the calendar
            rules.save(service.inactiveRule(written));
            // Flush while still in this seed scope.
            proposals.flush();
            rules.flush();
        }));
        return "предложено правило „" + proposal.name() + "“ (" + proposal.when()
                + ", ×" + OrderPlanner.num2(proposal.factor())
                + " - чака „Приеми“ в Календар → Правила)";
    }

    /** One concrete AI idea. */
    record Proposed(String name, String whenType, LocalDate from, LocalDate to,
                    String scope, String scopeKey, UUID articleId, double factor,
                    int lines, int articles, String evidence, String when) {

        /** The shared-table key: "AI|<whenType>|<stem>|<span>|<scope>|<scopeKey>". */
        String key() {
            // The span keeps windows that start on the same day but last differently apart.
            return KEY_PREFIX + whenType + "|"
                    + ("YEARLY".equals(whenType) ? from.getMonthValue() + "-" + from.getDayOfMonth()
                        : from.toString())
                    + "|" + ChronoUnit.DAYS.between(from, to) + "|" + scope + "|" + (scopeKey == null ? "" : scopeKey);
        }
    }

    /**
     * Derives a CONCRETE proposal from the asked lines and the model's pattern sketch - or null
     * when the sketch has no name or its range is not usable (not a date, reversed, too long).
     * Pure: no time, no store - exhaustively testable.
     */
    static Proposed proposal(ExplainedMisses.Pattern pattern, Map<String, ForecastPostMortem> asked,
                              Map<UUID, ProductServiceClient.CatalogView> catalog) {
        if (pattern == null || pattern.name() == null || pattern.name().isBlank()) {
            return null;
        }
        LocalDate from;
        LocalDate to;
        try {
            // A missing from throws on strip and is caught below like a bad date. Only ISO
            // yyyy-MM-dd text parses.
            from = LocalDate.parse(pattern.from().strip());
            // A missing or blank end makes a one-day window.
            to = pattern.to() == null || pattern.to().isBlank() ? from : LocalDate.parse(pattern.to().strip());
        } catch (RuntimeException e) {
            return null; // the model's range was not a date - nothing concrete to join
        }
        // Counted as days between, so from plus 13 days (14 calendar days) is the longest window
        // accepted.
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) >= MAX_SPAN_DAYS) {
            return null; // reversed, or longer than the allowed span
        }
        // Only a when-text containing ГОДИНА after Bulgarian upper-casing makes a yearly rule.
        // Null or anything else is a one-off range.
        String whenType = pattern.when() != null
                && pattern.when().toUpperCase(Locale.forLanguageTag("bg")).contains("ГОДИНА")
                ? "YEARLY" : "DATE_RANGE";

        // the asked lines that fall in the window - only real keys join real rows
        List<ForecastPostMortem> lines = new ArrayList<>();
        // Keys are comma-separated and stripped. Null keys give no lines, and unknown keys are
        // skipped.
        for (String key : pattern.keys() == null ? new String[0] : pattern.keys().split(",")) {
            ForecastPostMortem row = asked.get(key.strip());
            // Both window ends count. A line needs an actual and a positive expected, and a key
            // listed twice adds its line once.
            if (row != null && !row.getDay().isBefore(from) && !row.getDay().isAfter(to)
                    && row.getActual() != null && row.getExpected() != null && row.getExpected().signum() > 0
                    && !lines.contains(row)) {
                lines.add(row);
            }
        }
        // the factor: total sold / total expected over the lines, clamped
        double sold = 0;
        double expected = 0;
        Set<UUID> articles = new LinkedHashSet<>();
        Set<String> groups = new LinkedHashSet<>();
        for (ForecastPostMortem row : lines) {
            sold += row.getActual().doubleValue();
            expected += row.getExpected().doubleValue();
            articles.add(row.getArticleId());
            ProductServiceClient.CatalogView article = catalog.get(row.getArticleId());
            // An empty string stands for an article with no catalog entry or no group.
            groups.add(article == null || article.firstGroup() == null ? "" : article.firstGroup());
        }
        // Every kept line has a positive expected, so 1.0 appears only when no line was kept. Sold
        // 30 against 20 expected gives 1.5.
        double factor = expected > 0 ? Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, sold / expected)) : 1.0;

        // one article when the lines are one article and the model asked for it (or its group is
        // unknown); else one group when they share it; else all
        boolean articleWanted = pattern.scope() != null && pattern.scope().strip()
                .toLowerCase(Locale.forLanguageTag("bg")).startsWith("артикул");
        String scope;
        UUID articleId = null;
        String scopeKey = null;
        // One article with a known group that the model did not ask for falls through to GROUP. No
        // lines at all end in ALL.
        if (articles.size() == 1 && (articleWanted || groups.contains(""))) {
            scope = "ARTICLE";
            articleId = articles.iterator().next();
            scopeKey = articleId.toString();
        } else if (groups.size() == 1 && !groups.contains("")) {
            scope = "GROUP";
            scopeKey = groups.iterator().next();
        } else {
            scope = "ALL";
        }

        // Reads as "dd.MM" or "dd.MM-dd.MM", with a yearly prefix for YEARLY windows.
        String when = ("YEARLY".equals(whenType) ? "всяка година " : "")
                + (from.equals(to) ? DAY.format(from) : DAY.format(from) + "-" + DAY.format(to));
        String evidence = (pattern.evidence() == null ? "" : pattern.evidence().strip() + " ")
                + "В тези дни " + lines.size() + (lines.size() == 1 ? " ред" : " реда")
                + " продадоха ×" + OrderPlanner.num2(factor) + " от очакваното.";
        return new Proposed(pattern.name().strip(), whenType, from, to, scope, scopeKey, articleId,
                factor, lines.size(), articles.size(), evidence, when);
    }

    /** Writes the idea into the row as a new OWN rule proposal waiting for a decision. */
    private void fill(ForecastRuleProposal row, Proposed proposed, LocalDate today) {
        row.setKind("NEW");
        // The same candidate key always yields the same rule id, so a re-proposed idea targets the
        // same rule.
        row.setRuleId(CalendarRule.idFor("proposed|" + row.getCandidateKey()));
        row.setArticleId(proposed.articleId());
        row.setName(ForecastRuleProposal.clip(proposed.name() + " (AI)", 120));
        // ALWAYS OWN: the AI proposes a rule of its own
        row.setRuleKind("OWN");
        row.setWhenType(proposed.whenType());
        // A yearly rule keeps month, day and span (in afterDays) and no dates. A range keeps its
        // dates and zeroes the rest.
        if ("YEARLY".equals(proposed.whenType())) {
            row.setMonth(proposed.from().getMonthValue());
            row.setDayOfMonth(proposed.from().getDayOfMonth());
            row.setAfterDays((int) ChronoUnit.DAYS.between(proposed.from(), proposed.to())); // span
            row.setFromDay(null);
            row.setToDay(null);
        } else {
            row.setFromDay(proposed.from());
            row.setToDay(proposed.to());
            row.setMonth(0);
            row.setDayOfMonth(0);
            row.setAfterDays(0);
        }
        row.setShift("NONE");
        row.setScope(proposed.scope());
        row.setScopeKey(proposed.scopeKey());
        row.setEffect("LEARN");
        // the factor rounded to three places
        row.setFactor(BigDecimal.valueOf(proposed.factor()).setScale(3, RoundingMode.HALF_UP));
        // Both ends count: a one-day window gives 1.
        row.setDates((int) ChronoUnit.DAYS.between(proposed.from(), proposed.to()) + 1);
        row.setArticles(proposed.articles());
        row.setYears(1); // AI read one year
        row.setEvidenceText(ForecastRuleProposal.clip("предположение на AI: " + proposed.evidence(), 500));
        row.setStatus("PROPOSED");
        row.setLastSeenOn(today);
        // Counts the runs that saw this idea again while it waited.
        row.setTimesSeen(row.getTimesSeen() + 1);
        // Rows reaching here are never ACCEPTED or DECLINED, so any other status goes back to
        // PROPOSED with no decision.
        row.setDecidedBy(null);
        row.setDecidedAt(null);
        row.setComputedAt(Instant.now(clock));
    }
}
