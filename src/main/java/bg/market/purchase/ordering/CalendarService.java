/*
 * Keeps the forecast's editable calendar inputs: moved days stored one per date and day rules
 * stored as rows. It turns them into a BulgarianCalendar and a sorted list of DayRule objects,
 * each held in volatile fields for up to TTL. Each write validates its input, saves through a
 * repository, drops the affected cache, writes a change-log note and publishes a
 * CalendarChangedEvent, whose after-commit listener clears both caches again. Rule edits also
 * settle open rule proposals: an edit that fulfils a proposal accepts it and asks for an accuracy
 * recheck, and a deletion declines them. Screen views add catalog names, counts of recently
 * matched normal days and open proposal evidence to the stored rows.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.CalendarMovedDay;
import bg.market.purchase.domain.CalendarRule;
import bg.market.purchase.domain.ForecastRuleProposal;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.CalendarMovedDayRepository;
import bg.market.purchase.repository.CalendarRuleRepository;
import bg.market.purchase.repository.ForecastRuleProposalRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * The editable calendar for the forecast: moved days (working weekends and extra
 * rest days) on top of the computed holidays, plus the day rules. Both are cached
 * briefly and evicted on every change.
 */
@Service
public class CalendarService {

    /** How long the calendar and the rules are cached; evicted on every change. */
    static final Duration TTL = Duration.ofMinutes(10);

    /** Day format used in messages and change-log notes. */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Upper bound, inclusive, for a rule's beforeDays and afterDays in saveRule; both accept 0 to
     * 14.
     */
    static final int MAX_WINDOW_DAYS = 14;

    private final CalendarMovedDayRepository repository;
    private final CalendarRuleRepository rules;
    private final ForecastChangeLog changeLog;
    private final ProductServiceClient products;
    private final ApplicationEventPublisher events;
    /**
     * Not final so setClock can swap it; it drives cache ages, "today" in recentDays and proposal
     * decision times.
     */
    private Clock clock = Clock.systemDefaultZone();
    /**
     * Null means rebuild on the next calendar() call; volatile so a calendar built on one thread
     * is seen by readers on others.
     */
    private volatile BulgarianCalendar cached;
    /**
     * Starts at EPOCH so the first age check treats the cache as expired.
     */
    private volatile Instant cachedAt = Instant.EPOCH;
    /**
     * Immutable list built by rules(); null forces a rebuild.
     */
    private volatile List<DayRule> cachedRules;
    private volatile Instant rulesAt = Instant.EPOCH;
    /**
     * Set only through setProposals; stays null when no repository bean exists, and proposal
     * features are then skipped.
     */
    private ForecastRuleProposalRepository proposals;
    private ObjectProvider<AccuracyService> accuracy;

    /**
     * Length of the look-back window in recentDays, counted with today as its last day.
     */
    static final int RECENT_DAYS = 365;

    /** Constructor without rules, change log, catalog or events. */
    public CalendarService(CalendarMovedDayRepository repository) {
        // Every shorter constructor passes null for what it lacks; each feature checks its
        // collaborator for null before use.
        this(repository, null, null, null, null);
    }

    /** Constructor without change log, catalog or events. */
    public CalendarService(CalendarMovedDayRepository repository, CalendarRuleRepository rules) {
        this(repository, rules, null, null, null);
    }

    /** Constructor without events. */
    public CalendarService(CalendarMovedDayRepository repository, CalendarRuleRepository rules,
                           ForecastChangeLog changeLog, ProductServiceClient products) {
        this(repository, rules, changeLog, products, null);
    }

    /**
     * The constructor Spring uses; the others serve setups with fewer collaborators.
     */
    @Autowired
    public CalendarService(CalendarMovedDayRepository repository, CalendarRuleRepository rules,
                           ForecastChangeLog changeLog, ProductServiceClient products,
                           ApplicationEventPublisher events) {
        this.repository = repository;
        this.rules = rules;
        this.changeLog = changeLog;
        this.products = products;
        this.events = events;
    }

    /** Replaces the clock, e.g. with a fixed one. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Optional: open proposals are shown per rule and accepted or declined together with rule edits. */
    @Autowired(required = false)
    public void setProposals(ForecastRuleProposalRepository proposals) {
        this.proposals = proposals;
    }

    /** Optional: accuracy is rechecked after a proposal is accepted. */
    @Autowired(required = false)
    public void setAccuracy(ObjectProvider<AccuracyService> accuracy) {
        this.accuracy = accuracy;
    }

    /** Open proposals by rule id; empty when proposals are not wired or cannot be read. */
    Map<UUID, ForecastRuleProposal> proposedRules() {
        // When several open proposals name the same rule, the one read last replaces the earlier
        // ones in the map.
        Map<UUID, ForecastRuleProposal> byRule = new HashMap<>();
        if (proposals == null) return byRule;
        try {
            // Proposals without a rule id cannot be matched to a row, so they are left out.
            for (ForecastRuleProposal p : proposals.findByStatus("PROPOSED")) {
                if (p.getRuleId() != null) byRule.put(p.getRuleId(), p);
            }
        }
        catch (RuntimeException e) {}
        // A read failure is swallowed above, so the screens still render with no proposals shown.
        return byRule;
    }

