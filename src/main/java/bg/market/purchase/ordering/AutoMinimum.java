/*
 * Computes automatic minimum and maximum stock levels for an article from its demand forecast and
 * delivery dates. It also decides whether those levels take effect and writes the Bulgarian
 * explanation shown for them. deliveries picks the first reachable delivery and the one after it.
 * target turns those dates into an OrderPlanner.Window and takes the csl quantile of lead-time and
 * full-horizon demand. resolve and decide combine the switch rows, data age and the latest manual
 * change into a state, and step moves a stored minimum gradually towards the target. reason ends
 * with a sentence that switchedOffReason later strips and replaces with a mark that
 * switchedOffByHand detects.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.domain.AutoMinSwitch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class AutoMinimum {

    /**
     * Both this and MIN_OBSERVED_DAYS must be met in eligible; stateSentence also quotes this
     * value to the user.
     */
    public static final int MIN_WEEKS = 8;

    /**
     * stateSentence prints the observed-day count only when it is below this threshold.
     */
    static final int MIN_OBSERVED_DAYS = 28;

    /**
     * The AUTO sentence in stateSentence states "30%" and "2 бр." as literal text, so changing
     * this or STEP_PIECES does not change that text.
     */
    static final double STEP_SHARE = 0.30;

    static final double STEP_PIECES = 2;

    static final double STEP_KILOGRAMS = 0.5;

    /**
     * State codes produced by decide and mapped to labels by stateText and stateSentence; NONE is
     * only the fallback for a missing state.
     */
    public static final String SHADOW_YOUNG = "SHADOW_YOUNG";
    public static final String SHADOW_OFF = "SHADOW_OFF";
    public static final String AUTO = "AUTO";
    public static final String MANUAL_AFTER_SWITCH = "MANUAL_AFTER_SWITCH";
    public static final String NONE = "NONE";

    /**
     * switchedOffReason appends this text and switchedOffByHand searches for it, so both depend on
     * the exact same string.
     */
    static final String SWITCHED_OFF_MARK = "Изключен от ";

    private AutoMinimum() {
    }

    /**
     * min and max are rounded quantiles; leadMean and totalMean stay unrounded and are used only
     * for the explanation text.
     */
    public record Target(BigDecimal min, BigDecimal max,
                         double leadMean, double totalMean,
                         LocalDate today, LocalDate delivery, LocalDate next,
                         boolean scheduled) {
    }

    /**
     * When scheduled is false, both dates are assumed (tomorrow and a later fallback) rather than
     * taken from a rhythm.
     */
    public record Deliveries(LocalDate delivery, LocalDate next, boolean scheduled) {
    }

    public static Deliveries deliveries(final LocalDate today, final DeliveryRhythm rhythm, final int offsetDays) {
        return deliveries(today, rhythm, offsetDays, 0);
    }

    public static Deliveries deliveries(final LocalDate today, final DeliveryRhythm rhythm,
            final int offsetDays, final int coverDays) {
        // Offsets below 1 are clamped, so the earliest delivery is never today; offset 0 gives
        // today+1, offset 3 gives today+3.
        final LocalDate earliest = today.plusDays(Math.max(1, offsetDays));
        // A missing rhythm, or one with no date from earliest on, leaves delivery null and marks
        // the result unscheduled.
        final LocalDate delivery = rhythm == null ? null : rhythm.nextOnOrAfter(earliest);
        final boolean scheduled = delivery != null;
        // The unscheduled fallback is always tomorrow, ignoring offsetDays; offset 3 without a
        // rhythm still yields today+1.
        final LocalDate effectiveDelivery = scheduled ? delivery : today.plusDays(1);
        // The rhythm is passed only when scheduled, so an unscheduled result gets next = delivery
        // + coverDays, or + 7 days.
        return new Deliveries(effectiveDelivery,
                nextAfter(effectiveDelivery, scheduled ? rhythm : null, coverDays),
                scheduled);
    }

    // The following delivery must lie at least coverDays after the first one; without a rhythm a week is assumed.
    static LocalDate nextAfter(final LocalDate delivery, final DeliveryRhythm rhythm,
            final int coverDays) {
        final LocalDate next = rhythm == null ? null : rhythm.nextAfter(delivery);
        // A rhythm that returns nothing, or a date not after delivery, falls back to a fixed gap.
        if (next == null || !next.isAfter(delivery)) {
            return delivery.plusDays(coverDays > 0 ? coverDays : 7);
        }
        // Example: delivery Monday, rhythm Monday/Thursday, coverDays 5: Thursday falls before
        // Saturday, so the next rhythm date on or after Saturday, the following Monday, is used.
        if (coverDays > 0 && next.isBefore(delivery.plusDays(coverDays))) {
            final LocalDate expected = rhythm.nextOnOrAfter(delivery.plusDays(coverDays));
            return expected != null ? expected : delivery.plusDays(coverDays);
        }
        return next;
    }

    /**
     * Overloads with coverDays 0 let the following delivery come straight from the rhythm.
     */
    public static Target target(final ArticleForecast forecast, final LocalDate today,
            final DeliveryRhythm rhythm, final int offsetDays, final double csl) {
        return target(forecast, today, rhythm, offsetDays, 0, csl);
    }

    public static Target target(final ArticleForecast forecast, final LocalDate today,
            final DeliveryRhythm rhythm, final int offsetDays, final int coverDays, final double csl) {
        return target(forecast, today, deliveries(today, rhythm, offsetDays, coverDays), csl);
    }

    public static Target target(final ArticleForecast forecast, final LocalDate today,
            final Deliveries deliveries, final double csl) {
        final LocalDate delivery = deliveries.delivery();
        final LocalDate next = deliveries.next();
        final boolean scheduled = deliveries.scheduled();
        // The window starts at midnight today; its leadDays span gives the minimum and its allDays
        // span gives the maximum.
        final OrderPlanner.Window window = new OrderPlanner.Window(today.atStartOfDay(), delivery, next, csl);
        final HorizonDemand lead = forecast.horizon(window.leadDays());
        final HorizonDemand total = forecast.horizon(window.allDays());
        // Both limits use the same csl quantile and go through amount, so they are rounded up to
        // whole pieces or tenths of a kilogram and never go below zero.
        return new Target(
                amount(lead.quantile(csl), forecast.weighted()),
                amount(total.quantile(csl), forecast.weighted()),
                lead.mean(), total.mean(), today, delivery, next, scheduled);
    }

    /**
     * Counts whole weeks from the later of firstSeen and historyFrom, with a null firstSeen
     * treated as historyFrom. 55 days gives 7 weeks, still short of MIN_WEEKS. A start after today
     * gives 0.
     */
    public static int weeksOfData(final LocalDate firstSeen, final LocalDate historyFrom, final LocalDate today) {
        final LocalDate first = firstSeen == null || firstSeen.isBefore(historyFrom) ? historyFrom : firstSeen;
        return (int) Math.max(0, ChronoUnit.DAYS.between(first, today) / 7);
    }

    public static boolean eligible(final int weeks, final int observedDays) {
        return weeks >= MIN_WEEKS && observedDays >= MIN_OBSERVED_DAYS;
    }

    // Moves the old minimum towards the target by at most a share, one pack or a fixed amount per step.
    public static BigDecimal step(final BigDecimal old, final BigDecimal target,
            final BigDecimal pack, final boolean weighted) {
        // A null target keeps the old minimum; a missing or non-positive old minimum jumps
        // straight to the target with no step limit.
        if (target == null) {
            return old;
        }
        if (old == null || old.signum() <= 0) {
            return target;
        }
        final double from = old.doubleValue();
        final double to = target.doubleValue();
        final double stepPieces = weighted ? STEP_KILOGRAMS : STEP_PIECES;
        // The cap is the largest of 30% of the old value, one pack, and 2 pieces or 0.5 kg.
        // Example: old 10, target 20, pack 6: cap = max(3, 6, 2) = 6, so the result is 16. Old 10,
        // target 4, no pack: cap 3, so the result is 7.
        final double cap = Math.max(STEP_SHARE * from, Math.max(pack == null ? 0 : pack.doubleValue(), stepPieces));
        double moved = from + Math.max(-cap, Math.min(cap, to - from));
        final double unit = weighted ? 10 : 1;
        // Rounding goes towards the old value (floor when rising, ceil when falling), so the
        // result never passes the target. Weighted articles round to tenths. The 1e-9 keeps binary
        // error from moving a value that is already exact. Weighted example: old 2.0, target 3.0:
        // cap 0.6, so 2.6.
        moved = to >= from
                ? Math.floor(moved * unit + 1e-9) / unit
                : Math.ceil(moved * unit - 1e-9) / unit;
        return BigDecimal.valueOf(moved).setScale(3, java.math.RoundingMode.HALF_UP);
    }

    /**
     * The most specific match wins: article, then group, then ALL. Among several rows of one
     * scope, the last one iterated wins. Group rows are skipped when group is null.
     */
    public static Resolved resolve(final UUID articleId, final String group, final Collection<AutoMinSwitch> switches) {
        AutoMinSwitch own = null;
        AutoMinSwitch ofGroup = null;
        AutoMinSwitch all = null;
        for (AutoMinSwitch row : switches) {
            if ("ARTICLE".equals(row.getScope()) && articleId.toString().equals(row.getScopeKey())) {
                own = row;
            } else if ("GROUP".equals(row.getScope()) && group != null && group.equals(row.getScopeKey())) {
                ofGroup = row;
            } else if ("ALL".equals(row.getScope())) {
                all = row;
            }
        }
        final AutoMinSwitch deciding = own != null ? own : ofGroup != null ? ofGroup : all;
        return deciding == null ? Resolved.NONE
                : new Resolved(deciding.isEnabled(), deciding.getScope(), deciding.getUpdatedAt());
    }

    public record Resolved(boolean enabled, String scope, Instant since) {
        /**
         * A disabled result with no timestamp, so decide reports SHADOW_OFF when no switch row
         * matches.
         */
        static final Resolved NONE = new Resolved(false, "NONE", null);
    }

    public record Decision(boolean active, String state, Instant switchedAt) {
    }

    /**
     * The order of checks matters. Off comes first. A manual change at or after the switch time
     * (or any manual change when that time is unknown) comes next, even for an eligible article.
     * Age comes last. A change at exactly the switch time counts as after it. Only AUTO carries
     * switchedAt.
     */
    public static Decision decide(final Resolved sw, final boolean eligible, final Instant manualChangedAt) {
        if (!sw.enabled()) {
            return new Decision(false, SHADOW_OFF, null);
        }
        if (manualChangedAt != null && (sw.since() == null || !manualChangedAt.isBefore(sw.since()))) {
            return new Decision(false, MANUAL_AFTER_SWITCH, null);
        }
        if (!eligible) {
            return new Decision(false, SHADOW_YOUNG, null);
        }
        return new Decision(true, AUTO, sw.since());
    }

    /**
     * A null or unknown state shows the "not calculated" label.
     */
    public static String stateText(final String state) {
        return switch (state == null ? NONE : state) {
            case SHADOW_OFF -> "Сенчест";
            case SHADOW_YOUNG -> "Сенчест (малко данни)";
            case AUTO -> "Авто";
            case MANUAL_AFTER_SWITCH -> "Ръчен (сменен на ръка)";
            default -> "Не е изчислен";
        };
    }

    /**
     * Builds the sentences in a fixed order and joins them with spaces: limits, delivery basis,
     * demand basis, data and import notes, forecast notes when there is a level, and finally the
     * state sentence.
     */
    public static String reason(final ArticleForecast forecast, final Target target,
                                final String unit, final double csl, final String supplierName,
                                final Decision decision, final int weeks, final int observedDays,
                                final BigDecimal applied) {
        // Without a unit, quantities are shown as pieces ("бр.").
        final String u = unit == null || unit.isBlank() ? "бр." : unit;
        final List<String> parts = new ArrayList<>();
        parts.add("Мин. " + OrderPlanner.num(target.min().doubleValue())
                + ", макс. " + OrderPlanner.num(target.max().doubleValue())
                + " за " + OrderPlanner.percent(csl) + "% сигурност.");
        final String who = supplierName == null || supplierName.isBlank() ? "" : ", „" + supplierName + "“";
        if (target.scheduled()) {
            parts.add("До следващата възможна доставка (" + OrderPlanner.dayText(target.delivery()) + who
                    + ") се очакват " + OrderPlanner.num(target.leadMean()) + " " + u
                    + " → мин. " + OrderPlanner.num(target.min().doubleValue())
                    + "; до по-следващата (" + OrderPlanner.dayText(target.next()) + ") - "
                    + OrderPlanner.num(target.totalMean()) + " " + u
                    + " → макс. " + OrderPlanner.num(target.max().doubleValue()) + ".");
        } else {
            parts.add("Без график на доставките" + (who.isEmpty() ? "" : " (" + supplierName + ")")
                    + " - смята се с доставка на другия ден и следваща след седмица: до "
                    + OrderPlanner.dayText(target.delivery()) + " се очакват "
                    + OrderPlanner.num(target.leadMean()) + " " + u
                    + ", до " + OrderPlanner.dayText(target.next()) + " - "
                    + OrderPlanner.num(target.totalMean()) + " " + u + ".");
        }
        // sleepingEmpty is checked before dormant, so an article with no sales and no stock is
        // never reported as dormant.
        if (forecast.sleepingEmpty()) {
            parts.add("Без продажби " + forecast.seenDays()
                    + " дни, но и без наличност - смята се "
                    + (forecast.sharedPrior() ? OrderPlanner.sharedFrom(forecast) : "по групата")
                    + ".");
        } else if (forecast.dormant()) {
            parts.add("Не се е продавал " + forecast.observedDays()
                    + " дни, докато е имало наличност.");
        } else if (forecast.level() > 0) {
            // The history source is named only under 28 observed days. Otherwise the group is
            // named when a prior level was used, except for a shared prior.
            final String start = forecast.calendar().imported() != null && forecast.observedDays() < 28
                    ? ", отчасти по историята от " + forecast.calendar().imported().source()
                    : (forecast.priorLevel() > 0 && forecast.observedDays() < 28 && !forecast.sharedPrior())
                            ? ", отчасти по групата" : "";
            parts.add("Обикновено " + OrderPlanner.num(forecast.level()) + " " + u
                    + "/ден (" + forecast.observedDays() + " дни" + start + ").");
        } else {
            parts.add("Няма продажби, от които да се съди.");
        }
        parts.addAll(OrderPlanner.dataNotes(forecast, u));
        final String imported = OrderPlanner.importNote(forecast, u);
        if (!imported.isEmpty()) {
            parts.add(imported);
        }
        // The window is rebuilt from the target's own dates, so these notes cover the same span as
        // the limits.
        if (forecast.level() > 0) {
            final OrderPlanner.Window window =
                    new OrderPlanner.Window(target.today().atStartOfDay(), target.delivery(),
                            target.next(), csl);
            final String days = OrderPlanner.weekdayNotes(forecast, window);
            if (!days.isEmpty()) {
                parts.add(days);
            }
            final String calendar = OrderPlanner.calendarNotes(forecast, window.allDays());
            if (!calendar.isEmpty()) {
                parts.add(calendar);
            }
            final String season = OrderPlanner.seasonNote(forecast, window.allDays());
            if (!season.isEmpty()) {
                parts.add(season);
            }
            final String weather = OrderPlanner.weatherNote(forecast, window.allDays());
            if (!weather.isEmpty()) {
                parts.add(weather);
            }
            final String sameDay = OrderPlanner.sameDayNote(forecast, window.allDays(), u);
            if (!sameDay.isEmpty()) {
                parts.add(sameDay);
            }
            final String event = OrderPlanner.eventNote(forecast, window.allDays(), u);
            if (!event.isEmpty()) {
                parts.add(event);
            }
            final String learned = OrderPlanner.learnedNote(forecast, window.allDays(), u);
            if (!learned.isEmpty()) {
                parts.add(learned);
            }
        }
        // The state sentence comes last, which is where switchedOffReason expects the AUTO
        // sentence.
        parts.add(stateSentence(decision, weeks, observedDays, applied, target));
        return String.join(" ", parts);
    }

    /**
     * The pattern removes the short or the stepped AUTO sentence (up to the first " на нощ.") and
     * the whitespace before it. A null reason keeps no text, and a blank author becomes the owner
     * ("собственика").
     */
    public static String switchedOffReason(final String reason, final String by, final LocalDate day) {
        final String text = reason == null ? "" : reason
                .replaceFirst("\\s*Авто: в сила е( .*? на нощ)?\\.", "").trim();
        final String who = by == null || by.isBlank() ? "собственика" : by;
        return (text.isEmpty() ? "" : text + " ") + SWITCHED_OFF_MARK + who + " на "
                + OrderPlanner.dayText(day) + " - важи ръчният минимум.";
    }

    /**
     * Detects a manual switch-off only through SWITCHED_OFF_MARK, so reasons written without it
     * are not recognised.
     */
    public static boolean switchedOffByHand(final String reason) {
        return reason != null && reason.contains(SWITCHED_OFF_MARK);
    }

    private static String stateSentence(final Decision decision, final int weeks, final int observedDays,
                                        final BigDecimal applied, final Target target) {
        // decision.state() must not be null, since a String switch throws on null; decide never
        // returns one.
        return switch (decision.state()) {
            case SHADOW_YOUNG -> "Сенчест: " + weeks + " седмици данни"
                    + (observedDays < MIN_OBSERVED_DAYS
                    ? " (" + observedDays + " дни с наличност)" : "")
                    + ", нужни са " + MIN_WEEKS + " - дотогава важи ръчният минимум.";
            case SHADOW_OFF -> "Сенчест: само се показва - включи „Авто минимум“ за артикула, групата му"
                    + " или всички.";
            case MANUAL_AFTER_SWITCH -> "Ръчен: минимумът е сменен на ръка след включването - включи отново,"
                    + " за да стане автоматичен.";
            // compareTo ignores scale, so 5 and 5.000 count as equal and give the short sentence.
            // A null applied value gives the short sentence as well.
            case AUTO -> applied == null || applied.compareTo(target.min()) == 0
                    ? "Авто: в сила е." : "Авто: в сила е " + OrderPlanner.num(applied.doubleValue())
                    + " - към " + OrderPlanner.num(target.min().doubleValue())
                    + " с не повече от 30%, една опаковка или 2 бр. на нощ.";
            default -> "";
        };
    }

    // Rounds up to whole pieces, or to tenths for weighted articles.
    private static BigDecimal amount(final double value, final boolean weighted) {
        // Example: 3.2 pieces becomes 4, and 3.0000000001 stays 3 because of the epsilon. For a
        // weighted article, 1.23 becomes 1.3.
        final double rounded = weighted ? Math.ceil(value * 10 - 1e-9) / 10 : Math.ceil(value - 1e-9);
        return BigDecimal.valueOf(Math.max(0, rounded)).setScale(3, java.math.RoundingMode.HALF_UP);
    }
}
