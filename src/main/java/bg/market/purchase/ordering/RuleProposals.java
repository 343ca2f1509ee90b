package bg.market.purchase.ordering;

import bg.market.purchase.domain.CalendarRule;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Pure decision logic for rule proposals, with no I/O and no state.
 *
 * <p>It judges week-kind ledgers against the evidence gates (enough same-shape
 * days, agreeing direction, a meaningful average effect), decides whether an
 * existing proposal's evidence has fallen away, turns ratios into bounded
 * factors, and builds the Bulgarian proposal and status texts.</p>
 */
public final class RuleProposals {

    /** Proposal statuses. */
    public static final String PROPOSED = "PROPOSED";
    public static final String ACCEPTED = "ACCEPTED";
    public static final String DECLINED = "DECLINED";
    public static final String WITHDRAWN = "WITHDRAWN";
    public static final String NEW = "NEW";
    public static final String ON = "ON";
    public static final String OFF = "OFF";

    /** Distinct same-shape days the kind must have before a rule is PROPOSED. */
    static final int PROPOSE_MIN_DAYS = 3;
    /** Minimum average effect (|ratio - 1|) to PROPOSE. */
    static final double PROPOSE_MIN_EFFECT = 0.25;

    // Withdrawal gate - stricter than entry: an existing proposal must be visibly
    // wrong, not merely no longer finding.
    /** Below this average effect an existing proposal is withdrawn. */
    static final double WITHDRAW_MIN_EFFECT = 0.15;

    // Proposed factor bounds, rounded to 0.05 so the shelf reads num2-clean.
    static final double MIN_FACTOR = 1.0 / 3.0;
    /**
     * MIN_FACTOR is the reciprocal of MAX_FACTOR, so cuts and lifts are bounded alike, at a third
     * and threefold.
     */
    static final double MAX_FACTOR = 3.0;
    static final double FACTOR_STEP = 0.05;

    /** How many fresh proposals a single nightly run may show. */
    static final int PROPOSALS_PER_NIGHT = 5;
    /** A decided proposal blocks a fresh one for this many days. */
    public static final int REPROPOSE_DAYS = 90;

    /** Key namespace of the kind candidates. */
    static final String KIND = "KIND";
    /** The fixed-rule key prefix. */
    static final String FIXED_PREFIX = "fixed:";
    /** Holidays learn under their own namespace and are never proposed. */
    static final String HOLIDAY_PREFIX = "HOLIDAY/";

    /**
     * There are no instances, and every member is static.
     */
    private RuleProposals() {
    }

    // --------------------------------------------------------------
    // Candidate keys and gates (pure)
    // --------------------------------------------------------------

    /** May a ledger kind key feed learning? Not blank, not a fixed rule, not a holiday. */
    static boolean learnKind(String key) {
        // Fixed-rule and holiday keys never feed learning. Fixed keys are still judged against
        // evidence through fixedKind.
        return key != null
                && !key.isBlank()
                && !fixedKind(key)
                && !key.startsWith(HOLIDAY_PREFIX);
    }

    /** A fixed rule key - not learnable, only evidence-judgeable. */
    static boolean fixedKind(String key) {
        return key != null && key.startsWith(FIXED_PREFIX);
    }

    /** The proposal candidate key for a KIND ledger: {@code KIND|articleId|kindKey}. */
    static String candidateKey(UUID articleId, String kindKey) {
        // The parts are joined with '|'. Together with the KIND namespace, this keeps kind
        // candidates apart from other candidate keys.
        return KIND + "|" + articleId + "|" + kindKey;
    }

    /**
     * Do the kind's recent day-effects agree? At least 3 signs, the newest one not
     * neutral (sign 0), and a run of at least 3 same signs. Used by both entry and
     * withdrawal.
     */
    static boolean signsAgree(PostMortem.KindLedger k) {
        // Null signs count as empty, so they never agree.
        String signs = k.signs == null ? "" : k.signs;
        // Fewer than three signs cannot hold a run of three. This early return also keeps charAt
        // from indexing an empty string.
        if (signs.length() < 3) return false;
        char last = signs.charAt(signs.length() - 1);
        if (last == '0') return false;
        // The newest sign must not be '0'. Besides that, a run of at least 3 is required, as
        // measured by PostMortem.run.
        return PostMortem.run(signs) >= 3;
    }