    /** The effective calendar; cached for {@link #TTL}. */
    public BulgarianCalendar calendar() {
        // The cache is reused while cachedAt + TTL is still after now: built at 10:00 with a
        // 10-minute TTL, it is served until just before 10:10.
        Instant now = Instant.now(clock);
        BulgarianCalendar shared = cached;
        if (shared != null && cachedAt.plus(TTL).isAfter(now))
            return shared;
        // Rebuilds from every stored row; rows without a day are skipped.
        List<BulgarianCalendar.MovedDay> entries = new ArrayList<>();
        for (CalendarMovedDay row : repository.findAll()) {
            if (row.getDay() == null) continue;
            // Any kind other than exactly "WORK", including null, becomes a rest day.
            entries.add(new BulgarianCalendar.MovedDay(
                    row.getDay(), !"WORK".equals(row.getKind()), row.getNote(), row.getSource()));
        }
        shared = new BulgarianCalendar(entries);
        cached = shared;
        cachedAt = now;
        return shared;
    }

    /** Drops the cached rules. */
    void invalidateRules() {
        // Drops only the rules cache; the calendar cache is left as it is.
        cachedRules = null;
    }

    /** The active rules the forecast reads; empty without a repository. */
    public List<DayRule> rules() {
        // Without a rule repository the forecast runs with no rules at all.
        if (rules == null) return List.of();
        Instant now = Instant.now(clock);
        List<DayRule> shared = cachedRules;
        if (shared != null && rulesAt.plus(TTL).isAfter(now)) return shared;
        // sorted by kind, name and id, so the order is stable
        List<CalendarRule> rows = new ArrayList<>(rules.findAll());
        // Sorting before building keeps the list order stable, which fingerprint() depends on.
        rows.sort(rowOrder());
        List<DayRule> built = new ArrayList<>();
        // Inactive rows and rows with no when-type never reach the forecast.
        for (CalendarRule row : rows)
            if (row.isActive() && row.getWhenType() != null) built.add(row.toRule());
        // List.copyOf gives an unmodifiable list, so callers cannot alter the shared cached value.
        shared = List.copyOf(built);
        cachedRules = shared;
        rulesAt = now;
        return shared;
    }

    /**
     * The forecast's calendar inputs as text: one line per active rule, a separator,
     * then one line per moved day. Changes whenever one of them changes.
     */
    public String fingerprint() {
        // Built from rules() and calendar(), so it can be up to TTL old unless a change has
        // cleared the caches.
        StringBuilder text = new StringBuilder();
        for (DayRule rule : rules()) text.append(rule).append('\n');
        text.append("--\n");
        for (BulgarianCalendar.MovedDay day : calendar().movedDays())
            text.append(day).append('\n');
        return text.toString();
    }

