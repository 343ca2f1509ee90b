package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.DemandPrior;
import bg.market.purchase.domain.DemandShareConsent;
import bg.market.purchase.repository.DemandPriorRepository;
import bg.market.purchase.repository.DemandShareConsentRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Builds the per-article {@link SharedPriors} from the local shared library
 * ({@code demand_prior} mirror). Owns the consent gate: when sharing is off
 * the prior source is {@link SharedPriors#NONE}.
 */
@Component
public class SharedPriorLibrary {

    private final DemandPriorRepository priors;
    private final DemandShareConsentRepository consents;

    public SharedPriorLibrary(DemandPriorRepository priors, DemandShareConsentRepository consents) {
        this.priors = priors;
        this.consents = consents;
    }

    /** Whether this installation has consented to sharing. */
    public boolean enabled() {
        // When no consent row exists, sharing counts as off.
        return consents.findById(DemandShareConsent.ID)
                .map(DemandShareConsent::isEnabled).orElse(false);
    }

    /**
     * The prior source for one build: barcode priors mapped to articles, and
     * category priors as they are. {@code billsPerDay} converts the community
     * {@code ratePer1000} into a per-day rate. {@link SharedPriors#NONE} when
     * sharing is off.
     */
    public SharedPriors priorsFor(Collection<ProductServiceClient.CatalogView> catalog, double billsPerDay) {
        if (!enabled()) {
            return SharedPriors.NONE;
        }
        // All mirror rows are read on each call.
        return of(priors.findAll(), catalog, billsPerDay);
    }

    /**
     * Pure mapping: each barcode prior is matched to a non-composite article
     * through the article's GTIN-normalized barcodes and its unit; category
     * priors are kept by unit and key.
     */
    static SharedPriors of(List<DemandPrior> rows, Collection<ProductServiceClient.CatalogView> catalog,
                           double billsPerDay) {
        Map<String, DemandPrior> barcodeByKey = new HashMap<>();
        Map<String, SharedPriors.Prior> categoryByKey = new HashMap<>();
        for (DemandPrior row : rows) {
            if (row == null || row.getPriorKey() == null) {
                continue;
            }
            // The unit prefix keeps weighted and piece priors with the same key apart, e.g. "kg|X"
            // versus "pcs|X".
            String unit = row.isWeighted() ? "kg|" : "pcs|";
            if ("BARCODE".equals(row.getKind())) {
                // If two rows share a unit and key, the later row wins.
                barcodeByKey.put(unit + row.getPriorKey(), row);
            } else if ("CATEGORY".equals(row.getKind())) {
                categoryByKey.put(unit + row.getPriorKey(), prior(row, billsPerDay));
            }
        }
        Map<UUID, SharedPriors.Prior> out = new HashMap<>();
        // Without barcode priors the catalogue scan is skipped. Articles with no matching GTIN get
        // no entry.
        if (!barcodeByKey.isEmpty() && catalog != null) {
            for (ProductServiceClient.CatalogView article : catalog) {
                if (article == null || article.id() == null || article.composite()) {
                    continue;
                }
                if (article.barcodes() == null) continue;
                for (String code : article.barcodes()) {
                    String gtin = DemandShare.gtin(code);
                    // The lookup uses the article's own weighted flag, so a prior matches only an
                    // article of the same unit. A barcode that DemandShare.gtin rejects is
                    // skipped.
                    DemandPrior row = gtin == null
                            ? null
                            : barcodeByKey.get((article.weighted() ? "kg|" : "pcs|") + gtin);
                    if (row != null) {
                        out.put(article.id(), prior(row, billsPerDay));  // first matching GTIN wins
                        break;
                    }
                }
            }
        }
        return new SharedPriors(out, categoryByKey);
    }

    static SharedPriors.Prior prior(DemandPrior row, double billsPerDay) {
        // Example: 25 per 1000 bills at 400 bills a day gives 25 × 400 / 1000 = 10 a day. A
        // missing rate or non-positive billsPerDay gives 0.
        double perDay = row.getRatePer1000() != null && billsPerDay > 0
                ? row.getRatePer1000().doubleValue() * billsPerDay / 1000d
                : 0d;
        return new SharedPriors.Prior(perDay, weekday(row.getWeekday()),
                row.getHoliday() == null ? null : row.getHoliday().doubleValue(),
                row.getPreHoliday() == null ? null : row.getPreHoliday().doubleValue(),
                row.getInstallations());
    }

    /**
     * The wire text of a weekday-factor vector - {@code d;d;d;d;d;d;d} Mon..Sun,
     * three decimals, an empty slot for a missing, non-finite or non-positive
     * value. Null unless there are exactly seven values. The mirror of
     * {@link #weekday}.
     */
    static String weekdayText(List<Double> values) {
        if (values == null || values.size() != 7) {
            return null;
        }
        List<String> parts = new ArrayList<>(7);
        for (Double v : values) {
            // Locale.ROOT keeps '.' as the decimal separator so weekday() can parse the text back.
            // Example: 1.2345 becomes "1.235".
            parts.add(v == null || !Double.isFinite(v) || v <= 0 ? "" : String.format(Locale.ROOT, "%.3f", v));
        }
        return String.join(";", parts);
    }

    /**
     * Parses {@link #weekdayText} and re-normalizes it to mean 1. 7 slots
     * Mon..Sun; empty, blank or unreadable slots become 1. Null when absent or
     * malformed, or when fewer than four days were measured.
     */
    static double[] weekday(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String[] parts = text.split(";", -1);
        if (parts.length != 7) {
            return null;
        }
        double[] days = new double[7];
        double sum = 0;
        int known = 0;
        for (int d = 0; d < 7; d++) {
            double v;
            try {
                v = parts[d].isBlank() ? Double.NaN : Double.parseDouble(parts[d].trim());
            } catch (NumberFormatException e) {
                v = Double.NaN;
            }
            days[d] = (!Double.isNaN(v) && Double.isFinite(v) && v > 0) ? v : Double.NaN;
            if (!Double.isNaN(days[d])) {
                sum += days[d];
                known++;
            }
        }
        // At least four of the seven days must hold a usable value.
        if (known < 4) {
            return null;
        }
        // Only known days are scaled to average 1, and missing days are then set to 1. Example:
        // "2;1;1;2;;;" has mean 1.5 and gives 1.333, 0.667, 0.667, 1.333, 1, 1, 1.
        double mean = sum / known;
        for (int d = 0; d < 7; d++) {
            days[d] = Double.isNaN(days[d]) ? 1.0 : days[d] / mean;
        }
        return days;
    }
}