    /**
     * Is a kind ready to be PROPOSED? &ge;{@link #PROPOSE_MIN_DAYS} distinct
     * same-shape days, agreeing direction, and an average effect of at least
     * {@link #PROPOSE_MIN_EFFECT}.
     */
    static boolean passes(PostMortem.KindLedger k) {
        if (k == null || k.days < PROPOSE_MIN_DAYS) return false;
        // The 1e-9 slack lets an effect that sits exactly on the gate pass despite floating-point
        // error. For example, ratio 1.25 gives an effect of 0.25, which should pass even if the
        // subtraction lands just below it.
        return signsAgree(k) && Math.abs(k.ratio() - 1.0) >= PROPOSE_MIN_EFFECT - 1e-9;
    }

    /**
     * Has a kind's evidence collapsed enough to WITHDRAW an existing proposal?
     * Missing ledger, disagreeing signs, or an effect below
     * {@link #WITHDRAW_MIN_EFFECT}.
     */
    static boolean fell(PostMortem.KindLedger k) {
        // A missing ledger counts as fallen evidence, so its proposal is withdrawn.
        if (k == null) return true;
        if (!signsAgree(k)) return true;
        // Entry needs an effect of at least 0.25, but withdrawal only triggers below 0.15. A
        // proposal whose effect drifts into the 0.15 to 0.25 band therefore stays, while a new one
        // in that band is never filed. The day count is not rechecked here.
        return Math.abs(k.ratio() - 1.0) < WITHDRAW_MIN_EFFECT;
    }

    // --------------------------------------------------------------
    // Factor math (pure)
    // --------------------------------------------------------------

