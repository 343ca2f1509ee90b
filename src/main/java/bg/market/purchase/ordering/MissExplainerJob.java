package bg.market.purchase.ordering;

import bg.market.ai.AiException;
import bg.market.ai.ExplainedMisses;
import bg.market.ai.MissExplainer;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.ForecastDayNote;
import bg.market.purchase.domain.ForecastPostMortem;
import bg.market.purchase.repository.ForecastDayNoteRepository;
import bg.market.purchase.repository.ForecastPostMortemRepository;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * AI pass over remaining puzzling days: asks the model for a second cause with confidence.
 */
@Component
public class MissExplainerJob {
    private static final Logger log = LoggerFactory.getLogger(MissExplainerJob.class);

    /** At most this many AI explanations in one night run. */
    static final int LINES_A_NIGHT = 6;
    /** How far back we look for unexplained rows. */
    static final int LOOK_BACK_DAYS = 3;
    /** Same-day neighbours shown to the model for its peer/substitute check. */
    static final int NEIGHBOURS = 6;

    /** Label for AI opinions, so they can be told apart from our own numbers. */
    public static final String MARK = "\u043f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043d\u0430 AI";

    private final OrderPlanningService planning;
    private final ForecastPostMortemRepository postMortems;
    private final ForecastDayNoteRepository notes;
    private final ProductServiceClient products;
    private final MissExplainer explainer;

    /**
     * Package-private setClock replaces this clock, which drives both the once-a-day check and the
     * aiAt stamp.
     */
    private Clock clock = Clock.systemDefaultZone();
    /**
     * The four collaborators below are optional and stay null when no bean is wired, so every use
     * checks for null first.
     */
    private CalendarService calendar;
    private WeatherService weather;
    private ForecastChangeLog changeLog;
    private AiRuleProposals ruleProposals;

    /** The day already done, so the pass completes at most once a day. */
    private LocalDate doneOn;