    private static Comparator<CalendarRule> rowOrder() {
        // Null kind, name or id sort as the empty string, ahead of any text; names compare
        // case-insensitively, ids by their string form.
        return Comparator.comparing((CalendarRule r) -> r.getKind() == null ? "" : r.getKind())
                .thenComparing(r -> r.getName() == null ? "" : r.getName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(r -> r.getId() == null ? "" : r.getId().toString());
    }

    /** The year for the calendar screen: special days, moved days, rules and the days each rule covers. */
    public ForecastDtos.CalendarYear year(int year) {
        // Only years 2000 to 2099 are accepted; anything else is an IllegalArgumentException.
        if (year < 2000 || year > 2099)
            throw new IllegalArgumentException("Годината трябва да е между 2000 и 2099.");
        BulgarianCalendar calendar = calendar();
        List<ForecastDtos.CalendarDay> days = new ArrayList<>();
        // A special day with no moved entry shows no moved kind and no source; a moved one shows
        // REST or WORK from its rest flag.
        for (BulgarianCalendar.DayInfo info : calendar.specialDays(year))
            days.add(new ForecastDtos.CalendarDay(
                    info.day(), info.kind().name(), info.holiday(), info.easter(), info.transferFrom(),
                    info.moved() == null ? null : (info.moved().rest() ? "REST" : "WORK"),
                    info.nonWorking(), info.preHoliday(), info.label(),
                    info.moved() == null ? null : info.moved().source()));
        List<ForecastDtos.MovedDay> moved = new ArrayList<>();
        // Read straight from the repository rather than the cache, so the list holds all stored
        // rows of that year, note and author included.
        for (CalendarMovedDay row : repository.findAll()) {
            if (row.getDay() != null && row.getDay().getYear() == year)
                moved.add(view(row));
        }
        moved.sort(Comparator.comparing(ForecastDtos.MovedDay::day));
        List<ForecastDtos.Rule> ruleViews = new ArrayList<>();
        // TreeMap keeps the covered days in date order; each day collects the names of the active
        // rules that cover it, in rule order.
        TreeMap<LocalDate, List<String>> ruleDays = new TreeMap<>();
        if (rules != null) {
            List<CalendarRule> rows = new ArrayList<>(rules.findAll());
            rows.sort(rowOrder());
            List<ProductServiceClient.CatalogView> catalog = catalog();
            // Computed once for all rows, because each count walks a full year of days.
            Map<String, Integer> recent = recentDays(rows);
            Map<UUID, ForecastRuleProposal> proposed = proposedRules();
            LocalDate first = LocalDate.of(year, 1, 1);
            LocalDate last = LocalDate.of(year, 12, 31);
            for (CalendarRule row : rows) {
                // Every row gets a view, active or not; only active rows with a when-type add
                // covered days.
                ruleViews.add(view(row, catalog, recent, proposed));
                if (row.isActive() && row.getWhenType() != null) {
                    DayRule rule = row.toRule();
                    for (LocalDate d : rule.daysBetween(first, last, calendar))
                        ruleDays.computeIfAbsent(d, x -> new ArrayList<>()).add(row.getName());
                }
            }
        }
        List<ForecastDtos.RuleDay> ruleDayViews = new ArrayList<>();
        ruleDays.forEach((d, names) -> ruleDayViews.add(new ForecastDtos.RuleDay(d, names)));
        return new ForecastDtos.CalendarYear(year, OrthodoxEaster.of(year), days, moved, ruleViews, ruleDayViews);
    }

    /** Upserts a moved day; validates the weekday for the declared kind. */
    @Transactional
    public ForecastDtos.MovedDay save(ForecastDtos.MovedDayUpdate update, String by) {
        // Delegates with no set of sent-null fields.
        return save(update, by, null);
    }

    /** The partial-update variant: note and source change only when {@code nulls} says they were sent. */
    @Transactional
    public ForecastDtos.MovedDay save(ForecastDtos.MovedDayUpdate update, String by, Set<String> nulls) {
        if (update == null || update.day() == null)
            throw new IllegalArgumentException("Датата е задължителна.");
        // A missing kind defaults to REST; the value is trimmed and upper-cased, so " work " is
        // read as WORK.
        String kind = update.kind() == null ? "REST" : update.kind().trim().toUpperCase();
        if (!"REST".equals(kind) && !"WORK".equals(kind))
            throw new IllegalArgumentException("Видът е почивен (REST) или работен (WORK) ден.");
        // A working day may only move onto a Saturday or Sunday, and an extra rest day only onto a
        // weekday: a Saturday marked REST or a Wednesday marked WORK is rejected.
        boolean weekend = update.day().getDayOfWeek() == DayOfWeek.SATURDAY
                || update.day().getDayOfWeek() == DayOfWeek.SUNDAY;
        if ("WORK".equals(kind) && !weekend)
            throw new IllegalArgumentException(DAY.format(update.day())
                    + " е делничен ден - отработва се в събота или неделя.");
        if ("REST".equals(kind) && weekend)
            throw new IllegalArgumentException(DAY.format(update.day())
                    + " е събота или неделя - и без това е почивен.");

        // The id is derived from the date, so each date has at most one row and saving the same
        // date again updates it.
        CalendarMovedDay row = repository.findById(CalendarMovedDay.idFor(update.day()))
                .orElseGet(() -> CalendarMovedDay.builder()
                        .id(CalendarMovedDay.idFor(update.day()))
                        .day(update.day())
                        .build());
        row.setKind(kind);
        // note and source are only overwritten when the caller sent them
        if (SentFields.sent(nulls, "note")) row.setNote(trim(update.note(), 200));
        if (SentFields.sent(nulls, "source")) row.setSource(trim(update.source(), 500));
        row.setUpdatedBy(by);

        CalendarMovedDay saved = repository.save(row);
        // Cleared at once so later reads in this same call rebuild; committed() clears it again
        // after the commit.
        cached = null;
        note("MOVED_DAY", update.day().toString(),
                "Решение на МС: " + DAY.format(update.day()) + " е "
                        + ("WORK".equals(kind) ? "работен ден (отработване)" : "почивен ден")
                        + (row.getNote() == null ? "" : " - " + row.getNote()) + ".", by);
        // With a surrounding transaction the listener of this event only runs after the commit.
        changed("MOVED_DAY");
        return view(saved);
    }

    /** Removes a day from the calendar; silently idempotent. */
    @Transactional
    public void delete(LocalDate day) {
        // When no row exists for the date, nothing is noted and no event is published, so repeated
        // deletes are harmless.
        repository.findById(CalendarMovedDay.idFor(day)).ifPresent(row -> {
            repository.delete(row);
            note("MOVED_DAY", day.toString(),
                    "Решение на МС за " + DAY.format(day) + " е изтрито.", null);
            changed("MOVED_DAY");
        });
        // Cleared whether or not a row was found.
        cached = null;
    }

    /** The rules list for the screen, in rule order and with the catalog labels resolved. */
    public List<ForecastDtos.Rule> listRules() {
        if (rules == null) return List.of();
        List<CalendarRule> rows = new ArrayList<>(rules.findAll());
        rows.sort(rowOrder());
        List<ProductServiceClient.CatalogView> catalog = catalog();
        // Each view needs the recent-day counts and open proposals, so both are computed once for
        // the whole list.
        Map<String, Integer> recent = recentDays(rows);
        Map<UUID, ForecastRuleProposal> proposed = proposedRules();
        List<ForecastDtos.Rule> views = new ArrayList<>();
        for (CalendarRule row : rows) views.add(view(row, catalog, recent, proposed));
        return views;
    }

    /**
     * Per rule key, how many NORMAL days of the last 365 days (today included) the
     * active, non-FIXED rules of that key matched.
     */
    Map<String, Integer> recentDays(List<CalendarRule> rows) {
        // LinkedHashMap keeps the keys in row order; rules sharing a key are counted together as
        // one kind of day.
        Map<String, List<DayRule>> byKey = new LinkedHashMap<>();
        for (CalendarRule row : rows)
            if (row.isActive() && row.getWhenType() != null && !"FIXED".equals(row.getEffect())) {
                DayRule rule = row.toRule();
                byKey.computeIfAbsent(rule.key(), k -> new ArrayList<>()).add(rule);
            }
        Map<String, Integer> days = new HashMap<>();
        // Returning early skips building the calendar when no rule needs counting.
        if (byKey.isEmpty()) return days;
        BulgarianCalendar calendar = calendar();
        LocalDate today = LocalDate.now(clock);
        for (var entry : byKey.entrySet()) {
            int count = 0;
            // The loop runs from today minus 364 days up to today, 365 days in all: for 2023-06-30
            // that is 2022-07-01 to 2023-06-30.
            for (LocalDate d = today.minusDays(RECENT_DAYS - 1); !d.isAfter(today); d = d.plusDays(1))
                if (calendar.kind(d) == BulgarianCalendar.Kind.NORMAL)
                    for (DayRule rule : entry.getValue())
                        if (rule.matches(d, calendar)) { count++; break; }
            days.put(entry.getKey(), count);
        }
        return days;
    }

    /** A warning for fewer than 8 matched days - {@code null} otherwise. */
    static String learnNote(int days, String scope) {
        // At or above the threshold the rule has enough days of its own and no warning is shown.
        if (days >= DemandModel.RULE_OWN_DAYS) return null;
        String ops = " Ако знаеш ефекта, задай множител.";
        // The zero-day case gets its own text; the other cases pick singular or plural wording for
        // the count.
        if (days == 0) return "През последните 365 дни няма нито един обикновен ден от този вид - "
                + "няма от какво да се научи и множителят остава ×1, докато не мине такъв ден."
                + ops;
        String head = "Само " + days
                + (days == 1 ? " обикновен ден" : " обикновени дни") + " от този вид през последните 365 дни (по-малко от 8) - "
                + "твърде малко за отделен множител на всеки артикул: ";
        // ARTICLE scope gets a text of its own; GROUP and every other scope share the text below,
        // differing only in the named pool.
        if ("ARTICLE".equals(scope)) return head + "за един артикул това почти нищо не показва и множителят остава близо до ×1." + ops;
        return head + "множителят се научава от "
                + ("GROUP".equals(scope) ? "артикулите на групата заедно" : "всички артикули заедно (по групи и за целия магазин)")
                + ", както при празниците - през първите години малко по-близо до ×1 от истинския ефект." + ops;
    }

    /**
     * Adds a rule or edits one; checks the fields for the declared type, resolves the
     * scope's catalog label, and drops the cached rules.
     */
    @Transactional
    public ForecastDtos.Rule saveRule(ForecastDtos.RuleUpdate update, String by) {
        return saveRule(update, by, null);
    }

    /** The partial-update variant: on an existing row, null fields keep their stored values; {@code nulls} names the date fields sent as null on purpose. */
    @Transactional
    public ForecastDtos.Rule saveRule(ForecastDtos.RuleUpdate update, String by, Set<String> nulls) {
        // Rules cannot be saved without a repository, unlike reads, which fall back to an empty
        // list.
        if (rules == null) throw new IllegalStateException("Правилата не са налични.");
        if (update == null) throw new IllegalArgumentException("Няма какво да се запише.");
        // A missing id means a new row with a random UUID; a given id must already exist, or
        // NoSuchElementException is thrown.
        CalendarRule row = update.id() == null
                ? CalendarRule.builder().id(UUID.randomUUID()).build()
                : rules.findById(update.id()).orElseThrow(
                        () -> new NoSuchElementException("Няма такова правило."));
        boolean fresh = update.id() == null;
        // a stored code this version does not know counts as unchanged when it is sent back as stored
        String kindSent = fresh ? update.kind() : sentCode(update.kind(), row.getKind(), DayRule.KINDS);
        String whenSent = fresh ? update.whenType() : sentCode(update.whenType(), row.getWhenType(), DayRule.WHEN_TYPES);
        String shiftSent = fresh ? update.shift() : sentCode(update.shift(), row.getShift(), DayRule.SHIFTS);
        String scopeSent = fresh ? update.scope() : sentCode(update.scope(), row.getScope(), SCOPES);
        String effectSent = fresh ? update.effect() : sentCode(update.effect(), row.getEffect(), EFFECTS);
        // an unknown stored when-type keeps its date fields untouched
        boolean newerWhen = !fresh && whenSent == null && newer(row.getWhenType(), DayRule.WHEN_TYPES);
        // A new rule must have a name; an edit changes it only when sent; names are trimmed and
        // capped at 120 characters.
        if (update.name() != null || fresh) {
            String name = trim(update.name(), 120);
            if (name == null) throw new IllegalArgumentException("Името на правилото е задължително.");
            row.setName(name);
        }
        if (kindSent != null || fresh) {
            // A new rule without a kind becomes OWN.
            String kind = kindSent == null ? "OWN" : kindSent.trim().toUpperCase();
            if (!DayRule.KINDS.contains(kind))
                throw new IllegalArgumentException("Видът е заплата (PAYDAY), пенсии (PENSION), ваканция (SCHOOL) или собствено (OWN).");
            row.setKind(kind);
        }
        if (whenSent != null || fresh) {
            // A new rule without a when-type is checked as the empty string against
            // DayRule.WHEN_TYPES.
            String when = whenSent == null ? "" : whenSent.trim().toUpperCase();
            if (!DayRule.WHEN_TYPES.contains(when))
                throw new IllegalArgumentException(
                        "Посочи кога важи правилото (число от месеца, всяка година, период, дни от седмицата, "
                                + "спрямо Великден, пенсии по банка / по пощата).");
            row.setWhenType(when);
        }
        if (!newerWhen)
            when(row, update, fresh || whenSent != null, nulls);
        // Shift is applied only when sent; a new rule without it keeps the builder's value.
        if (shiftSent != null) {
            String shift = shiftSent.trim().toUpperCase();
            if (!DayRule.SHIFTS.contains(shift))
                throw new IllegalArgumentException(
                        "При почивен ден: остава (NONE), предния работен (PREVIOUS_WORKING) или следващия (NEXT_WORKING).");
            row.setShift(shift);
        }
        if (update.beforeDays() != null)
            row.setBeforeDays(range(update.beforeDays(), 0, MAX_WINDOW_DAYS, "Дните преди са между 0 и 14."));
        if (update.afterDays() != null)
            row.setAfterDays(range(update.afterDays(), 0, MAX_WINDOW_DAYS, "Дните след са между 0 и 14."));
        if (scopeSent != null || fresh) {
            // A new rule without a scope applies to all articles.
            String scope = scopeSent == null ? "ALL" : scopeSent.trim().toUpperCase();
            if (!"ALL".equals(scope) && !"GROUP".equals(scope) && !"ARTICLE".equals(scope))
                throw new IllegalArgumentException("За какво: всички (ALL), група (GROUP) или артикул (ARTICLE).");
            row.setScope(scope);
        }
        // A new rule always takes the sent key, even null; an edit changes the key only when one
        // was sent.
        if (update.scopeKey() != null || fresh) row.setScopeKey(trim(update.scopeKey(), 255));
        // Checked after both scope and key are settled, so a scope change without a key still
        // fails on the stored key.
        if (!"ALL".equals(row.getScope()) && row.getScopeKey() == null)
            throw new IllegalArgumentException(
                    "GROUP".equals(row.getScope()) ? "Посочи групата." : "Посочи артикула.");
        // an article key must be a UUID; stored in its canonical form
        if ("ARTICLE".equals(row.getScope())) {
            try {
                // UUID.fromString followed by toString stores the lower-case canonical text, so an
                // upper-case id is saved in lower case.
                row.setScopeKey(UUID.fromString(row.getScopeKey()).toString());
            }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Посочи артикула.");
            }
        }
        if (effectSent != null || fresh) {
            // A new rule without an effect is learned.
            String effect = effectSent == null ? "LEARN" : effectSent.trim().toUpperCase();
            if (!"LEARN".equals(effect) && !"FIXED".equals(effect))
                throw new IllegalArgumentException("Ефектът е „научава се“ (LEARN) или множител (FIXED).");
            row.setEffect(effect);
        }
        if (update.factor() != null) {
            if (update.factor().signum() < 0 || update.factor().compareTo(BigDecimal.TEN) > 0)
                throw new IllegalArgumentException("Множителят е между 0 и 10.");
            // Accepted range is 0 to 10 inclusive; the value is rounded to three places half-up,
            // so 1.23456 is stored as 1.235.
            row.setFactor(update.factor().setScale(3, RoundingMode.HALF_UP));
        }
        // Checked against the row, so an edit of a FIXED rule may keep its stored factor without
        // sending it.
        if ("FIXED".equals(row.getEffect()) && row.getFactor() == null)
            throw new IllegalArgumentException("Посочи множителя.");
        if (update.learnKey() != null || fresh)
            row.setLearnKey(trim(update.learnKey(), 60));
        // Only LEARN rules with no key of their own get a default, which may still be null for
        // other kinds.
        if (row.getLearnKey() == null && "LEARN".equals(row.getEffect()))
            row.setLearnKey(defaultLearnKey(row.getKind(), row.getWhenType(),
                    row.getFromDay(), row.getToDay()));

        if (update.active() != null) row.setActive(update.active());
        if (update.source() != null || fresh) row.setSource(trim(update.source(), 500));
        // Runs after every field is applied, so the cross-field checks see the final state of the
        // row.
        checkWhen(row);
        row.setUpdatedBy(by);

        CalendarRule saved = rules.save(row);
        // Cleared at once for reads in this call; committed() clears it again after the commit.
        cachedRules = null;
        DayRule rule = saved.toRule();
        note("RULE", saved.getId().toString(),
                "Правило „" + saved.getName() + "“ " + (fresh ? "добавено" : "променено")
                        + ": " + rule.whenText() + ", " + rule.effectText()
                        + (saved.isActive() ? "" : " (изключено)") + ".", by);
        changed("RULE");
        // Only edits can fulfil proposals, since a new rule has no proposals yet.
        if (!fresh) acceptProposalsOf(saved, by);
        // Counts come from all stored rows, and the three-argument view shows no proposal
        // evidence.
        return view(saved, catalog(), recentDays(rules.findAll()));
    }