    /**
     * Turn a ledger ratio into a factor bounded to
     * [{@link #MIN_FACTOR}, {@link #MAX_FACTOR}] and rounded to {@link #FACTOR_STEP}.
     */
    static double factorOf(double ratio) {
        double f = Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, ratio));
        // Clamping comes before rounding, so the lower bound reads as 0.35, not 0.333. For
        // example, 1/3 / 0.05 = 6.67, which rounds to 7, giving 0.35. Ratio 1.37 gives 27.4, which
        // rounds to 27, giving 1.35.
        return Math.round(f / FACTOR_STEP) * FACTOR_STEP;
    }

    // --------------------------------------------------------------
    // Re-proposal hold (pure)
    // --------------------------------------------------------------

    /**
     * May the engine file a new proposal today? Only if the candidate's last
     * decision ({@code decidedOn}, null for none) is at least
     * {@link #REPROPOSE_DAYS} days back.
     */
    static boolean mayPropose(LocalDate decidedOn, LocalDate today) {
        if (decidedOn == null) return true;
        // A negative span (today before the decision) blocks, as does 89 days. Exactly 90 days
        // back is allowed again.
        return ChronoUnit.DAYS.between(decidedOn, today) >= REPROPOSE_DAYS;
    }

    // --------------------------------------------------------------
    // Rule-window templating (pure)
    // --------------------------------------------------------------

    /**
     * Pick the rule that matches the latest day as the template; no match -> the
     * first rule; no rules at all -> null.
     */
    static DayRule template(List<DayRule> dayRules, LocalDate latestDay, BulgarianCalendar calendar) {
        if (dayRules == null || dayRules.isEmpty()) return null;
        if (latestDay != null && calendar != null) {
            for (DayRule r : dayRules) {
                if (r != null && r.matches(latestDay, calendar)) return r;
            }
        }
        // The first rule is used when nothing matches, or when there is no latest day or calendar
        // to match against.
        return dayRules.get(0);
    }

    /**
     * The deterministic rule id for a candidate's proposal. A {@code DATE_RANGE}
     * template scopes the id on the template rule id.
     */
    static UUID ruleIdFor(String candidateKey, DayRule template) {
        // A DATE_RANGE template's id goes into the key, so each window of the same candidate gets
        // its own rule id. Every other template shares the one id per candidate.
        if (template != null && "DATE_RANGE".equals(template.whenType()) && template.id() != null) {
            return CalendarRule.idFor("proposed|" + candidateKey + "|" + template.id());
        }
        return CalendarRule.idFor("proposed|" + candidateKey);
    }

    /**
     * Is a template's window over, i.e. is the latest day after its to-date?
     * Null on either side -> false.
     */
    static boolean periodOver(LocalDate toDate, LocalDate today) {
        // isAfter is strict, so the window's last day still counts as inside it.
        return toDate != null && today != null && today.isAfter(toDate);
    }

    /**
     * The default name of a proposed rule: "{kindName} за „{articleName}“",
     * bounded to 120 characters.
     */
    static String ruleName(String kindName, String articleName) {
        String kind = kindName != null && !kindName.isBlank() ? kindName.trim() : "Правило";
        String article = articleName != null && !articleName.isBlank()
                ? articleName.trim() : "артикула";
        String name = kind + " за „" + article + "“";
        // 119 characters plus the ellipsis keep the name at exactly 120.
        return name.length() > 120 ? name.substring(0, 119) + "…" : name;
    }

    // --------------------------------------------------------------
    // Texts (pure) - evidence over verdict, Bulgarian
    // --------------------------------------------------------------

    static String ratioWords(double ratio) {
        // Ratios at or above 1 read as a multiple, and those below 1 as a percentage short. For
        // example, 0.6 gives 40% под очакваното.
        return ratio >= 1.0
                ? OrderPlanner.num2(ratio) + " пъти над очакваното"
                : Math.round((1.0 - ratio) * 100) + "% под очакваното";
    }

    /** The recent same-shape days, oldest first. */
    static String daysWords(PostMortem.KindLedger k) {
        List<String> days = new ArrayList<>();
        // The loop walks from the end, so the list comes out oldest first. k.recent therefore
        // holds the newest day at index 0.
        for (int i = k.recent.size() - 1; i >= 0; i--) {
            days.add(OrderPlanner.DAY.format(k.recent.get(i)));
        }
        // With no recorded days, the text falls back to the count "3 пъти", which matches the
        // three-day minimum.
        if (days.isEmpty()) return "3 пъти";
        if (days.size() == 1) return "на " + days.get(0);
        return "на " + String.join(", ", days.subList(0, days.size() - 1))
                + " и " + days.get(days.size() - 1);
    }

    /** The evidence clause for a day proposal. */
    static String evidenceText(PostMortem.KindLedger k, double pull, double suggestedFactor) {
        StringBuilder sb = new StringBuilder()
                .append(daysWords(k)).append(" продаде ").append(ratioWords(k.ratio()));
        // A pull within 0.005 of 1 counts as no multiplier and is left out of the text.
        if (Math.abs(pull - 1.0) >= 0.005) {
            sb.append(" при множител ×").append(OrderPlanner.num2(pull));
        }
        sb.append(" - предложен множител ×").append(OrderPlanner.num2(suggestedFactor)).append('.');
        return sb.toString();
    }

    /** The chat proposal text: what the system saw, what it proposes, where to act. */
    static String proposalText(String articleName, String kindLabel, PostMortem.KindLedger k,
                               double pull, double suggestedFactor) {
        StringBuilder sb = new StringBuilder()
                .append("Предложено правило за „").append(articleName).append("“: ")
                .append(kindLabel).append(" ×").append(OrderPlanner.num2(suggestedFactor))
                .append(" (").append(daysWords(k)).append(" продаде ")
                .append(ratioWords(k.ratio()));
        // The same 0.005 threshold as in evidenceText decides whether the pull is mentioned.
        if (Math.abs(pull - 1.0) >= 0.005) {
            sb.append(" при множител ×").append(OrderPlanner.num2(pull));
        }
        sb.append("). Приеми го в Календар → Правила или го откажи - дотогава нищо не се променя.");
        return sb.toString();
    }

    /** The withdrawn-proposal line. */
    static String withdrawnText(String ruleName, PostMortem.KindLedger k) {
        // recent.get(0) is the newest same-shape day.
        String when = k.recent.isEmpty()
                ? "последния път" : "на " + OrderPlanner.DAY.format(k.recent.get(0));
        return "Предложението „" + ruleName + "“ е оттеглено - "
                + when + " денят продаде като обикновено (общо ×"
                + OrderPlanner.num2(k.ratio()) + ").";
    }

    /** The note on a fixed rule whose factor looks too small or too large. */
    static String fixedSaid(String ruleName, double fixedFactor, String articleName,
                            PostMortem.KindLedger k) {
        double ratio = k.ratio();
        // A ratio at or above 1 means the days sold above what the fixed factor gives, so the
        // factor is called small. Below 1, it is called large.
        return "Множителят ×" + OrderPlanner.num2(fixedFactor) + " за „" + ruleName + "“ изглежда "
                + (ratio >= 1 ? "малък" : "голям") + " за „" + articleName + "“ - 3 пъти ×"
                + OrderPlanner.num2(ratio) + (ratio >= 1 ? " над" : " под")
                + " него.";
    }

    /** The scope words: a group, one article, or all articles. */
    static String scopeWords(String scopeType, String scopeKey, String articleName) {
        if ("GROUP".equals(scopeType)) return "за група „" + (scopeKey == null ? "" : scopeKey) + "“";
        if ("ARTICLE".equals(scopeType)) {
            return "за „" + (articleName != null && !articleName.isBlank() ? articleName
                    : "артикул " + scopeKey) + "“";
        }
        return "за всички артикули";
    }

    /** The number of dates and their span. */
    static String datesWords(RuleMiner.Evidence e) {
        // A null first date leaves out the span. Equal first and last dates show a single date
        // instead of a range.
        String span = e.firstDate() == null ? ""
                : e.firstDate().equals(e.lastDate())
                        ? " (" + OrderPlanner.DAY_YEAR.format(e.firstDate()) + ")"
                        : " (" + OrderPlanner.DAY_YEAR.format(e.firstDate())
                                + " - " + OrderPlanner.DAY_YEAR.format(e.lastDate()) + ")";
        // Only exactly 1 takes the singular "дата".
        return e.dates() + (e.dates() == 1 ? " дата" : " дати") + span;
    }

    /** How many dates agreed with the direction of the effect. */
    static String agreeWords(RuleMiner.Evidence e) {
        return "на " + e.agreeDates() + " от " + e.dates() + " дати "
                + (e.logRatio() >= 0 ? "повече" : "по-малко");
    }

    /** The average lift per day, in pieces or kilograms. */
    static String liftWords(RuleMiner.Evidence e) {
        double lift = e.meanLift();
        // The lift is shown as a magnitude, and its sign becomes the word над or под.
        return "средно " + OrderPlanner.num(Math.abs(lift))
                + (e.pieces() ? " бр./ден " : " кг/ден ")
                + (lift >= 0 ? "над" : "под") + " очакваното";
    }

    /** The mined factor, bounded and rounded like a ledger factor. */
    static double minedFactor(RuleMiner.Evidence e) {
        return factorOf(e.factor());
    }

    /** The evidence clause for a mined proposal. */
    static String minedEvidenceText(RuleMiner.Finding f) {
        RuleMiner.Evidence e = f.evidence();
        // Article scope omits the article count because it covers one article. The same rule
        // applies in onProposalText and onEvidenceText.
        String articles = "ARTICLE".equals(f.scope()) ? ""
                : ", " + e.articles() + (e.articles() == 1 ? " артикул" : " артикула");
        return datesWords(e) + articles + ", ×" + OrderPlanner.num2(minedFactor(e))
                + " (" + agreeWords(e) + "), " + liftWords(e) + ".";
    }

    /** The chat proposal text for a mined rule. */
    static String minedProposalText(RuleMiner.Finding f, String ruleName,
                                    String articleName) {
        return "Предложено правило „" + ruleName + "“ " + scopeWords(f.scope(), f.scopeKey(), articleName)
                + ": " + minedEvidenceText(f)
                + " Приеми го (множителят се учи по артикул) или го добави с ×"
                + OrderPlanner.num2(minedFactor(f.evidence())) + ".";
    }

    /** The chat text proposing to switch a rule on. */
    static String onProposalText(RuleMiner.Finding f, String ruleName, String articleName) {
        RuleMiner.Evidence e = f.evidence();
        String articles = "ARTICLE".equals(f.scope()) ? ""
                : ", " + e.articles() + (e.articles() == 1 ? " артикул" : " артикула");
        return "Предлага се да се включи правилото „" + ruleName + "“ (" + scopeWords(f.scope(), f.scopeKey(), articleName)
                + ") - дните му продават ×" + OrderPlanner.num2(e.factor())
                + ": " + datesWords(e) + articles + ", " + agreeWords(e)
                + ". Включи го в Календар → Правила или го откажи - дотогава нищо не се променя.";
    }

    /** The evidence clause for a switch-on proposal. */
    static String onEvidenceText(RuleMiner.Finding f) {
        RuleMiner.Evidence e = f.evidence();
        String articles = "ARTICLE".equals(f.scope()) ? ""
                : ", " + e.articles() + (e.articles() == 1 ? " артикул" : " артикула");
        return "дните му продават ×" + OrderPlanner.num2(e.factor()) + ": "
                + datesWords(e) + articles + ", " + agreeWords(e) + ".";
    }

    /** The chat text proposing to switch a rule off. */
    static String offProposalText(RuleMiner.Finding f, String ruleName) {
        return "Предлага се да се изключи правилото „" + ruleName + "“ - "
                + offEvidenceText(f);
    }

    /** The evidence clause for a switch-off proposal: the observed factor against the rule's. */
    static String offEvidenceText(RuleMiner.Finding f) {
        RuleMiner.Evidence e = f.evidence();
        return "последните 16 седмици дните му продават като обикновените "
                + "(×" + OrderPlanner.num2(e.factor())
                + " спрямо ×" + OrderPlanner.num2(Math.exp(e.ruleLogFactor()))
                + " по правилото).";
    }

    /**
     * The withdrawal line for a mined proposal. Reads the recent ratio when known,
     * else the evidence factor, else 1.
     */
    static String minedWithdrawnText(String ruleName, RuleMiner.Evidence e) {
        // NaN marks an unknown recent ratio. The fallback order is exp of the recent log ratio,
        // then the evidence factor, and 1 only when there is no evidence at all.
        double ratio = e != null && !Double.isNaN(e.recentLogRatio())
                ? Math.exp(e.recentLogRatio()) : e == null ? 1.0 : e.factor();
        return "Предложението „" + ruleName + "“ е оттеглено - последните 8 седмици разликата изчезна (×"
                + OrderPlanner.num2(ratio) + ").";
    }

    /** The withdrawal line when the rule itself is gone from the calendar. */
    static String ruleGoneText(String ruleName) {
        return "Предложението „" + ruleName + "“ е оттеглено - правилото вече го няма в Календар.";
    }

    /**
     * A day noticed carrying an effect, held back because one year is not enough
     * for a rule; says when a repeat would turn it into a proposal.
     */
    static String noticedText(RuleMiner.Notice n) {
        String when = OrderPlanner.DAY_YEAR.format(n.day());
        String next;
        // Easter moves from year to year, so an Easter-tied day is described by its offset and
        // next year's number, not by a date. For example, -2 gives "2 дни преди Великден" and the
        // following year.
        if (n.easterOffset() != null) {
            int k = n.easterOffset();
            next = (k == 0 ? "на Великден"
                    : Math.abs(k) + (Math.abs(k) == 1 ? " ден " : " дни ")
                            + (k < 0 ? "преди" : "след") + " Великден")
                    + " " + (n.day().getYear() + 1);
        } else {
            // plusYears(1) moves 29 February to 28 February in a non-leap year.
            next = "на " + OrderPlanner.DAY_YEAR.format(n.day().plusYears(1));
        }
        return "Забелязано: " + when + " продаде ×" + OrderPlanner.num2(n.factor())
                + " по магазина (" + n.articles() + (n.articles() == 1 ? " артикул" : " артикула") + "). "
                + "Една година не стига за правило - ако се повтори " + next
                + ", ще бъде предложено; можеш да го добавиш и сега в Календар.";
    }

    /** The overflow line for proposals beyond the shown ones. */
    static String moreText(int more) {
        return "И още " + more + (more == 1 ? " предложено правило"
                : " предложени правила") + " - виж Календар → Правила.";
    }

    // --------------------------------------------------------------
    // Status transitions - the log texts, Bulgarian
    // --------------------------------------------------------------

    /** The actor in a decision log line, or no attribution when blank. */
    private static String byWords(String by) {
        // A blank actor gives no attribution. Otherwise the actor is trimmed.
        return by == null || by.isBlank() ? "" : " от " + by.trim();
    }

    /** PROPOSED -&gt; ACCEPTED. */
    static String acceptedText(String ruleName, String by, boolean fixed, double factor) {
        return "Предложението „" + ruleName + "“ е прието" + byWords(by)
                + " - правилото е в сила от следващата подготовка на заявките ("
                + (fixed ? "множител ×" + OrderPlanner.num2(factor)
                        : "множителят се научава от продажбите") + ").";
    }

    /** An accepted switch-off proposal. */
    static String switchedOffText(String ruleName, String by) {
        return "Предложението „" + ruleName + "“ е прието" + byWords(by)
                + " - правилото е изключено в Календар.";
    }

    /** PROPOSED -&gt; DECLINED, optionally with the date the hold lasts until. */
    static String declinedText(String ruleName, String by, LocalDate holdUntil) {
        return "Предложението „" + ruleName + "“ е отказано" + byWords(by)
                + " - няма да се предлага отново"
                + (holdUntil == null ? " (можеш да го върнеш в Календар → Правила)"
                        : " до " + OrderPlanner.DAY_YEAR.format(holdUntil)) + ".";
    }

    /** A proposal put back to wait for a decision. */
    static String restoredText(String ruleName, String by) {
        return "Предложението „" + ruleName + "“ е върнато" + byWords(by)
                + " - чака думата ти в Календар → Правила.";
    }

    /** The Bulgarian word for a proposal status; unknown or null reads as proposed. */
    public static String statusWords(String status) {
        // Uppercasing with Locale.ROOT keeps "declined" matching DECLINED under locales whose case
        // rules change the letter i.
        switch (status == null ? "" : status.toUpperCase(Locale.ROOT)) {
            case ACCEPTED:
                return "прието";
            case DECLINED:
                return "отказано";
            case WITHDRAWN:
                return "оттеглено";
            // NEW, ON, OFF and any unknown status all read as proposed.
            default:
                return "предложено";
        }
    }

}
