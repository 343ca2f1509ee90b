package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Weekly mining of day-rule candidates from the forecast residuals, with no I/O and no state.
 *
 * <p>Every shape of {@link RuleCatalogue} (month days, Easter offsets, and yearly dates seeded
 * from the strongest days of the history) is laid over the residuals of all articles, of each
 * group and of each article. A shape whose days sell persistently above or below the forecast
 * becomes a NEW finding; an inactive rule whose days do the same becomes ON; an active rule
 * whose days of the last 16 weeks sell like ordinary days becomes OFF. A single strong day of
 * the shop with no repeat yet is only noticed.</p>
 *
 * <p>Only ordinary days ({@link BulgarianCalendar.Kind#NORMAL}) count: holidays have effects of
 * their own. A shape's days are compared with the scope's other days: the effect is sold over
 * expected against the same on the other days, its significance the variance-stabilised
 * difference {@code 2(√sold − √expected)} against a bar that rises with the number of shapes and
 * scopes tried. The gates are those of {@link RuleProposals}: at least
 * {@link RuleProposals#PROPOSE_MIN_DAYS} dates (or two years for a yearly or Easter shape), most of
 * them leaning the same way, and an effect of at least {@link RuleProposals#PROPOSE_MIN_EFFECT}.</p>
 */
public final class RuleMiner {

    /** The candidate-key prefix of the mined proposals. */
    static final String KEY_PREFIX = "MINED|";

    /** "Recent" for the withdrawal of a proposal: the last 8 weeks. */
    static final int RECENT_DAYS = 56;
    /** A rule is judged for switching off on its days of the last 16 weeks. */
    static final int OFF_DAYS = 112;

    /** Units added to both sides of a day's ratio, so empty days stay finite. */
    static final double SMOOTH = 1.0;
    /** How many standard errors a shape's mean must at least lie from the ordinary days. */
    static final double MIN_Z = 4.5;
    /** The chance of a finding in pure noise that the bar for the catalogue shapes allows. */
    static final double FALSE_ALARMS = 0.001;
    /** Share of a shape's dates that must lean the same way as its mean. */
    static final double AGREE_SHARE = 0.75;
    /** A date leans the way of the mean when it moves at least this part of it. */
    static final double AGREE_PART = 0.5;
    /** A yearly or Easter shape needs its days in this many different years. */
    static final int MIN_YEARS = 2;
    /** Ordinary days a scope needs before anything is compared with them. */
    static final int MIN_BASE_DAYS = 28;
    /** A single day this many standard deviations off is noticed, or seeds yearly shapes. */
    static final double NOTICE_Z = 3.5;
    /** At most this many strong days seed the yearly shapes. */
    static final int MAX_SEEDS = 40;
    /** Two shapes that share this share of the smaller one's days are the same finding. */
    static final double OVERLAP = 0.5;
    /** The least standard deviation of a day's difference. */
    static final double MIN_SD = 0.01;

    private RuleMiner() {
    }

    /**
     * What one mining run sees.
     *
     * @param from          the first day of the residuals
     * @param days          the number of days the residuals cover
     * @param rules         the active rules (already in the forecast)
     * @param inactiveRules the inactive rules a human may switch on
     * @param ownDays       the last days that come from the shop's own records (the ones before
     *                      are an imported history)
     * @param noticeFrom    the last check day: only later days are noticed; null = the last week
     * @param minedStatuses the status of each mined proposal, by candidate key
     */
    public record Input(LocalDate from, int days, BulgarianCalendar calendar, List<Article> articles,
                        List<DayRule> rules, List<DayRule> inactiveRules, int ownDays, LocalDate noticeFrom,
                        Map<String, String> minedStatuses) {
    }

    /**
     * One article's residuals.
     *
     * @param residuals   two rows of {@link Input#days()} values laid end to end: first what the
     *                    day sold minus what the forecast expected, then what it expected; NaN
     *                    where the day says nothing (closed, out of stock, before the article).
     *                    The expectation is without the rule factors: the miner puts them on
     *                    from {@code ruleFactors}
     * @param ruleFactors the factor of each active rule in force for the article, by rule key
     */
    public record Article(UUID articleId, String group, boolean weighted, double[] residuals,
                          Map<String, Double> ruleFactors) {

        /** Sold minus expected on day {@code i}; NaN when the day says nothing. */
        double lift(int i, int days) {
            return residuals == null || residuals.length < 2 * days ? Double.NaN : residuals[i];
        }

        /** Expected on day {@code i}; NaN when the day says nothing. */
        double expected(int i, int days) {
            return residuals == null || residuals.length < 2 * days ? Double.NaN : residuals[days + i];
        }
    }

    /**
     * What the days of a shape show.
     *
     * @param logRatio       the mean log ratio of the dates against the ordinary days
     * @param meanLift       the mean units a day and article above (below) the forecast, in
     *                       pieces or kilograms, whichever most of the article-days count in
     * @param factor         the multiplier the days sell at
     * @param ruleLogFactor  the log factor the rule already applies (OFF), else 0
     * @param recentLogRatio the mean log ratio of the dates in the last 8 weeks; NaN for none
     */
    public record Evidence(LocalDate firstDate, LocalDate lastDate, int dates, int agreeDates, int years,
                           int articles, double logRatio, double meanLift, boolean pieces, double factor,
                           double ruleLogFactor, double recentLogRatio) {
    }

    /**
     * A candidate that passed the gates.
     *
     * @param key  the candidate key of the proposal
     * @param kind {@link RuleProposals#NEW}, {@link RuleProposals#ON} or {@link RuleProposals#OFF}
     * @param rule the proposed rule (NEW) or the existing one (ON, OFF)
     */
    public record Finding(String key, String kind, DayRule rule, String scope, String scopeKey,
                          Evidence evidence) {
    }

    /** A day of the shop that sold far off its forecast, with no repeat yet. */
    public record Notice(LocalDate day, Integer easterOffset, double factor, int articles) {
    }

    /** The findings (switch-ons, new rules strongest first, switch-offs) and the noticed days. */
    public record Result(List<Finding> found, List<Notice> noticed) {
    }

    // --------------------------------------------------------------
    // Keys
    // --------------------------------------------------------------

    /** The key of a new rule of the given shape and scope. */
    static String newKey(RuleCatalogue.Candidate shape, String scope, String scopeKey) {
        return KEY_PREFIX + RuleProposals.NEW + "|" + scope + "|" + (scopeKey == null ? "" : scopeKey)
                + "|" + shape.key();
    }

    /** The key of switching an existing rule on or off. */
    static String ruleKey(String kind, UUID ruleId) {
        return KEY_PREFIX + kind + "|" + ruleId;
    }

    /** The shape of a NEW key; null for any other key. */
    static RuleCatalogue.Candidate shapeOf(String key) {
        String[] p = key == null ? new String[0] : key.split("\\|", 5);
        if (p.length < 5 || !(KEY_PREFIX + RuleProposals.NEW + "|").equals(p[0] + "|" + p[1] + "|")) {
            return null;
        }
        return RuleCatalogue.Candidate.parse(p[4]);
    }

    // --------------------------------------------------------------
    // Mining
    // --------------------------------------------------------------

    /** Mines the input for findings and noticed days. */
    public static Result mine(Input input) {
        Days days = new Days(input);
        Map<UUID, String> groups = new LinkedHashMap<>();
        for (Article a : days.articles) {
            groups.put(a.articleId(), a.group());
        }
        List<Taken> taken = new ArrayList<>();
        List<Finding> found = new ArrayList<>();

        // the active rules are in the forecast already: no new rule on their days
        for (Map.Entry<DayRule, boolean[]> rule : days.ruleDays.entrySet()) {
            taken.add(new Taken(rule.getKey().scope(), rule.getKey().scopeKey(), rule.getValue(), false));
        }

        // an inactive rule whose days sell differently: switch it on
        List<Scored> on = new ArrayList<>();
        for (DayRule rule : input.inactiveRules() == null ? List.<DayRule>of() : input.inactiveRules()) {
            if (rule.id() == null) {
                continue;
            }
            Pool pool = days.pool(members(days.articles, rule), null);
            boolean[] mask = days.mask(rule);
            Stats stats = pool.stats(days.indices(mask, 0));
            if (passes(stats, rule.whenType(), days, MIN_Z)) {
                on.add(new Scored(ruleKey(RuleProposals.ON, rule.id()), RuleProposals.ON, rule,
                        rule.scope(), rule.scopeKey(), pool, mask, stats));
            }
        }
        select(input, days, on, taken, groups, found);

        // new rules from the catalogue; an article's pool lives only while it is tried
        List<Pool> pools = new ArrayList<>();
        pools.add(days.pool(days.articles, null).scoped(DayRule.ALL, null));
        Map<String, List<Article>> byGroup = new LinkedHashMap<>();
        for (Article a : days.articles) {
            if (a.group() != null && !a.group().isBlank()) {
                byGroup.computeIfAbsent(a.group().trim(), g -> new ArrayList<>()).add(a);
            }
        }
        for (Map.Entry<String, List<Article>> group : byGroup.entrySet()) {
            if (group.getValue().size() >= 2) {
                pools.add(days.pool(group.getValue(), null).scoped(DayRule.GROUP, group.getKey()));
            }
        }
        List<RuleCatalogue.Candidate> shapes = new ArrayList<>(RuleCatalogue.monthDays());
        shapes.addAll(RuleCatalogue.easter());
        shapes.addAll(yearlySeeds(days, pools));
        List<boolean[]> masks = new ArrayList<>();
        List<int[]> matched = new ArrayList<>();
        for (RuleCatalogue.Candidate shape : shapes) {
            boolean[] mask = days.mask(shape.rule(DayRule.ALL, null));
            masks.add(mask);
            matched.add(days.indices(mask, 0));
        }
        // so many shapes in so many scopes: the bar rises with the number of tries
        double minZ = Math.max(MIN_Z, -Distributions.normalQuantile(
                FALSE_ALARMS / (2.0 * shapes.size() * (pools.size() + days.articles.size()))));
        List<Scored> fresh = new ArrayList<>();
        for (Pool pool : pools) {
            if (pool.members.size() >= 2) {
                tryShapes(days, pool, shapes, masks, matched, minZ, fresh);
            }
        }
        for (Article a : days.articles) {
            tryShapes(days, days.pool(List.of(a), null).scoped(DayRule.ARTICLE, a.articleId().toString()),
                    shapes, masks, matched, minZ, fresh);
        }
        // a first choice, then each candidate again without the days of the chosen effects over
        // its scope: an effect on some days makes the other days look different too
        List<Taken> first = new ArrayList<>(taken);
        select(input, days, fresh, first, groups, new ArrayList<>());
        List<Scored> again = new ArrayList<>();
        for (Scored s : fresh) {
            boolean[] exclude = new boolean[days.days];
            for (Taken t : first.subList(taken.size(), first.size())) {
                if (t.mask != s.mask && covers(t.scope, t.scopeKey, s.scope, s.scopeKey, groups)) {
                    for (int i = 0; i < exclude.length; i++) {
                        exclude[i] |= t.mask[i];
                    }
                }
            }
            Stats stats = s.pool.stats(s.stats.matched, s.mask, exclude);
            if (passes(stats, s.rule.whenType(), days, minZ)) {
                again.add(new Scored(s.key, s.kind, s.rule, s.scope, s.scopeKey, s.pool, s.mask, stats));
            }
        }
        select(input, days, again, taken, groups, found);

        // an active rule whose days sell like ordinary ones: switch it off
        for (DayRule rule : input.rules() == null ? List.<DayRule>of() : input.rules()) {
            if (rule.id() == null) {
                continue;
            }
            Scored off = off(days, rule);
            if (off != null && !decided(input, off.key)) {
                found.add(off.finding(days));
            }
        }

        return new Result(found, notices(input, days, pools.get(0), found));
    }

    /**
     * The evidence of one candidate key against the input, without the gates; null when the key
     * cannot be read, its rule is gone, or its days have no data.
     */
    public static Evidence evaluate(Input input, String key) {
        if (key == null || !key.startsWith(KEY_PREFIX)) {
            return null;
        }
        Days days = new Days(input);
        String[] p = key.split("\\|", 5);
        if (p.length == 3 && (RuleProposals.ON.equals(p[1]) || RuleProposals.OFF.equals(p[1]))) {
            UUID id;
            try {
                id = UUID.fromString(p[2]);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (RuleProposals.OFF.equals(p[1])) {
                DayRule rule = byId(input.rules(), id);
                Scored off = rule == null ? null : off(days, rule, true);
                return off == null ? null : off.evidence(days);
            }
            DayRule rule = byId(input.inactiveRules(), id);
            if (rule == null) {
                rule = byId(input.rules(), id);
            }
            if (rule == null) {
                return null;
            }
            Pool pool = days.pool(members(days.articles, rule), null);
            boolean[] mask = days.mask(rule);
            Stats stats = pool.stats(days.indices(mask, 0));
            return stats == null ? null : new Scored(key, RuleProposals.ON, rule, rule.scope(), rule.scopeKey(),
                    pool, mask, stats).evidence(days);
        }
        RuleCatalogue.Candidate shape = shapeOf(key);
        if (shape == null) {
            return null;
        }
        String scope = p[2];
        String scopeKey = p[3].isEmpty() ? null : p[3];
        DayRule rule = shape.rule(scope, scopeKey);
        Pool pool = days.pool(members(days.articles, rule), null);
        boolean[] mask = days.mask(rule);
        Stats stats = pool.stats(days.indices(mask, 0));
        return stats == null ? null : new Scored(key, RuleProposals.NEW, rule, scope, scopeKey, pool, mask, stats)
                .evidence(days);
    }

    /** Tries every shape on one scope and keeps the ones that pass the gates. */
    private static void tryShapes(Days days, Pool pool, List<RuleCatalogue.Candidate> shapes, List<boolean[]> masks,
                                  List<int[]> matched, double minZ, List<Scored> out) {
        for (int c = 0; c < shapes.size(); c++) {
            RuleCatalogue.Candidate shape = shapes.get(c);
            Stats stats = pool.stats(matched.get(c));
            if (passes(stats, shape.whenType(), days, minZ)) {
                out.add(new Scored(newKey(shape, pool.scope, pool.scopeKey), RuleProposals.NEW,
                        shape.rule(pool.scope, pool.scopeKey), pool.scope, pool.scopeKey, pool, masks.get(c), stats));
            }
        }
    }

    // --------------------------------------------------------------
    // Gates
    // --------------------------------------------------------------

    /**
     * Chooses among overlapping candidates, the strongest first: an effect of one article is
     * stronger in the article than in its group, an effect of many articles is stronger in their
     * group or in the shop. A decided candidate still holds its days, so a neighbour of it is not
     * proposed instead.
     */
    private static void select(Input input, Days days, List<Scored> candidates, List<Taken> taken,
                               Map<UUID, String> groups, List<Finding> found) {
        List<Scored> sorted = new ArrayList<>(candidates);
        sorted.sort(STRONGEST);
        for (Scored s : sorted) {
            if (overlapsTaken(s, taken, groups)) {
                continue;
            }
            taken.add(new Taken(s.scope, s.scopeKey, s.mask, true));
            if (!decided(input, s.key)) {
                found.add(s.finding(days));
            }
        }
    }

    /** The gates of a NEW or ON finding. */
    private static boolean passes(Stats s, String whenType, Days days, double minZ) {
        if (s == null) {
            return false;
        }
        boolean yearly = DayRule.YEARLY.equals(whenType) || DayRule.EASTER.equals(whenType);
        if (yearly ? s.years < MIN_YEARS : s.dates < RuleProposals.PROPOSE_MIN_DAYS) {
            return false;
        }
        // a rule must reach into the shop's own records, not only the imported history
        if (s.last < days.days - days.ownDays) {
            return false;
        }
        return Math.abs(s.factor - 1) >= RuleProposals.PROPOSE_MIN_EFFECT - 1e-9
                && Math.abs(Math.exp(s.mean) - 1) >= RuleProposals.PROPOSE_MIN_EFFECT - 1e-9
                && Math.abs(s.z) >= minZ
                && s.agree >= AGREE_SHARE * s.dates - 1e-9;
    }

    /**
     * An active rule whose days of the last 16 weeks sell like ordinary days while the rule
     * multiplies them; null when it does not (or {@code always} is false and the gates fail).
     */
    private static Scored off(Days days, DayRule rule) {
        return off(days, rule, false);
    }

    private static Scored off(Days days, DayRule rule, boolean always) {
        String key = rule.key();
        List<Article> members = new ArrayList<>();
        for (Article a : members(days.articles, rule)) {
            Double f = a.ruleFactors() == null ? null : a.ruleFactors().get(key);
            if (f != null && f > 0) {
                members.add(a);
            }
        }
        boolean[] mask = days.mask(rule);
        int[] recent = days.indices(mask, Math.max(0, Math.max(days.days - OFF_DAYS, days.days - days.ownDays)));
        // the days against the other days, with the other rules but without this one
        Pool pool = days.pool(members, key);
        Stats stats = pool.stats(recent);
        // the forecast with every rule: does it miss these days?
        Pool full = days.pool(members, null);
        Stats residual = full.stats(recent);
        if (stats == null || residual == null) {
            return null;
        }
        // what the rule adds on its days: the forecast with it against the forecast without it
        double with = 0;
        double without = 0;
        for (int i : recent) {
            with += full.expected[i];
            without += pool.expected[i];
        }
        double ruleLog = with > 0 && without > 0 ? Math.log(with / without) : 0;
        Scored scored = new Scored(ruleKey(RuleProposals.OFF, rule.id()), RuleProposals.OFF, rule, rule.scope(),
                rule.scopeKey(), pool, mask, stats, ruleLog);
        boolean passes = stats.dates >= RuleProposals.PROPOSE_MIN_DAYS
                && Math.abs(Math.exp(ruleLog) - 1) >= RuleProposals.PROPOSE_MIN_EFFECT - 1e-9
                && Math.abs(stats.factor - 1) < RuleProposals.WITHDRAW_MIN_EFFECT
                && Math.abs(residual.z) >= MIN_Z;
        return always || passes ? scored : null;
    }

    private static boolean decided(Input input, String key) {
        String status = input.minedStatuses() == null ? null : input.minedStatuses().get(key);
        return RuleProposals.ACCEPTED.equals(status) || RuleProposals.DECLINED.equals(status);
    }

    // --------------------------------------------------------------
    // Yearly seeds and notices
    // --------------------------------------------------------------

    /** Yearly shapes on the dates of the strongest single days of the shop and its groups. */
    private static List<RuleCatalogue.Candidate> yearlySeeds(Days days, List<Pool> pools) {
        List<double[]> strong = new ArrayList<>(); // {index, |z|}
        for (Pool pool : pools) {
            if (DayRule.ARTICLE.equals(pool.scope) || pool.members.size() < 2 || pool.count < MIN_BASE_DAYS) {
                continue;
            }
            for (int i = 0; i < days.days; i++) {
                double z = pool.dayZ(i);
                if (!Double.isNaN(z) && Math.abs(z) >= NOTICE_Z) {
                    strong.add(new double[]{i, Math.abs(z)});
                }
            }
        }
        strong.sort((a, b) -> Double.compare(b[1], a[1]));
        Map<String, RuleCatalogue.Candidate> seeds = new LinkedHashMap<>();
        Set<String> dates = new HashSet<>();
        for (double[] s : strong) {
            LocalDate day = days.from.plusDays((int) s[0]);
            if (!dates.add(day.getMonthValue() + "-" + day.getDayOfMonth())) {
                continue;
            }
            if (dates.size() > MAX_SEEDS) {
                break;
            }
            List<RuleCatalogue.Candidate> shapes = new ArrayList<>(
                    RuleCatalogue.yearly(day.getMonthValue(), day.getDayOfMonth()));
            if (day.getDayOfMonth() == day.lengthOfMonth()) {
                shapes.add(RuleCatalogue.yearly(day.getMonthValue(), 0, 0, 0));
            }
            for (RuleCatalogue.Candidate shape : shapes) {
                seeds.putIfAbsent(shape.key(), shape);
            }
        }
        return new ArrayList<>(seeds.values());
    }

    /** The shop's strong single days since the last check that no finding covers. */
    private static List<Notice> notices(Input input, Days days, Pool all, List<Finding> found) {
        List<Notice> noticed = new ArrayList<>();
        if (all.members.size() < 2 || all.count < MIN_BASE_DAYS) {
            return noticed;
        }
        LocalDate last = days.from.plusDays(days.days - 1L);
        LocalDate after = input.noticeFrom() != null ? input.noticeFrom() : last.minusDays(7);
        Set<Integer> covered = new HashSet<>();
        for (Finding f : found) {
            boolean[] mask = days.mask(f.rule());
            for (int i = 0; i < mask.length; i++) {
                if (mask[i]) {
                    covered.add(i);
                }
            }
        }
        for (int i = Math.max(0, days.days - days.ownDays); i < days.days; i++) {
            LocalDate day = days.from.plusDays(i);
            double z = all.dayZ(i);
            if (!day.isAfter(after) || covered.contains(i) || Double.isNaN(z) || Math.abs(z) < NOTICE_Z) {
                continue;
            }
            double base = (all.sumSold - all.sold[i]) / (all.sumExpected - all.expected[i]);
            double factor = all.expected[i] > 0 && base > 0 ? all.sold[i] / all.expected[i] / base
                    : Math.exp(all.lr[i] - (all.sum - all.lr[i]) / (all.count - 1));
            if (Math.abs(factor - 1) < RuleProposals.PROPOSE_MIN_EFFECT) {
                continue;
            }
            LocalDate easter = OrthodoxEaster.of(day.getYear());
            int offset = (int) ChronoUnit.DAYS.between(easter, day);
            Integer easterOffset = offset >= RuleCatalogue.HOLY_WEEK_FROM && offset <= RuleCatalogue.EASTER_TO
                    ? offset : null;
            noticed.add(new Notice(day, easterOffset, factor, all.articles[i]));
        }
        return noticed;
    }

    // --------------------------------------------------------------
    // Scopes
    // --------------------------------------------------------------

    /** The articles a rule applies to. */
    private static List<Article> members(List<Article> articles, DayRule rule) {
        List<Article> members = new ArrayList<>();
        for (Article a : articles) {
            if (rule.appliesTo(a.articleId(), a.group() == null ? null : a.group().trim())) {
                members.add(a);
            }
        }
        return members;
    }

    private static DayRule byId(List<DayRule> rules, UUID id) {
        if (rules != null) {
            for (DayRule rule : rules) {
                if (id.equals(rule.id())) {
                    return rule;
                }
            }
        }
        return null;
    }

    /** Does the wide scope cover the narrow one? */
    private static boolean covers(String scope, String key, String narrow, String narrowKey,
                                  Map<UUID, String> groups) {
        if (scope == null || DayRule.ALL.equals(scope)) {
            return true;
        }
        if (DayRule.GROUP.equals(scope)) {
            if (DayRule.GROUP.equals(narrow)) {
                return key != null && narrowKey != null && key.trim().equalsIgnoreCase(narrowKey.trim());
            }
            if (DayRule.ARTICLE.equals(narrow)) {
                String group = groups.get(uuid(narrowKey));
                return key != null && group != null && key.trim().equalsIgnoreCase(group.trim());
            }
            return false;
        }
        return DayRule.ARTICLE.equals(narrow) && key != null && narrowKey != null
                && key.trim().equalsIgnoreCase(narrowKey.trim());
    }

    private static UUID uuid(String text) {
        try {
            return text == null ? null : UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Is a candidate's effect taken already: by a rule over its scope, or by a finding over its
     * scope or inside it, on much the same days?
     */
    private static boolean overlapsTaken(Scored s, List<Taken> taken, Map<UUID, String> groups) {
        for (Taken t : taken) {
            boolean related = covers(t.scope, t.scopeKey, s.scope, s.scopeKey, groups)
                    || t.both && covers(s.scope, s.scopeKey, t.scope, t.scopeKey, groups);
            if (related && overlap(t.mask, s.mask)) {
                return true;
            }
        }
        return false;
    }

    /** Do two day masks share at least {@link #OVERLAP} of the smaller one's days? */
    private static boolean overlap(boolean[] a, boolean[] b) {
        int na = 0;
        int nb = 0;
        int both = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i]) na++;
            if (b[i]) nb++;
            if (a[i] && b[i]) both++;
        }
        int smaller = Math.min(na, nb);
        return smaller > 0 && both >= OVERLAP * smaller;
    }

    private static final Comparator<Scored> STRONGEST = Comparator
            .comparingDouble((Scored s) -> -Math.abs(s.stats.z))
            .thenComparing(s -> s.key);

    // --------------------------------------------------------------
    // The day series
    // --------------------------------------------------------------

    /** Days already spoken for; {@code both}: also over a wider scope. */
    private record Taken(String scope, String scopeKey, boolean[] mask, boolean both) {
    }

    /** The window: its days, which of them are ordinary, and the usable articles. */
    private static final class Days {
        final LocalDate from;
        final int days;
        final int ownDays;
        final BulgarianCalendar calendar;
        final boolean[] normal;
        final List<Article> articles = new ArrayList<>();
        /** The days of each active rule. */
        final Map<DayRule, boolean[]> ruleDays = new LinkedHashMap<>();

        Days(Input input) {
            this.from = input.from();
            this.days = Math.max(0, input.days());
            this.ownDays = Math.max(0, Math.min(days, input.ownDays()));
            this.calendar = input.calendar() == null ? BulgarianCalendar.LAW_ONLY : input.calendar();
            this.normal = new boolean[days];
            for (int i = 0; i < days; i++) {
                normal[i] = calendar.kind(from.plusDays(i)) == BulgarianCalendar.Kind.NORMAL;
            }
            for (DayRule rule : input.rules() == null ? List.<DayRule>of() : input.rules()) {
                if (rule != null && rule.id() != null) {
                    ruleDays.put(rule, mask(rule));
                }
            }
            if (input.articles() != null) {
                for (Article a : input.articles()) {
                    if (a != null && a.articleId() != null && a.residuals() != null
                            && a.residuals().length >= 2 * days) {
                        articles.add(a);
                    }
                }
            }
        }

        /** The days a rule names. */
        boolean[] mask(DayRule rule) {
            boolean[] mask = new boolean[days];
            for (int i = 0; i < days; i++) {
                mask[i] = rule.matches(from.plusDays(i), calendar);
            }
            return mask;
        }

        /** The ordinary days of a mask, from index {@code first} on. */
        int[] indices(boolean[] mask, int first) {
            int n = 0;
            for (int i = first; i < days; i++) {
                if (mask[i] && normal[i]) n++;
            }
            int[] out = new int[n];
            n = 0;
            for (int i = first; i < days; i++) {
                if (mask[i] && normal[i]) out[n++] = i;
            }
            return out;
        }

        /** The pool of the members, its expectation with the active rules but the {@code without} key. */
        Pool pool(List<Article> members, String without) {
            return new Pool(this, members, without);
        }

        /**
         * The factor the active rules put on an article's day, each rule key once; the rule key
         * {@code without} is left out.
         */
        double ruleFactor(Article a, List<DayRule> applying, int i, String without) {
            double f = 1;
            Set<String> keys = null;
            for (DayRule rule : applying) {
                String key = rule.key();
                if (key.equals(without) || !ruleDays.get(rule)[i]) {
                    continue;
                }
                if (keys == null) {
                    keys = new HashSet<>();
                }
                if (keys.add(key)) {
                    f *= a.ruleFactors().get(key);
                }
            }
            return f;
        }

        /** The active rules in force for an article (with a factor for it). */
        List<DayRule> applying(Article a) {
            List<DayRule> applying = new ArrayList<>();
            if (a.ruleFactors() == null || a.ruleFactors().isEmpty()) {
                return applying;
            }
            for (DayRule rule : ruleDays.keySet()) {
                Double f = a.ruleFactors().get(rule.key());
                if (f != null && f > 0 && rule.appliesTo(a.articleId(), a.group() == null ? null : a.group().trim())) {
                    applying.add(rule);
                }
            }
            return applying;
        }
    }

    /** A scope's daily sums and log ratios, with the totals of its ordinary days. */
    private static final class Pool {
        final Days days;
        final List<Article> members;
        String scope = DayRule.ALL;
        String scopeKey;
        final double[] sold;
        final double[] expected;
        final double[] liftPieces;
        final double[] liftKg;
        final int[] pieces;
        final int[] kg;
        final int[] articles;
        final double[] lr;
        final double[] dev;
        double sum;
        double sumSold;
        double sumExpected;
        double sumDev;
        double sumSqDev;
        int count;

        Pool(Days days, List<Article> members, String without) {
            this.days = days;
            this.members = members;
            int n = days.days;
            sold = new double[n];
            expected = new double[n];
            liftPieces = new double[n];
            liftKg = new double[n];
            pieces = new int[n];
            kg = new int[n];
            articles = new int[n];
            lr = new double[n];
            dev = new double[n];
            for (Article a : members) {
                List<DayRule> applying = days.applying(a);
                for (int i = 0; i < n; i++) {
                    double lift = a.lift(i, n);
                    double exp = a.expected(i, n);
                    if (Double.isNaN(lift) || Double.isNaN(exp) || Double.isInfinite(lift)
                            || Double.isInfinite(exp) || exp < 0) {
                        continue;
                    }
                    sold[i] += Math.max(0, exp + lift);
                    expected[i] += applying.isEmpty() ? exp : exp * days.ruleFactor(a, applying, i, without);
                    articles[i]++;
                    if (a.weighted()) {
                        liftKg[i] += lift;
                        kg[i]++;
                    } else {
                        liftPieces[i] += lift;
                        pieces[i]++;
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                lr[i] = articles[i] == 0 ? Double.NaN : Math.log((sold[i] + SMOOTH) / (expected[i] + SMOOTH));
                // the variance-stabilised difference: near-normal even for a few pieces a day
                dev[i] = articles[i] == 0 ? Double.NaN
                        : 2 * (Math.sqrt(sold[i] + 0.375) - Math.sqrt(expected[i] + 0.375));
                if (days.normal[i] && !Double.isNaN(lr[i])) {
                    sum += lr[i];
                    sumSold += sold[i];
                    sumExpected += expected[i];
                    sumDev += dev[i];
                    sumSqDev += dev[i] * dev[i];
                    count++;
                }
            }
        }

        Pool scoped(String scope, String scopeKey) {
            this.scope = scope;
            this.scopeKey = scopeKey;
            return this;
        }

        /** How many standard deviations day {@code i} lies from the ordinary days; NaN for none. */
        double dayZ(int i) {
            if (!days.normal[i] || Double.isNaN(lr[i]) || count < MIN_BASE_DAYS) {
                return Double.NaN;
            }
            int n = count - 1;
            double mean = (sumDev - dev[i]) / n;
            double sd = Math.sqrt(Math.max(MIN_SD * MIN_SD, (sumSqDev - dev[i] * dev[i]) / n - mean * mean));
            return (dev[i] - mean) / sd;
        }

        /**
         * The shape's days against the other ordinary days: the effect in log ratios, its
         * significance in the variance-stabilised differences; null without enough data.
         */
        Stats stats(int[] matched) {
            return stats(matched, null, null);
        }

        /** The same, with the {@code exclude} days outside {@code mask} left out of the ordinary days. */
        Stats stats(int[] matched, boolean[] mask, boolean[] exclude) {
            double s = 0;
            double sd = 0;
            double ssd = 0;
            double a = 0;
            double e = 0;
            int n = 0;
            int first = -1;
            int last = -1;
            Set<Integer> years = new HashSet<>();
            for (int i : matched) {
                if (Double.isNaN(lr[i])) continue;
                s += lr[i];
                sd += dev[i];
                ssd += dev[i] * dev[i];
                a += sold[i];
                e += expected[i];
                n++;
                if (first < 0) first = i;
                last = i;
                years.add(days.from.plusDays(i).getYear());
            }
            double xs = 0;
            double xd = 0;
            double xsd = 0;
            double xa = 0;
            double xe = 0;
            int xn = 0;
            for (int i = 0; exclude != null && i < exclude.length; i++) {
                if (exclude[i] && !mask[i] && days.normal[i] && !Double.isNaN(lr[i])) {
                    xs += lr[i];
                    xd += dev[i];
                    xsd += dev[i] * dev[i];
                    xa += sold[i];
                    xe += expected[i];
                    xn++;
                }
            }
            int base = count - n - xn;
            if (n == 0 || base < MIN_BASE_DAYS) {
                return null;
            }
            double baseMean = (sum - s - xs) / base;
            double mean = s / n - baseMean;
            double baseDev = (sumDev - sd - xd) / base;
            double spread = Math.sqrt(Math.max(MIN_SD * MIN_SD,
                    (sumSqDev - ssd - xsd) / base - baseDev * baseDev));
            double z = (sd / n - baseDev) / (spread / Math.sqrt(n));
            int agree = 0;
            for (int i : matched) {
                if (Double.isNaN(lr[i])) continue;
                double d = lr[i] - baseMean;
                if (d * Math.signum(mean) >= AGREE_PART * Math.abs(mean) && d != 0) agree++;
            }
            // the multiplier: sold over expected on the dates, against the same on the ordinary days
            double baseA = sumSold - a - xa;
            double baseE = sumExpected - e - xe;
            double factor = e > 0 && baseA > 0 && baseE > 0 ? (a / e) / (baseA / baseE) : Math.exp(mean);
            return new Stats(matched, baseMean, mean, z, factor, n, agree, years.size(), first, last);
        }
    }

    /** The numbers of one shape in one scope. */
    private record Stats(int[] matched, double baseMean, double mean, double z, double factor, int dates, int agree,
                         int years, int first, int last) {
    }

    /** A candidate with its numbers, before the choice among overlapping ones. */
    private static final class Scored {
        final String key;
        final String kind;
        final DayRule rule;
        final String scope;
        final String scopeKey;
        final Pool pool;
        final boolean[] mask;
        final Stats stats;
        final double ruleLog;

        Scored(String key, String kind, DayRule rule, String scope, String scopeKey, Pool pool, boolean[] mask,
               Stats stats) {
            this(key, kind, rule, scope, scopeKey, pool, mask, stats, 0);
        }

        Scored(String key, String kind, DayRule rule, String scope, String scopeKey, Pool pool, boolean[] mask,
               Stats stats, double ruleLog) {
            this.key = key;
            this.kind = kind;
            this.rule = rule;
            this.scope = scope == null ? DayRule.ALL : scope;
            this.scopeKey = scopeKey;
            this.pool = pool;
            this.mask = mask;
            this.stats = stats;
            this.ruleLog = ruleLog;
        }

        Finding finding(Days days) {
            return new Finding(key, kind, rule, scope, scopeKey, evidence(days));
        }

        Evidence evidence(Days days) {
            double piecesLift = 0;
            double kgLift = 0;
            int pieceDays = 0;
            int kgDays = 0;
            double recent = 0;
            int recentDays = 0;
            for (int i : stats.matched) {
                if (Double.isNaN(pool.lr[i])) continue;
                piecesLift += pool.liftPieces[i];
                kgLift += pool.liftKg[i];
                pieceDays += pool.pieces[i];
                kgDays += pool.kg[i];
                if (i >= days.days - RECENT_DAYS) {
                    recent += pool.lr[i] - stats.baseMean;
                    recentDays++;
                }
            }
            boolean inPieces = pieceDays >= kgDays;
            double lift = inPieces ? (pieceDays == 0 ? 0 : piecesLift / pieceDays) : kgLift / kgDays;
            int articles = 0;
            for (Article a : pool.members) {
                for (int i : stats.matched) {
                    if (!Double.isNaN(a.lift(i, days.days)) && !Double.isNaN(a.expected(i, days.days))) {
                        articles++;
                        break;
                    }
                }
            }
            return new Evidence(days.from.plusDays(stats.first), days.from.plusDays(stats.last), stats.dates,
                    stats.agree, stats.years, articles, stats.mean, lift, inPieces, stats.factor, ruleLog,
                    recentDays == 0 ? Double.NaN : recent / recentDays);
        }
    }
}