    public MissExplainerJob(OrderPlanningService planning, ForecastPostMortemRepository postMortems,
                            ForecastDayNoteRepository notes, ProductServiceClient products,
                            MissExplainer explainer) {
        this.planning = planning;
        this.postMortems = postMortems;
        this.notes = notes;
        this.products = products;
        this.explainer = explainer;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Autowired(required = false)
    public void setCalendar(CalendarService calendar) {
        this.calendar = calendar;
    }

    @Autowired(required = false)
    public void setWeather(WeatherService weather) {
        this.weather = weather;
    }

    @Autowired(required = false)
    public void setChangeLog(ForecastChangeLog changeLog) {
        this.changeLog = changeLog;
    }

    @Autowired(required = false)
    public void setRuleProposals(AiRuleProposals ruleProposals) {
        this.ruleProposals = ruleProposals;
    }

    /**
     * The first run comes 1,200,000 ms (20 min) after start, then 1,800,000 ms (30 min) after each
     * run ends. Once doneOn is today, each later tick returns at once.
     */
    @Scheduled(initialDelayString = "${purchase.ai-misses.initial-delay-ms:1200000}",
            fixedDelayString = "${purchase.ai-misses.interval-ms:1800000}")
    public void scheduled() {
        // A failure is reduced to a warning. If it happens before doneOn is set, the day stays
        // open and the next tick tries again.
        try {
            runDue();
        } catch (RuntimeException e) {
            log.warn("Заявки: предположенията на AI за неясните редове не се взеха ({}).", e.toString());
        }
    }

    /** Runs the AI pass once a day; returns the lesson text, or null when nothing was done. */
    public synchronized String runDue() {
        // When this returns false, doneOn is left untouched and nothing is asked.
        if (!planning.thisTillPlans()) {
            return null;
        }
        LocalDate today = LocalDate.now(clock);
        // doneOn is null before the first completed pass, and equals(null) is false.
        if (today.equals(doneOn)) {
            return null;
        }
        UUID where = OrderPlanningService.DEFAULT_LOCATION;

        // Still unexplained rows not yet asked about, biggest to smallest, a few a night.
        List<ForecastPostMortem> chosen = choose(postMortems.findByLocationIdAndDayBetweenAndAiAtIsNull(
                where, today.minusDays(LOOK_BACK_DAYS), today.minusDays(1)));
        // doneOn stays unset here, so rows that arrive later the same day are still picked up. The
        // query covers today-3 through yesterday, e.g. on the 10th it reads the 7th to the 9th.
        if (chosen.isEmpty()) {
            return null;
        }
        // The day is closed but rows keep a null aiAt, so they are offered again on following days
        // while still inside the look-back window.
        if (!explainer.configured()) {
            doneOn = today;
            return say(chosen.get(0).getDay(), "AI: " + chosen.size()
                    + " неясни реда не са разгледани - няма лиценз за AI.");
        }
        Map<UUID, ProductServiceClient.CatalogView> catalog = catalog();
        MissExplainer.MissContext context = context(where, chosen, catalog);
        MissExplainer.Explanation answer;
        try {
            answer = explainer.explain(context);
        } catch (AiException e) {
            // Same as the unconfigured case: rows stay unstamped and come back on a later day.
            if (e.isTransientFailure()) {
                // Timeout or network blip: leave the rows unstamped and the day open, so a later run retries.
                log.info("Заявки: AI не отговори за неясните редове ({}) - опитва се пак.", e.getMessage());
                return null;
            }
            doneOn = today;
            return say(chosen.get(0).getDay(), "AI: " + chosen.size()
                    + " неясни реда не са разгледани - " + e.getMessage());
        }
        // Set before saving, so a failure in saveAll or in the rule proposals does not ask the
        // model a second time today.
        doneOn = today;
        Instant now = Instant.now(clock);
        // apply stamps aiAt on every chosen row, which removes them from the AiAtIsNull query even
        // when the model said nothing about them.
        int causes = apply(chosen, answer.explained(), now);
        postMortems.saveAll(chosen);
        // Rule patterns found by the model are handed to the rule proposals.
        List<String> patterns = new ArrayList<>();
        if (answer.explained() != null && answer.explained().patterns() != null) {
            for (ExplainedMisses.Pattern pattern : answer.explained().patterns()) {
                // Without rule proposals every pattern is dropped and only the cause count is
                // reported.
                String said = ruleProposals == null ? null
                        : ruleProposals.consider(where, pattern, keyed(chosen), catalog, today);
                if (said != null) {
                    patterns.add(said);
                }
            }
        }
        // The lesson is filed under the first chosen row's day, i.e. the largest |z|, which is not
        // necessarily the latest day.
        return say(chosen.get(0).getDay(), nightText(chosen.size(), causes, patterns));
    }

    // ------------------------------------------------------------------ Choice

    /**
     * Rows with an unknown cause or marked as exception; the bigger |z| first, then the most recent day.
     * Capped at {@link #LINES_A_NIGHT}.
     */
    static List<ForecastPostMortem> choose(List<ForecastPostMortem> notAsked) {
        // Ascending order on -|z| puts the largest miss first. A null z sorts as 0.0, after every
        // non-zero z. Example: z 2.5, -3.1, null gives -3.1, 2.5, null. The article id string is
        // the last tie-break, so the order is fully deterministic.
        return notAsked.stream()
                .filter(row -> "UNKNOWN".equals(row.getCause()) || row.isException())
                .sorted(Comparator
                        .comparing((ForecastPostMortem row) -> row.getZ() == null ? 0.0
                                : -Math.abs(row.getZ().doubleValue()))
                        .thenComparing(ForecastPostMortem::getDay, Comparator.reverseOrder())
                        .thenComparing(row -> row.getArticleId().toString()))
                .limit(LINES_A_NIGHT)
                .toList();
    }

    /** The id the model refers a line with - the post-mortem row's own primary key. */
    static String key(ForecastPostMortem row) {
        // The model's answer refers back to rows only through this string; keyed turns it into the
        // lookup map.
        return row.getId().toString();
    }

    static Map<String, ForecastPostMortem> keyed(List<ForecastPostMortem> rows) {
        // Insertion order follows the input list. A repeated key keeps the later row.
        Map<String, ForecastPostMortem> map = new LinkedHashMap<>();
        for (ForecastPostMortem row : rows) {
            map.put(key(row), row);
        }
        return map;
    }

    // ------------------------------------------------------------------ Apply

    /**
     * Stores the opinion in the AI fields of each row, and stamps every row this pass looked at as asked,
     * whether or not the model had something to say.
     *
     * @return how many rows actually got an opinion
     */
    static int apply(List<ForecastPostMortem> rows, ExplainedMisses explained, Instant now) {
        Map<String, ForecastPostMortem> byKey = keyed(rows);
        int said = 0;
        if (explained != null && explained.causes() != null) {
            for (ExplainedMisses.Cause cause : explained.causes()) {
                // A null entry, or a key that matches none of the rows sent, is ignored.
                ForecastPostMortem row = cause == null ? null : byKey.get(cause.key());
                // A blank cause gives no opinion and is not counted.
                if (row == null || cause.cause() == null || cause.cause().isBlank()) {
                    continue;
                }
                row.setAiCause(ForecastPostMortem.clip(cause.cause().strip()));
                row.setAiConfidence(confidence(cause.confidence()));
                said++;
            }
        }
        // Every row is stamped, answered or not, so no row is asked twice.
        for (ForecastPostMortem row : rows) {
            row.setAiAt(now);
        }
        return said;
    }

    static String confidence(String said) {
        // Lower-casing uses Bulgarian rules, so a capitalised answer still matches. Null, blank or
        // any other word falls back to "ниска".
        String word = said == null ? "" : said.strip().toLowerCase(Locale.forLanguageTag("bg"));
        return word.equals("висока") || word.equals("средна") ? word : "ниска";
    }

    // ------------------------------------------------------------------ Text

    /**
     * The summary sentence of the pass. It says plainly that the opinion is AI's; rule patterns, when the
     * model found any, are appended as further clauses.
     */
    static String nightText(int asked, int causes, List<String> patterns) {
        // Singular form only for exactly 1. nightText(3, 1, ["p"]) gives "AI разгледа 3 неясни
        // реда: 1 с предположение (…); p.", with one final period.
        StringBuilder text = new StringBuilder("AI разгледа ").append(asked)
                .append(asked == 1 ? " неясен ред" : " неясни реда").append(": ")
                .append(causes).append(causes == 1 ? " с предположение" : " с предположения")
                .append(" (виж „Разбор по дни“ - ").append(MARK).append(")");
        for (String pattern : patterns) {
            text.append("; ").append(pattern);
        }
        return text.append('.').toString();
    }

    // ------------------------------------------------------------------ Context

    /** What the model looks at - the rows plus the facts it must not invent. */
    MissExplainer.MissContext context(UUID where, List<ForecastPostMortem> chosen,
                                      Map<UUID, ProductServiceClient.CatalogView> catalog) {
        // chosen is never empty here because runDue returns early on an empty list, so orElseThrow
        // does not fire.
        LocalDate first = chosen.stream().map(ForecastPostMortem::getDay).min(LocalDate::compareTo).orElseThrow();
        LocalDate last = chosen.stream().map(ForecastPostMortem::getDay).max(LocalDate::compareTo).orElseThrow();

        // Peers: everything from the same days, fetched once per day.
        Map<LocalDate, List<ForecastPostMortem>> sameDay = new HashMap<>();
        List<MissExplainer.MissLine> lines = new ArrayList<>();
        for (ForecastPostMortem row : chosen) {
            ProductServiceClient.CatalogView article = catalog.get(row.getArticleId());
            String group = article == null ? null : article.firstGroup();
            // Two chosen rows on the same day share one repository query.
            List<ForecastPostMortem> dayRows = sameDay.computeIfAbsent(row.getDay(),
                    day -> postMortems.findByLocationIdAndDay(where, day));
            lines.add(new MissExplainer.MissLine(key(row),
                    OrderPlanner.dayText(row.getDay()) + "." + row.getDay().getYear(),
                    article == null ? "(артикул)" : article.name(),
                    group, unit(article), number(row.getExpected()), number(row.getActual()),
                    row.getText(), neighbours(row, group, dayRows, catalog)));
        }

        List<MissExplainer.DayNote> dayNotes = new ArrayList<>();
        // The notes window reaches one day past each end, e.g. rows on the 7th and 9th read notes
        // from the 6th to the 10th.
        for (ForecastDayNote note : notes.findByLocationIdAndDayBetweenOrderByDayDesc(
                where, first.minusDays(1), last.plusDays(1))) {
            dayNotes.add(new MissExplainer.DayNote(OrderPlanner.dayText(note.getDay()) + "." + note.getDay().getYear(),
                    note.getText()));
        }

        List<String> days = new ArrayList<>();
        // With no calendar service, or a null calendar, no holidays are sent.
        BulgarianCalendar official = calendar == null ? null : calendar.calendar();
        if (official != null) {
            // Both ends are inclusive, matching the day-note window.
            for (LocalDate d = first.minusDays(1); !d.isAfter(last.plusDays(1)); d = d.plusDays(1)) {
                String holiday = official.holidayName(d);
                if (holiday != null) {
                    days.add(OrderPlanner.dayText(d) + ": " + holiday);
                }
            }
        }
        return new MissExplainer.MissContext(place(), lines, dayNotes, days);
    }

    /** Other lines of the same group, same day, with what they actually did. */
    static String neighbours(ForecastPostMortem row, String group, List<ForecastPostMortem> day,
                             Map<UUID, ProductServiceClient.CatalogView> catalog) {
        // No catalog entry or no group means no peers can be matched.
        if (group == null) {
            return null;
        }
        List<String> said = new ArrayList<>();
        for (ForecastPostMortem other : day) {
            ProductServiceClient.CatalogView article = catalog.get(other.getArticleId());
            // The row's own article is skipped, along with articles missing from the catalog,
            // other groups, and rows without an actual.
            if (other.getArticleId().equals(row.getArticleId()) || article == null
                    || !Objects.equals(group, article.firstGroup()) || other.getActual() == null) {
                continue;
            }
            said.add(article.name() + ": " + OrderPlanner.num(number(other.getActual())) + " при очаквани "
                    + OrderPlanner.num(number(other.getExpected())));
            // Stops at NEIGHBOURS entries, taken in repository order.
            if (said.size() == NEIGHBOURS) {
                break;
            }
        }
        // Null rather than an empty string when no peer qualified.
        return said.isEmpty() ? null : String.join("; ", said);
    }

    private String place() {
        try {
            // Any failure reading the weather settings just leaves the place out; the AI call
            // still goes ahead.
            return weather == null ? null : weather.settings().place();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<UUID, ProductServiceClient.CatalogView> catalog() {
        Map<UUID, ProductServiceClient.CatalogView> map = new HashMap<>();
        // An exception part-way through keeps the entries already read. Missing articles then show
        // as "(артикул)" with no group and no neighbours.
        try {
            for (ProductServiceClient.CatalogView view : products.activeCatalog()) {
                if (view == null || view.id() == null) {
                    continue;
                }
                map.put(view.id(), view);
            }
        } catch (RuntimeException e) {
            log.info("Заявки: имената на артикулите не се прочетоха за AI ({}).", e.getMessage());
        }
        return map;
    }

    private static String unit(ProductServiceClient.CatalogView article) {
        return article != null && article.weighted() ? "кг" : "бр.";
    }

    private static double number(BigDecimal value) {
        // A missing expected or actual is shown to the model as 0.
        return value == null ? 0.0 : value.doubleValue();
    }

    private String say(LocalDate day, String text) {
        // The text is logged and returned even when there is no change log to note it in.
        if (changeLog != null) {
            changeLog.note("LESSON", day.toString(), null, text, "Заявки (автоматично)");
        }
        log.info("Заявки: {}", text);
        return text;
    }
}
