package bg.market.purchase.ordering;

/**
 * Класификация и прогноза за рядко търсене: SBA и TSB.
 */
public final class Intermittent {

  /**
   * Граница на средния интервал между продажбите (ADI).
   */
  static final double ADI_CUT = 1.32;

  /**
   * Граница на квадрата на коефициента на вариация на размера (CV²).
   */
  static final double CV2_CUT = 0.49;

  /**
   * Минимален брой дни с продажби.
   */
  static final int MIN_SALES = 2;

  /**
   * Минимален брой дни история.
   */
  static final int MIN_DAYS = 14;

  /**
   * Стойности на alpha, между които се избира.
   */
  static final double[] ALPHAS = {0.10, 0.20};

  /**
   * Стойности на beta за TSB.
   */
  static final double[] BETAS = {0.05, 0.10};

  public static final String SBA = "SBA";
  public static final String TSB = "TSB";

  public enum DemandClass {
    /**
     * Няма продажби.
     */
    NONE,
    /**
     * Чести продажби с постоянен размер.
     */
    SMOOTH,
    /**
     * Чести продажби с променлив размер.
     */
    ERRATIC,
    /**
     * Редки продажби с постоянен размер.
     */
    INTERMITTENT,
    /**
     * Редки продажби с променлив размер.
     */
    LUMPY;

    /**
     * Дали продажбите са редки.
     */
    public boolean sporadic() {
      return this == INTERMITTENT || this == LUMPY;
    }
  }

  /**
   * Резултат от класификацията.
   */
  public record Classification(
      int days, int sales, double adi, double cv2, double meanSize, DemandClass demandClass) {}

  /**
   * Избраният метод с параметрите и средната квадратична грешка.
   */
  public record Fit(String method, double rate, double alpha, double beta, double mse) {}

  private Intermittent() {}

  /**
   * Класифицира търсенето по ADI и CV² на дните с продажби.
   */
  public static Classification classify(double[] y) {
    // An empty array has no sales and is classified NONE with zero days.
    int days = y.length;
    int sales = 0;
    double sum = 0;
    double squares = 0;
    for (double v : y) {
      if (v > 0) {
        sales++;
        sum += v;
        squares += v * v;
      }
    }
    if (sales == 0) {
      return new Classification(days, 0, Double.POSITIVE_INFINITY, 0, 0, DemandClass.NONE);
    }
    double mean = sum / sales;
    // This is the population variance of sale sizes, clamped at zero against rounding.
    double variance = Math.max(0, squares / sales - mean * mean);
    double cv2 = mean > 0 ? variance / (mean * mean) : 0;
    // Example: 28 days with 7 sales give ADI 4, which is above ADI_CUT.
    double adi = (double) days / sales;
    DemandClass demandClass;
    // A value equal to a cutoff goes to the sparser or more variable class.
    if (adi < ADI_CUT) {
      demandClass = cv2 < CV2_CUT ? DemandClass.SMOOTH : DemandClass.ERRATIC;
    } else {
      demandClass = cv2 < CV2_CUT ? DemandClass.INTERMITTENT : DemandClass.LUMPY;
    }
    return new Classification(days, sales, adi, cv2, mean, demandClass);
  }

  /**
   * Дали методите за рядко търсене са приложими.
   */
  public static boolean applies(Classification c) {
    return c.demandClass().sporadic() && c.sales() >= MIN_SALES && c.days() >= MIN_DAYS;
  }

  /**
   * Прогноза по SBA.
   */
  public static double sba(double[] y, double alpha) {
    return run(y, alpha, 0, false).rate;
  }

  /**
   * Прогноза по Кростън, без корекцията на SBA.
   */
  static double croston(double[] y, double alpha) {
    State state = run(y, alpha, 0, false);
    return state.p > 0 ? state.z / state.p : 0;
  }

  /**
   * Прогноза по TSB.
   */
  public static double tsb(double[] y, double alpha, double beta) {
    return run(y, alpha, beta, true).rate;
  }

  private static final class State {
    double z;
    double p;
    double pi;
    double rate;
    double squaredErrors;
    int errors;
  }

  /**
   * Изглажда реда от първата продажба нататък и събира грешките на прогнозата една стъпка напред.
   */
  private static State run(double[] y, double alpha, double beta, boolean tsb) {
    State s = new State();
    int first = -1;
    for (int i = 0; i < y.length; i++) {
      if (y[i] > 0) {
        first = i;
        break;
      }
    }
    if (first < 0) {
      return s;
    }
    // Initialisation example: a first sale at index 3 gives p = 4 and pi = 0.25.
    s.z = y[first];
    s.p = first + 1;
    s.pi = 1.0 / (first + 1);
    s.rate = rate(s, alpha, tsb);
    // Gap counts the days since the last sale. Only SBA resets and uses it.
    int gap = 0;
    for (int i = first + 1; i < y.length; i++) {
      double value = Math.max(0, y[i]);
      // The error is taken against the forecast made before this day's update, i.e. one step
      // ahead.
      double error = value - s.rate;
      s.squaredErrors += error * error;
      s.errors++;
      gap++;
      if (tsb) {
        // In TSB, pi is updated every day, so the forecast decays during long gaps. In SBA it
        // stays unchanged on days without a sale.
        s.pi += beta * ((value > 0 ? 1 : 0) - s.pi);
        // Размерът се обновява само в дни с продажба.
        if (value > 0) {
          s.z += alpha * (value - s.z);
        }
      } else if (value > 0) {
        s.z += alpha * (value - s.z);
        s.p += alpha * (gap - s.p);
        gap = 0;
      }
      s.rate = rate(s, alpha, tsb);
    }
    return s;
  }

  private static double rate(State s, double alpha, boolean tsb) {
    if (tsb) {
      return s.pi * s.z;
    }
    // This is the SBA bias factor. Example: alpha 0.1, z 6 and p 3 give 0.95 · 2 = 1.9.
    return s.p > 0 ? (1.0 - alpha / 2.0) * s.z / s.p : 0;
  }

  /**
   * Избира метода и параметрите с най-малка средна квадратична грешка; при равенство остава SBA.
   */
  public static Fit fit(double[] y) {
    Fit best = null;
    for (double alpha : ALPHAS) {
      State s = run(y, alpha, 0, false);
      Fit fit =
          new Fit(SBA, s.rate, alpha, 0, s.errors == 0 ? 0 : s.squaredErrors / s.errors);
      if (best == null || fit.mse() < best.mse() - 1e-12) {
        best = fit;
      }
    }
    for (double alpha : ALPHAS) {
      for (double beta : BETAS) {
        State s = run(y, alpha, beta, true);
        Fit fit =
            new Fit(TSB, s.rate, alpha, beta, s.errors == 0 ? 0 : s.squaredErrors / s.errors);
        // This relies on the SBA loop having already set best, since ALPHAS is not empty. TSB must
        // beat it by more than 1e-12, so a tie keeps SBA.
        if (fit.mse() < best.mse() - 1e-12) {
          best = fit;
        }
      }
    }
    return best;
  }
}