    /** The scopes this version knows. */
    static final Set<String> SCOPES = Set.of("ALL", "GROUP", "ARTICLE");

    /** The effects this version knows. */
    static final Set<String> EFFECTS = Set.of("LEARN", "FIXED");

    /**
     * Length in days from which a school range counts as the summer holiday in defaultLearnKey.
     */
    static final int SUMMER_HOLIDAY_DAYS = 30;

    /**
     * The code to apply from an update: when the stored code is unknown to this version
     * and the sent one equals it, {@code null} (no change); otherwise the sent code.
     */
    static String sentCode(String sent, String stored, Collection<String> known) {
        // Only a stored code unknown to this version is compared; a known stored code passes the
        // sent value through, null included.
        if (sent != null && newer(stored, known))
            return sent.trim().equalsIgnoreCase(stored.trim()) ? null : sent;
        return sent;
    }

    /** Whether a non-blank code is missing from the known ones. */
    static boolean newer(String code, Collection<String> known) {
        // Null or blank codes are never counted as unknown; the code is trimmed and upper-cased
        // before the lookup.
        return code != null && !code.isBlank() && !known.contains(code.trim().toUpperCase());
    }

    /**
     * Applies the when-type fields of an update. fromDay and toDay may be cleared with a
     * sent null, but only when the whole when-type was sent.
     */
    private static void when(CalendarRule row, ForecastDtos.RuleUpdate update, boolean wholeWhen, Set<String> nulls) {
        // Each field is applied only when sent; day of month and end day accept 0 to 31, month 0
        // to 12, bank days 0 to 14.
        if (update.dayOfMonth() != null)
            row.setDayOfMonth(range(update.dayOfMonth(), 0, 31,
                    "Числото от месеца е между 1 и 31 (0 - последният ден)."));
        if (update.month() != null)
            row.setMonth(range(update.month(), 0, 12, "Месецът е между 1 и 12."));
        if (update.endDay() != null)
            row.setEndDay(range(update.endDay(), 0, 31,
                    "Краят е число от месеца между 1 и 31."));
        if (update.bankDays() != null)
            row.setBankDays(range(update.bankDays(), 0, 14,
                    "Дните по банка са между 1 и 14."));
        // && binds before ||: a non-null date is always applied, while a null one is applied only
        // when wholeWhen holds and nulls marks the field as sent.
        if (update.fromDay() != null || wholeWhen && SentFields.sent(nulls, "fromDay"))
            row.setFromDay(update.fromDay());
        if (update.toDay() != null || wholeWhen && SentFields.sent(nulls, "toDay"))
            row.setToDay(update.toDay());
        // The weekdays value is passed through Weekdays.clean before it is stored.
        if (update.weekdays() != null) row.setWeekdays(Weekdays.clean(update.weekdays()));
        // Both Easter offsets accept -100 to 100; their order is checked later in checkWhen.
        if (update.easterFrom() != null)
            row.setEasterFrom(range(update.easterFrom(), -100, 100, "Дните спрямо Великден са между -100 и 100."));
        if (update.easterTo() != null)
            row.setEasterTo(range(update.easterTo(), -100, 100, "Дните спрямо Великден са между -100 и 100."));
    }

