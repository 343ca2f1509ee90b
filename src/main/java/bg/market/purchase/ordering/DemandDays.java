package bg.market.purchase.ordering;

import bg.market.purchase.client.InventoryServiceClient;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns daily sales into demand estimates, flagging days the stock ledger shows as closed,
 * sold out, partly sold out or below zero.
 */
public final class DemandDays {

    private DemandDays() {
    }

    /**
     * How a day was treated. {@link #STOCKOUT} days had no stock and are censored,
     * {@link #PARTIAL} days ran out during trading and were scaled up, {@link #CLOSED} days
     * the shop did not trade and {@link #NEGATIVE} days sold below zero stock.
     */
    public enum Flag { NONE, CLOSED, STOCKOUT, PARTIAL, NEGATIVE }

    /** Upper bound on how far the sales of a partly sold-out day are scaled up. */
    static final double MAX_SCALE = 3.0;

    /** Tolerance for rounding noise in stock quantities. */
    static final double EPS = 1e-6;

    /** Trading hours in minutes since midnight, taken from {@link OrderPlanner}. */
    static final int OPENS_MINUTE = OrderPlanner.OPENS.getHour() * 60 + OrderPlanner.OPENS.getMinute();
    /**
     * shareBefore divides by CLOSES_MINUTE - OPENS_MINUTE, so closing must come after opening.
     */
    static final int CLOSES_MINUTE = OrderPlanner.CLOSES.getHour() * 60 + OrderPlanner.CLOSES.getMinute();

    /**
     * Sales and stock, one slot per day.
     *
     * @param sold       the sales of the day
     * @param open       stock at the start of the day
     * @param close      stock at the end of the day
     * @param low        the lowest stock of the day
     * @param outAt      minute the stock ran out ({@code -1} for none)
     * @param lastSaleAt minute of the last sale ({@code -1} for none)
     * @param shopOpen   whether the shop traded that day
     * @param lastOutAt  minute the stock last ran out ({@code -1} for none)
     */
    public record Input(double[] sold, double[] open, double[] close, double[] low,
                        int[] outAt, int[] lastSaleAt, boolean[] shopOpen, int[] lastOutAt) {

        public Input(double[] sold, double[] open, double[] close, double[] low,
                     int[] outAt, int[] lastSaleAt, boolean[] shopOpen) {
            // Without lastOutAt, minute() reports -1 for every day.
            this(sold, open, close, low, outAt, lastSaleAt, shopOpen, null);
        }
    }

    /**
     * The demand of each day.
     *
     * @param value     the estimated demand of the day
     * @param censored  {@code true} when the day had no stock to sell
     * @param flags     how each day was treated, see {@link Flag}
     * @param open      stock at the start of each day, {@code null} without stock data
     * @param close     stock at the end of each day, {@code null} without stock data
     */
    public record Result(double[] value, boolean[] censored, Flag[] flags, double[] open,
                         double[] close) {

        public Result(double[] value, boolean[] censored, Flag[] flags, double[] open) {
            this(value, censored, flags, open, null);
        }

        public Result(double[] value, boolean[] censored, Flag[] flags) {
            this(value, censored, flags, null, null);
        }

        /** Stock at the start of the day, or {@code null} when unknown. */
        public Double openOn(int dayIndex) {
            return open != null && dayIndex >= 0 && dayIndex < open.length
                && !Double.isNaN(open[dayIndex]) ? open[dayIndex] : null;
        }

        /** Stock at the end of the day, or {@code null} when unknown. */
        public Double closeOn(int dayIndex) {
            return close != null && dayIndex >= 0 && dayIndex < close.length
                && !Double.isNaN(close[dayIndex]) ? close[dayIndex] : null;
        }

        /** How many days were given this kind of treatment. */
        public int count(Flag flag) {
            int n = 0;
            for (Flag f : flags) {
                if (f == flag) n++;
            }
            return n;
        }
    }

    /** Demand from sales alone, without stock data. */
    public static Result plain(double[] sold, boolean[] shopOpen) {
        return of(new Input(sold, null, null, null, null, null, shopOpen));
    }

    /**
     * Builds the input from the stock ledger. Starting at {@code openingNow}, each day takes
     * its figures from the ledger entry of that day; a day without an entry keeps the stock
     * level the previous day closed with. Without an opening stock only sales are used.
     *
     * @param sold       the sales of each day
     * @param openingNow the stock at the start of the first day, {@code null} when unknown
     * @param ledger     the stock movements, keyed by day index
     * @param shopOpen   whether the shop trades, as {@link #of(Input)} expects it
     */
    public static Input fromLedger(double[] sold, BigDecimal openingNow,
                                   List<InventoryServiceClient.StockDayView> ledger,
                                   boolean[] shopOpen) {
        int days = sold.length;
        if (openingNow == null) {
            return new Input(sold, null, null, null, null, null, shopOpen);
        }
        double[] open = new double[days];
        double[] close = new double[days];
        double[] low = new double[days];
        int[] outAt = new int[days];
        int[] saleAt = new int[days];
        int[] lastOutAt = new int[days];
        Map<Integer, InventoryServiceClient.StockDayView> watched = new HashMap<>();
        if (ledger != null) {
            for (InventoryServiceClient.StockDayView view : ledger) {
                // A later view for the same day replaces an earlier one.
                if (view != null) watched.put(view.day(), view);
            }
        }
        double level = openingNow.doubleValue();
        for (int i = 0; i < days; i++) {
            InventoryServiceClient.StockDayView w = watched.get(i);
            if (w == null) {
                open[i] = level;
                close[i] = level;
                low[i] = level;
                outAt[i] = -1;
                saleAt[i] = -1;
                lastOutAt[i] = -1;
            } else {
                open[i] = number(w.open(), level);
                // A missing close falls back to open, and a missing low falls back to the smaller
                // of open and close. Low is never above open.
                close[i] = number(w.close(), open[i]);
                low[i] = Math.min(open[i], number(w.low(), Math.min(open[i], close[i])));
                outAt[i] = w.outAt() == null ? -1 : w.outAt();
                saleAt[i] = w.lastSaleAt() == null ? -1 : w.lastSaleAt();
                lastOutAt[i] = w.lastOutAt() == null ? -1 : w.lastOutAt();
                // Following days without an entry start where this one closed.
                level = close[i];
            }
        }
        return new Input(sold, open, close, low, outAt, saleAt, shopOpen, lastOutAt);
    }

