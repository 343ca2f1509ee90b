package bg.market.purchase.ordering;

/**
 * Разпределение на търсенето за целия срок на поръчка: Поасоново или отрицателно биномно, а при
 * голямо средно или непрекъснато търсене - гама приближение.
 */
public record HorizonDemand(double mean, double variance, boolean continuous) {

  /**
   * До това средно разпределението се брои точно; над него се ползва гама приближение.
   */
  static final double EXACT_LIMIT = 50.0;

  public static final HorizonDemand ZERO = new HorizonDemand(0, 0, false);

  public double sd() {
    return Math.sqrt(Math.max(0, variance));
  }

  /**
   * Най-малкото число с {@code P(X ≤ q) ≥ p}.
   */
  public double quantile(double p) {
    if (mean <= 0) {
      return 0;
    }
    // The level is clamped to [0.0001, 0.9999] so the normal quantile stays finite.
    double level = Math.max(0.0001, Math.min(0.9999, p));
    if (continuous) {
      return Math.max(0, gammaQuantile(level));
    }
    if (mean > EXACT_LIMIT) {
      // Subtracting 1e-9 keeps a result like 7.0000000001, which is only rounding noise, from
      // being raised to 8.
      return Math.ceil(Math.max(0, gammaQuantile(level)) - 1e-9);
    }
    // Точно сумиране на вероятностите.
    double cumulative = 0;
    // This is a safety bound on the summation. Example: mean 10 and sd 4 give 10 + 240 + 200 =
    // 450.
    int cap = (int) Math.ceil(mean + 60.0 * Math.max(1, sd()) + 200);
    Pmf pmf = new Pmf();
    for (int k = 0; k <= cap; k++) {
      cumulative += pmf.next();
      // The 1e-12 tolerance absorbs rounding error accumulated by the summation.
      if (cumulative >= level - 1e-12) {
        return k;
      }
    }
    return cap;
  }

  /**
   * {@code P(X ≤ x)}.
   */
  public double cdf(double x) {
    if (x < 0) {
      return 0;
    }
    if (mean <= 0) {
      return 1;
    }
    if (continuous) {
      return gammaCdf(x);
    }
    if (mean > EXACT_LIMIT) {
      // Adding 0.5 is a continuity correction: the discrete value k is read at k + 0.5 on the
      // continuous curve.
      return gammaCdf(Math.floor(x + 1e-9) + 0.5);
    }
    double cumulative = 0;
    int upTo = (int) Math.floor(x + 1e-9);
    Pmf pmf = new Pmf();
    for (int k = 0; k <= upTo; k++) {
      cumulative += pmf.next();
      // Rounding can push the running sum past 1.
      if (cumulative >= 1) {
        return 1;
      }
    }
    return Math.min(1, cumulative);
  }

  /**
   * Вероятност търсенето да е точно {@code k}.
   */
  double pmf(int k) {
    Pmf pmf = new Pmf();
    double p = 0;
    for (int i = 0; i <= k; i++) {
      p = pmf.next();
    }
    // For a negative k the loop does not run and the result is 0.
    return k < 0 ? 0 : p;
  }

  /**
   * Вероятностите за 0, 1, 2, ... поред, всяка от предишната (Поасон или отрицателно биномно).
   */
  private final class Pmf {
    /**
     * A variance no greater than the mean gives Poisson. Otherwise it is negative binomial: mean 4
     * and variance 8 give prob 0.5 and r 4.
     */
    private final boolean poisson = variance <= mean * (1.0 + 1e-9);
    private final double prob = poisson ? 0 : mean / variance;
    private final double r = poisson ? 0 : mean * mean / (variance - mean);
    private int k = -1;
    private double p;

    double next() {
      k++;
      if (k == 0) {
        p = poisson ? Math.exp(-mean) : Math.exp(r * Math.log(prob));
      } else if (poisson) {
        p *= mean / k;
      } else {
        // Recurrence: P(k) = P(k-1) · (k - 1 + r) / k · (1 - prob). The Poisson branch uses P(k) =
        // P(k-1) · mean / k.
        p *= ((k - 1) + r) / k * (1 - prob);
      }
      return p;
    }
  }

  /**
   * Квантил по гама приближение (Уилсън-Хилферти).
   */
  private double gammaQuantile(double p) {
    // The variance floor avoids dividing by zero when the variance is zero.
    double var = Math.max(variance, 1e-9);
    // Example: mean 100 and variance 200 give shape 50 and scale 2.
    double shape = mean * mean / var;
    double scale = var / mean;
    double z = Distributions.normalQuantile(p);
    double c = 1.0 / (9.0 * shape);
    double term = 1.0 - c + z * Math.sqrt(c);
    // At low levels with a small shape the cubed term would be zero or negative, so the quantile
    // is 0.
    if (term <= 0) {
      return 0;
    }
    return shape * scale * term * term * term;
  }

  /**
   * Функция на разпределение по същото приближение.
   */
  private double gammaCdf(double x) {
    if (x <= 0) {
      return 0;
    }
    double var = Math.max(variance, 1e-9);
    double shape = mean * mean / var;
    double scale = var / mean;
    double c = 1.0 / (9.0 * shape);
    double z = (Math.cbrt(x / (shape * scale)) - (1.0 - c)) / Math.sqrt(c);
    return Distributions.normalCdf(z);
  }
}