    /** Accepts the open proposals an edit of the rule fulfils and notes it in the change log; failures are ignored. */
    private void acceptProposalsOf(CalendarRule saved, String by) {
        if (proposals == null) return;
        try {
            List<ForecastRuleProposal> mine = new ArrayList<>();
            Instant now = Instant.now(clock);
            boolean off = false;
            // Only proposals still in PROPOSED state are decided; already decided ones are left
            // alone.
            for (ForecastRuleProposal p : proposals.findByRuleId(saved.getId())) {
                // an OFF proposal is fulfilled by an inactive rule, any other by an active one
                boolean offKind = "OFF".equals(p.getKind());
                // offKind != isActive pairs OFF with a switched-off rule and every other kind with
                // an active rule; e.g. switching a rule off accepts its OFF proposals only.
                if ("PROPOSED".equals(p.getStatus()) && offKind != saved.isActive()) {
                    p.setStatus("ACCEPTED");
                    p.setDecidedBy(by);
                    p.setDecidedAt(now);
                    mine.add(p);
                    // off is set once any accepted proposal was OFF, which selects the
                    // switched-off text for the note.
                    off |= offKind;
                }
            }
            if (mine.isEmpty()) return;
            proposals.saveAll(mine);
            note("PROPOSAL", saved.getId().toString(),
                    off ? RuleProposals.switchedOffText(saved.getName(), by)
                            : RuleProposals.acceptedText(saved.getName(), by, "FIXED".equals(saved.getEffect()),
                                    saved.getFactor() == null ? 1.0 : saved.getFactor().doubleValue())
                                    + " (включено в Календар)",
                    by);
            // The accuracy service is fetched lazily through ObjectProvider and skipped when no
            // bean is available.
            AccuracyService check = accuracy == null ? null : accuracy.getIfAvailable();
            if (check != null) check.recheck();
        }
        catch (RuntimeException e) {}
    }

