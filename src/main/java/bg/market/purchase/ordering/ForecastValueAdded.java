package bg.market.purchase.ordering;

import java.util.ArrayList;
import java.util.List;

/**
 * Колко всеки фактор на прогнозата променя грешката: за всеки ден очакваното се разделя на
 * фактора и грешката без него се сравнява с грешката с него. Оценката не е доказан принос:
 * няколко фактора могат да обясняват едни и същи отклонения.
 */
public final class ForecastValueAdded {

  /** Прозорец от 8 седмици. */
  static final int WINDOW_DAYS = 56;

  /** Под този брой дни оценката е ненадеждна и не се показва. */
  static final int MIN_DAYS = 28;

  /** Минимален действителен оборот за надеждна оценка. */
  static final double MIN_ACTUAL = 8.0;

  /** Под този дял от действителния оборот съставката не се споменава. */
  static final double SAID = 0.005;

  /**
   * COMPONENTS must equal the lengths of NAMES and PLURAL and cover indexes 0 to 7 of Day.factor
   * and Result.of, where index 7 is the default branch.
   */
  static final int COMPONENTS = 8;

  static final String[] NAMES = {
    "дните от седмицата",
    "еднаквите дни",
    "празниците",
    "правилата",
    "сезонът",
    "времето",
    "събитията",
    "поправките от разборите"
  };

  /** Дали името е в множествено число (за съгласуване на глагола). */
  static final boolean[] PLURAL = {true, true, true, true, false, false, true, true};

  private ForecastValueAdded() {}

  /**
   * @param sameDay факторът за еднаквите дни; {@code null} се смята за {@code 1.0}.
   */
  public record Day(
      double actual,
      double expected,
      double weekday,
      Double sameDay,
      double holiday,
      double rule,
      double season,
      double weather,
      double event,
      double learned) {

    /**
     * Any index other than 0 to 6 falls through to learned.
     */
    double factor(int component) {
      return switch (component) {
        case 0 -> weekday;
        case 1 -> sameDay == null ? 1.0 : sameDay;
        case 2 -> holiday;
        case 3 -> rule;
        case 4 -> season;
        case 5 -> weather;
        case 6 -> event;
        default -> learned;
      };
    }
  }

  /**
   * {@code null} = факторът не е действал или оценката не е надеждна.
   */
  public record Result(
      int days,
      double actual,
      Double weekday,
      Double sameDay,
      Double holiday,
      Double rule,
      Double season,
      Double weather,
      Double event,
      Double learned) {

    public static final Result NONE = new Result(0, 0, null, null, null, null, null, null, null, null);

    /** Достатъчно дни и оборот за надеждна оценка. */
    public boolean reliable() {
      return days >= MIN_DAYS && actual >= MIN_ACTUAL;
    }

    public Double of(int component) {
      return switch (component) {
        case 0 -> weekday;
        case 1 -> sameDay;
        case 2 -> holiday;
        case 3 -> rule;
        case 4 -> season;
        case 5 -> weather;
        case 6 -> event;
        default -> learned;
      };
    }
  }