    private static double number(BigDecimal value, double fallback) {
        return value == null ? fallback : value.doubleValue();
    }

    /**
     * Estimates the demand of each day. Without stock data the sales are taken as they are;
     * with it, days are walked from the last one backwards so a stretch without stock can
     * see whether a later day in it sold below zero.
     */
    public static Result of(Input in) {
        int days = in.sold().length;
        double[] estimate = new double[days];
        boolean[] censored = new boolean[days];
        Flag[] flags = new Flag[days];
        for (int i = 0; i < days; i++) {
            // Negative sales count as zero demand.
            estimate[i] = Math.max(0, in.sold()[i]);
            // Closed days keep their sales and are skipped by every correction below.
            flags[i] = open(in, i) ? Flag.NONE : Flag.CLOSED;
        }
        // With nothing but the sales there is nothing to correct.
        if (in.open() == null || in.close() == null) {
            // Copies, so changing a result never changes the input arrays.
            return new Result(estimate, censored, flags,
                in.open() == null ? null : in.open().clone(),
                in.close() == null ? null : in.close().clone());
        }
        // Whether a later day of the current stretch without incoming stock sold below zero.
        boolean saleAfter = false;
        // Walking backwards lets saleAfter carry what later days of a stretch without incoming
        // stock showed.
        for (int i = days - 1; i >= 0; i--) {
            if (!open(in, i)) continue;
            double sold = estimate[i];
            double start = in.open()[i];
            double finish = in.close()[i];
            double low = in.low() == null ? Math.min(start, finish) : in.low()[i];
            int outMin = minute(in.outAt(), i);
            int saleMin = minute(in.lastSaleAt(), i);
            int lastOutMin = minute(in.lastOutAt(), i);
            // Stock came in during the day.
            boolean reconciles = sold + finish - start > EPS;
            // Sales happened while the stock was below zero.
            boolean impossible = sold > 0
                && (low < Math.min(start, 0) - EPS
                || low < -EPS && outMin >= 0 && saleMin > outMin);
            if (impossible) {
                flags[i] = Flag.NEGATIVE;
                // Without incoming stock that day the flag stays set for earlier days; if stock
                // came in, the stretch ends here.
                saleAfter = !reconciles;
                continue;
            }
            // Positive opening stock or stock coming in ends the stretch.
            if (start > 0 || reconciles) saleAfter = false;
            if (start <= 0 && finish <= 0 && sold <= 0 && !reconciles) {
                // An empty day before a later day that sold below zero, with a negative low of its
                // own, is marked NEGATIVE rather than a censored stockout.
                if (saleAfter && low < -EPS) {
                    flags[i] = Flag.NEGATIVE;
                } else {
                    flags[i] = Flag.STOCKOUT;
                    censored[i] = true;
                }
                continue;
            }
            // !(finish > 0) also holds when close is NaN.
            if (outMin >= 0 && !(finish > 0)) {
                if (sold <= 0) {
                    flags[i] = Flag.STOCKOUT;
                    censored[i] = true;
                    continue;
                }
                // Ran out during trading: scale the sales up by the share of the day that
                // still had stock, capped at MAX_SCALE.
                int ranOut = lastOutMin >= 0 ? lastOutMin : Math.max(outMin, saleMin);
                double displayed = shareBefore(ranOut);
                // Out halfway through trading gives a share of 0.5, so 4 sold becomes 8.
                estimate[i] = Math.min(MAX_SCALE * sold, sold / displayed);
                flags[i] = Flag.PARTIAL;
            }
        }
        return new Result(estimate, censored, flags,
            in.open().clone(), in.close().clone());
    }

    /** Share of the trading day before the given minute, kept between one third and one. */
    static double shareBefore(int outMinute) {
        double share = (double) (outMinute - OPENS_MINUTE) / (CLOSES_MINUTE - OPENS_MINUTE);
        // The one-third floor keeps the scale at 3 or less. A minute before opening gives one
        // third, and one after closing gives 1.
        return Math.max(1.0 / 3.0, Math.min(1.0, share));
    }

    private static int minute(int[] minutes, int day) {
        // A missing or short array means no minute is known.
        return minutes == null || day >= minutes.length ? -1 : minutes[day];
    }

    private static boolean open(Input in, int day) {
        // Without shopOpen every day trades; days past the end of a short array count as closed.
        return in.shopOpen() == null || (day < in.shopOpen().length && in.shopOpen()[day]);
    }
}