    /** The default learn key for school holidays and pensions; {@code null} for anything else. */
    static String defaultLearnKey(String kind, String whenType, LocalDate from, LocalDate to) {
        if ("SCHOOL".equals(kind) && "DATE_RANGE".equals(whenType) && from != null && to != null) {
            // Both ends count: 2024-07-01 to 2024-08-31 is 62 days, so SCHOOL_SUMMER; 2024-02-05
            // to 2024-02-09 is 5 days starting in February, so SCHOOL.
            long days = ChronoUnit.DAYS.between(from, to) + 1;
            // A range starting in June or July counts as summer whatever its length.
            boolean summer = days >= SUMMER_HOLIDAY_DAYS || from.getMonthValue() == 6 || from.getMonthValue() == 7;
            return summer ? "SCHOOL_SUMMER" : "SCHOOL";
        }
        // Pension rules use their own when-type as the learn key, so bank and post pensions are
        // learned apart.
        if ("PENSION".equals(kind) && ("PENSION_BANK".equals(whenType) || "PENSION_POST".equals(whenType)))
            return whenType;
        return null;
    }

    /** Checks that the row's fields fit its when-type. */
    static void checkWhen(CalendarRule row) {
        // Callers reach this with a non-null when-type: it is validated above, or it is an unknown
        // stored one that newer() found non-blank.
        switch (row.getWhenType()) {
            case "YEARLY":
                if (row.getMonth() < 1 || row.getMonth() > 12)
                    throw new IllegalArgumentException("Посочи месеца.");
                break;
            case "DATE_RANGE":
                if (row.getFromDay() == null || row.getToDay() == null)
                    throw new IllegalArgumentException("Посочи от коя до коя дата.");
                if (row.getToDay().isBefore(row.getFromDay()))
                    throw new IllegalArgumentException("Краят на периода е преди началото му.");
                break;
            case "WEEKDAYS":
                // A WEEKDAYS rule needs at least one day chosen.
                if (Weekdays.count(row.getWeekdays()) == 0)
                    throw new IllegalArgumentException("Посочи поне един ден от седмицата.");
                // a learned rule needs other days to compare with
                if (Weekdays.count(row.getWeekdays()) == 7 && !"FIXED".equals(row.getEffect()))
                    throw new IllegalArgumentException("Правило за всички дни от седмицата няма с какво да се сравни, за да се научи - избери дните, в които се продава различно, или задай множител.");
                break;
            case "EASTER":
                // Both offsets count; from -2 to 0 covers three days, while to below from is
                // rejected.
                if (row.getEasterTo() < row.getEasterFrom())
                    throw new IllegalArgumentException("Последният ден спрямо Великден е преди първия.");
                break;
            // Other when-types only need their optional date range, when both ends are set, to run
            // forwards.
            default:
                if (row.getFromDay() != null && row.getToDay() != null && row.getToDay().isBefore(row.getFromDay()))
                    throw new IllegalArgumentException("Краят на периода е преди началото му.");
                break;
        }
    }