  /**
   * За всеки фактор: с колко расте грешката, ако очакваното се раздели на него, като дял от
   * действителния оборот.
   */
  public static Result of(List<Day> days) {
    if (days == null || days.isEmpty()) {
      return Result.NONE;
    }
    double actual = 0;
    double with = 0;
    double[] without = new double[COMPONENTS];
    boolean[] acted = new boolean[COMPONENTS];
    for (Day day : days) {
      // Negative actual and expected values count as zero, so they neither lower the turnover nor
      // offset other days' errors.
      double y = Math.max(0, day.actual());
      double e = Math.max(0, day.expected());
      actual += y;
      with += Math.abs(y - e);
      for (int c = 0; c < COMPONENTS; c++) {
        double f = day.factor(c);
        // A factor that is zero, negative, NaN or infinite cannot be divided out. It is treated as
        // 1 and does not mark the component as active.
        if (f > 0 && Double.isFinite(f)) {
          // A factor within 1e-9 of 1 changed nothing, so it does not make the component active.
          if (Math.abs(f - 1) > 1e-9) {
            acted[c] = true;
          }
        } else {
          f = 1;
        }
        // Example: actual 12, expected 12, factor 1.2. Without the factor the error is |12 - 10| =
        // 2; with it the error is 0. The factor therefore helps by 2 / 12 ≈ 0.167.
        without[c] += Math.abs(y - e / f);
      }
    }
    // These are the same thresholds as Result.reliable, so of and helpsText agree on which results
    // count.
    boolean reliable = days.size() >= MIN_DAYS && actual >= MIN_ACTUAL;
    Double[] v = new Double[COMPONENTS];
    for (int c = 0; c < COMPONENTS; c++) {
      // A positive value means dropping the factor would raise the error. Null covers unreliable
      // data, factors that never acted, and zero turnover, which would otherwise divide by zero.
      v[c] = reliable && acted[c] && actual > 0 ? (without[c] - with) / actual : null;
    }
    return new Result(days.size(), actual, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
  }

  /**
   * Текст кои фактори намаляват и кои увеличават грешката, подредени по сила.
   *
   * <p>{@code null} = оценката липсва или не е надеждна.
   */
  public static String helpsText(Result result) {
    if (result == null || !result.reliable()) {
      return null;
    }
    List<Integer> helps = new ArrayList<>();
    List<Integer> hurts = new ArrayList<>();
    for (int i = 0; i < COMPONENTS; i++) {
      Double v = result.of(i);
      if (v == null) {
        continue;
      }
      // SAID is half a percent. Values strictly between -0.005 and 0.005 are left out of both
      // lists.
      if (v >= SAID) {
        helps.add(i);
      } else if (v <= -SAID) {
        hurts.add(i);
      }
    }
    if (helps.isEmpty() && hurts.isEmpty()) {
      return "Какво помага: нито една съставка не мести грешката с половин процент и повече.";
    }
    // Helps are sorted in descending order and hurts in ascending order, so the strongest effect
    // comes first in each list.
    helps.sort((x, y) -> Double.compare(result.of(y), result.of(x)));
    hurts.sort((x, y) -> Double.compare(result.of(x), result.of(y)));
    StringBuilder text = new StringBuilder("Какво помага: ");
    if (!helps.isEmpty()) {
      text.append(list(result, helps, "намалява", "намаляват", "грешката"));
    }
    if (!hurts.isEmpty()) {
      if (!helps.isEmpty()) {
        text.append("; ");
      }
      // The pronoun "я" refers back to "грешката", so it is used only when the helps clause has
      // already named the error.
      text.append(list(result, hurts, "увеличава", "увеличават", helps.isEmpty() ? "грешката" : "я"));
    }
    return text.append('.').toString();
  }

  /** Изброява съставките; глаголът стои само след първата, а всяка получава своя процент. */
  private static String list(
      Result result, List<Integer> components, String singular, String plural, String object) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < components.size(); i++) {
      int c = components.get(i);
      if (i > 0) {
        text.append(", ");
      }
      text.append(NAMES[c]);
      if (i == 0) {
        String verb = PLURAL[c] ? plural : singular;
        // "я" е местоимение и стои пред глагола ("я увеличава");
        // съществителното стои след него ("увеличава грешката").
        text.append(' ')
            .append("я".equals(object) ? object + " " + verb : verb + " " + object);
      }
      text.append(" с ").append(percent(result.of(c))).append('%');
    }
    return text.toString();
  }

  /** Дял като процент (0,005 = 0,5): под един процент с дроб, иначе закръглен. */
  static String percent(double share) {
    double value = Math.abs(share) * 100;
    // The sign is dropped because the verb carries the direction. Example: 0.004 becomes 0.4 and
    // is formatted with a fraction; 0.034 becomes 3.4 and is shown as "3".
    return value < 1 ? OrderPlanner.num(value) : Long.toString(Math.round(value));
  }
}