    /** Removes a rule; silently idempotent. */
    @Transactional
    public void deleteRule(UUID id) {
        // Without a repository there is nothing to delete.
        if (rules == null) return;
        rules.findById(id).ifPresent(row -> {
            rules.delete(row);
            note("RULE", id.toString(),
                    "Правило „" + row.getName() + "“ е изтрито.", null);
            changed("RULE");
            // open proposals for a deleted rule are declined
            declineProposalsOf(id, row.getName());
        });
        // Cleared whether or not a row was found.
        cachedRules = null;
    }

    /**
     * Declines open proposals of a deleted rule and notes it once; any failure is swallowed so the
     * deletion still completes.
     */
    private void declineProposalsOf(UUID ruleId, String ruleName) {
        if (proposals == null) return;
        try {
            List<ForecastRuleProposal> mine = new ArrayList<>();
            for (ForecastRuleProposal p : proposals.findByRuleId(ruleId)) {
                if ("PROPOSED".equals(p.getStatus())) {
                    p.setStatus("DECLINED");
                    // Declined proposals get a time but no decidedBy, since delete takes no
                    // author.
                    p.setDecidedAt(Instant.now(clock));
                    mine.add(p);
                }
            }
            if (mine.isEmpty()) return;
            proposals.saveAll(mine);
            // a mined proposal gets no end date, any other one 90 days from today
            LocalDate until = RuleProposalService.mined(mine.get(0))
                    ? null : LocalDate.now(clock).plusDays(RuleProposals.REPROPOSE_DAYS);
            note("PROPOSAL", ruleId.toString(),
                    RuleProposals.declinedText(ruleName, null, until)
                            + " (правилото е изтрито)", null);
        }
        catch (RuntimeException e) {}
    }

    private void changed(String area) {
        // Without a publisher no event is sent, so the caches are cleared only by the writes
        // themselves.
        if (events != null) events.publishEvent(new CalendarChangedEvent(area));
    }

    /** Drops both caches once a change is committed, or right away when there is no transaction. */
    @Order(Integer.MIN_VALUE)
    @TransactionalEventListener(
            phase = TransactionPhase.AFTER_COMMIT,
            fallbackExecution = true)
    public void committed(CalendarChangedEvent changed) {
        cached = null;
        cachedRules = null;
    }

    private void note(String kind, String subject, String text, String by) {
        // The third argument is passed as null for every note made here.
        if (changeLog != null) changeLog.note(kind, subject, null, text, by);
    }

    /** No product client, a null or a failed call give an empty catalog: scopes stay raw and nothing breaks. */
    private List<ProductServiceClient.CatalogView> catalog() {
        if (products == null) return List.of();
        try {
            List<ProductServiceClient.CatalogView> catalog = products.activeCatalog();
            // A null result is treated like a failure and replaced by an empty list.
            return catalog == null ? List.of() : catalog;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * Without the proposals map no rule is marked as having an open proposal.
     */
    static ForecastDtos.Rule view(CalendarRule row, List<ProductServiceClient.CatalogView> catalog, Map<String, Integer> recent) {
        return view(row, catalog, recent, null);
    }

    /** Open proposal evidence is shown only for inactive rules. */
    static ForecastDtos.Rule view(CalendarRule row, List<ProductServiceClient.CatalogView> catalog,
                                  Map<String, Integer> recent, Map<UUID, ForecastRuleProposal> proposed) {
        DayRule rule = row.toRule();
        // FIXED and inactive rules get no day count and no note
        Integer recentDays = null;
        String learnNote = null;
        // A null counts map, e.g. from a caller that skipped counting, leaves count and note empty
        // for every rule.
        if (recent != null && row.isActive() && row.getWhenType() != null && !"FIXED".equals(row.getEffect())) {
            // A key with no entry counts as 0 days, which gives the strongest warning.
            recentDays = recent.getOrDefault(rule.key(), 0);
            learnNote = learnNote(recentDays, row.getScope());
        }
        // The proposal is looked up by the row's id.
        ForecastRuleProposal proposal = proposed == null || row.isActive() ? null : proposed.get(row.getId());
        return new ForecastDtos.Rule(
                row.getId(), row.getKind(), row.getName(),
                row.getWhenType(), row.getDayOfMonth(),
                row.getMonth(), row.getEndDay(), row.getBankDays(),
                row.getFromDay(), row.getToDay(), row.getWeekdays(), row.getEasterFrom(), row.getEasterTo(),
                row.getShift(), row.getBeforeDays(), row.getAfterDays(),
                row.getScope(), row.getScopeKey(), scopeLabel(row, catalog),
                row.getEffect(), row.getFactor(), row.getLearnKey(),
                row.isActive(), row.getSource(), row.isSeeded(),
                rule.whenText(), rule.effectText(), row.getUpdatedBy(), row.getUpdatedAt(),
                recentDays, learnNote, proposal != null,
                proposal == null ? null : proposal.getEvidenceText());
    }

    static String scopeLabel(CalendarRule row, List<ProductServiceClient.CatalogView> catalog) {
        // A null scope is labelled like ALL.
        if (row.getScope() == null || "ALL".equals(row.getScope())) return "всички артикули";
        if ("GROUP".equals(row.getScope())) return "група „" + row.getScopeKey() + "“";
        // The article key is matched case-insensitively against the catalog ids; an empty catalog
        // falls through to the raw key.
        for (ProductServiceClient.CatalogView article : catalog)
            if (article != null && article.id() != null && article.id().toString().equalsIgnoreCase(row.getScopeKey()))
                return article.fullName();
        return "артикул " + row.getScopeKey();
    }

    /** Returns the value when it lies within [lo, hi]; otherwise throws with the message. */
    private static int range(int value, int lo, int hi, String message) {
        if (value < lo || value > hi) throw new IllegalArgumentException(message);
        return value;
    }

    /**
     * Maps a stored moved day to its screen view, field for field.
     */
    private static ForecastDtos.MovedDay view(CalendarMovedDay row) {
        return new ForecastDtos.MovedDay(row.getId(), row.getDay(), row.getKind(),
                row.getNote(), row.getSource(), row.getUpdatedBy(), row.getUpdatedAt());
    }

    private static String trim(String value, int max) {
        // Blank text becomes null, so a sent blank value clears the field.
        if (value == null || value.isBlank()) return null;
        value = value.trim();
        // Longer text is cut to the limit: a 250-character note keeps its first 200 characters.
        return value.length() > max ? value.substring(0, max) : value;
    }

}
