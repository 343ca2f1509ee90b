package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Изгражда <b>профилите на търсенето</b> от прогнозите на артикулите: профил по баркод и
 * профил по категория (вж. {@link DemandShare}). Чист помощен клас от функции.
 *
 * <p>Профил се построява само върху надеждна извадка (стоки в оборот, достатъчно дни и продажби).
 */
public final class DemandProfiles {

    /** Минимум наблюдавани дни и продажби (бр. / кг — стоките по тегло), под които извадката е твърде шумна. */
    static final int MIN_OBSERVED_DAYS = 28;
    /**
     * Thresholds depend on the unit: weighted goods are measured in kg and need 5, piece goods
     * need 20. Either way the article also needs at least 28 observed days.
     */
    static final double MIN_SOLD_PIECES = 20;
    static final double MIN_SOLD_KG = 5;
    /** Минимум артикула в група, за да се изведе групов профил. */
    static final int MIN_GROUP_ARTICLES = 3;
    /** Минимум дни от един род (празнични/предпразнични), за да се подаде ефектът. */
    static final int MIN_CALENDAR_DAYS = 2;
    /** Таван на броя профили. */
    static final int MAX_PROFILES = 5_000;
    /** Минимум дни от седмицата с данни за годен вектор. */
    static final int MIN_KNOWN_WEEKDAYS = 4;

    /**
     * Един готов ред за подаване — профил по баркод ({@code BARCODE}) или по категория ({@code CATEGORY}).
     */
    public record Outgoing(String kind, String key, String category, boolean weighted,
                           List<Double> weekday, Double holiday, Double preHoliday, Integer rateBucket) {}

    private DemandProfiles() {}

    /**
     * Профилите за подаване без сезонна рамка.
     *
     * @param forecasts    прогнози по ID на артикула
     * @param catalog      каталожни данни по ID на артикула (състав, групи, баркодове)
     * @param billsPerDay  бележки на ден — за мащаба на ставката
     */
    static List<Outgoing> build(Map<UUID, ArticleForecast> forecasts,
                                Map<UUID, ProductServiceClient.CatalogView> catalog,
                                double billsPerDay) {
        // A null seasonTo means no seasonal frame, so rate() returns the plain level.
        return build(forecasts, catalog, billsPerDay, null);
    }

    /**
     * Същото, със сезонна рамка: когато е подаден {@code seasonTo}, дневните ставки се умножават по
     * сезонния фактор на календара за тази дата. Без рамка — равно на {@link #build(Map, Map, double)}.
     */
    static List<Outgoing> build(Map<UUID, ArticleForecast> forecasts,
                                Map<UUID, ProductServiceClient.CatalogView> catalog,
                                double billsPerDay, LocalDate seasonTo) {
        // Ред по ID: изборът при таван на списъка (MAX_PROFILES) да е стабилен между подаванията.
        List<Outgoing> barcodes = new ArrayList<>();
        // The kg|/pcs| prefix keeps weighted and piece goods of the same category in separate
        // groups, so they never mix into one profile. Insertion order follows the sorted IDs,
        // which keeps the group order stable.
        Map<String, List<ArticleForecast>> groups = new LinkedHashMap<>(); // kg|/pcs| + категория → артикули
        Map<String, String> groupNames = new LinkedHashMap<>();            // ключ → категория
        List<UUID> ids = new ArrayList<>(forecasts.keySet());
        // Map iteration order is not defined, so the IDs are sorted first. This makes the output
        // order and the MAX_PROFILES cut the same for the same input.
        ids.sort(Comparator.naturalOrder());
        for (UUID id : ids) {
            ArticleForecast forecast = forecasts.get(id);
            ProductServiceClient.CatalogView article = catalog.get(id);
            // A forecast with no catalog entry, or the reverse, is skipped here because
            // qualifies() returns false on null.
            if (!qualifies(forecast, article)) {
                continue;
            }
            String category = DemandShare.categoryKey(article.firstGroup());
            String gtin = gtin(article.barcodes());
            // An article without a valid EAN still feeds its category group below; it only gets no
            // BARCODE row.
            if (gtin != null) {
                barcodes.add(new Outgoing("BARCODE", gtin, category, forecast.weighted(),
                        weekday(forecast), holiday(forecast), preHoliday(forecast),
                        bucket(rate(forecast, seasonTo), billsPerDay)));
            }
            if (category != null) {
                String key = (forecast.weighted() ? "kg|" : "pcs|") + category;
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(forecast);
                // Both the kg| and pcs| keys map to the same plain category. One category can
                // therefore yield two CATEGORY rows with the same key that differ only in
                // weighted.
                groupNames.put(key, category);
            }
        }
        // Категорен профил за всяка група с достатъчно артикули; профил без нито едно поле се пропуска.
        // Категорните профили вървят преди баркодовите.
        List<Outgoing> out = new ArrayList<>();
        for (var entry : groups.entrySet()) {
            List<ArticleForecast> members = entry.getValue();
            if (members.size() < MIN_GROUP_ARTICLES) {
                continue;
            }
            // The key contains the unit prefix, so every member has the same weighted flag and the
            // first member stands for all.
            boolean weighted = members.get(0).weighted();
            List<Double> rates = new ArrayList<>();
            for (ArticleForecast member : members) {
                rates.add(rate(member, seasonTo));
            }
            Outgoing group = new Outgoing("CATEGORY", groupNames.get(entry.getKey()), null, weighted,
                    groupWeekday(members), groupMedian(members, true), groupMedian(members, false),
                    bucket(median(rates), billsPerDay));
            if (group.weekday() != null || group.holiday() != null
                    || group.preHoliday() != null || group.rateBucket() != null) {
                out.add(group);
            }
        }
        out.addAll(barcodes);
        // Categories come first, so truncation drops barcode profiles. The sublist is copied so
        // the caller does not get a view over the full list.
        return out.size() > MAX_PROFILES ? new ArrayList<>(out.subList(0, MAX_PROFILES)) : out;
    }

    /** Достатъчно надеждна извадка: артикулът не е съставен, в оборот е и има дни/продажби. */
    static boolean qualifies(ArticleForecast forecast, ProductServiceClient.CatalogView article) {
        if (forecast == null || article == null || article.composite()) {
            return false;
        }
        // Заспали или без ниво артикули не дават профил.
        if (forecast.dormant() || forecast.sleepingEmpty() || forecast.level() <= 0) {
            return false;
        }
        return forecast.observedDays() >= MIN_OBSERVED_DAYS
                && forecast.sold() >= (forecast.weighted() ? MIN_SOLD_KG : MIN_SOLD_PIECES);
    }

    /** Първият годен баркод (EAN-8 / EAN-13 — вж. {@link DemandShare#gtin}) измежду кодовете на артикула. */
    static String gtin(List<String> barcodes) {
        if (barcodes == null) {
            return null;
        }
        for (String code : barcodes) {
            String gtin = DemandShare.gtin(code);
            if (gtin != null) {
                return gtin;
            }
        }
        return null;
    }

    /** Седмичният образ на артикула, нормиран към средна 1; затворените и нулевите дни остават {@code null}. */
    static List<Double> weekday(ArticleForecast forecast) {
        double[] values = new double[7];
        boolean[] known = new boolean[7];
        for (int w = 0; w < 7; w++) {
            // Closed days and days with no sales are left out of the mean and come out as null.
            known[w] = !forecast.closed()[w] && forecast.weekday()[w] > 0;
            values[w] = forecast.weekday()[w];
        }
        return normalised(values, known);
    }

    /**
     * Претеглената средна на групата по ден от седмицата: всеки артикул внася седмичния си образ
     * пропорционално на нивото си. Дните, в които нито един член няма данни, остават {@code null}.
     */
    static List<Double> groupWeekday(List<ArticleForecast> members) {
        double[] sum = new double[7];
        double[] weight = new double[7];
        for (ArticleForecast member : members) {
            for (int w = 0; w < 7; w++) {
                if (!member.closed()[w] && member.weekday()[w] > 0) {
                    // Each day is level-weighted. Example: level 2 at 1.5 and level 1 at 0.9 give
                    // (3 + 0.9) / 3 = 1.3.
                    sum[w] += member.level() * member.weekday()[w];
                    weight[w] += member.level();
                }
            }
        }
        double[] values = new double[7];
        boolean[] known = new boolean[7];
        for (int w = 0; w < 7; w++) {
            known[w] = weight[w] > 0;
            values[w] = known[w] ? sum[w] / weight[w] : 0;
        }
        return normalised(values, known);
    }

    /** Нормиране на вектора към „средно = 1“; {@code null} при твърде малко известни дни. */
    private static List<Double> normalised(double[] values, boolean[] known) {
        double sum = 0;
        int count = 0;
        for (int w = 0; w < 7; w++) {
            if (known[w]) {
                sum += values[w];
                count++;
            }
        }
        // The sum check also guards the division by mean below.
        if (count < MIN_KNOWN_WEEKDAYS || sum <= 0) {
            return null;
        }
        double mean = sum / count;
        List<Double> out = new ArrayList<>(7);
        for (int w = 0; w < 7; w++) {
            // Example: known values 2, 1, 1, 4 have mean 2 and become 1.0, 0.5, 0.5, 2.0.
            out.add(known[w] ? round(values[w] / mean) : null);
        }
        return out;
    }

    /** Празничният ефект — само ако артикулът не е затворен в празник и има достатъчно празнични дни. */
    static Double holiday(ArticleForecast forecast) {
        ArticleForecast.CalendarEffects calendar = forecast.calendar();
        // A store closed on holidays has no meaningful holiday effect, so none is sent.
        return calendar.calendar() != null && !calendar.closedOnHolidays()
                && calendar.holidayDays() >= MIN_CALENDAR_DAYS
                ? round(calendar.holiday()) : null;
    }

    /** Предпразничният ефект — при достатъчно предпразнични дни. */
    static Double preHoliday(ArticleForecast forecast) {
        ArticleForecast.CalendarEffects calendar = forecast.calendar();
        return calendar.calendar() != null && calendar.preHolidayDays() >= MIN_CALENDAR_DAYS
                ? round(calendar.preHoliday()) : null;
    }

    /** Медианата на артикулните празнични/предпразнични ефекти в групата. */
    private static Double groupMedian(List<ArticleForecast> members, boolean holiday) {
        List<Double> values = new ArrayList<>();
        for (ArticleForecast member : members) {
            Double value = holiday ? holiday(member) : preHoliday(member);
            if (value != null) {
                values.add(value);
            }
        }
        // Only members that passed their own day threshold count. At least 3 such values are
        // needed, otherwise the field stays null.
        return values.size() >= MIN_GROUP_ARTICLES ? round(median(values)) : null;
    }

    /**
     * Дневната ставка на артикула; при рамка — умножена по сезонния фактор за {@code seasonTo},
     * ако той е положителен и краен.
     */
    static double rate(ArticleForecast forecast, LocalDate seasonTo) {
        if (seasonTo == null) {
            return forecast.level();
        }
        double season = forecast.calendar().seasonFactor(seasonTo);
        // A season factor that is zero, negative, NaN or infinite is ignored and the plain level
        // is used.
        return season > 0 && Double.isFinite(season) ? forecast.level() * season : forecast.level();
    }

    /**
     * Кофата на ставката, отнесена към 1000 бележки; без бележки → {@code null}.
     */
    static Integer bucket(double perDay, double billsPerDay) {
        // Example: 5 sales a day over 250 bills a day is 20 per 1000 bills, which falls in bucket
        // 24.
        return billsPerDay > 0 ? DemandShare.bucketOf(perDay / billsPerDay * 1000.0) : null;
    }

    /** Обикновена медиана (при четен брой — средно аритметичното на двата средни); 0 при празен списък. */
    static double median(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(Double::compare);
        int n = sorted.size();
        // Example: [1, 3] gives 2; [1, 2, 9] gives 2.
        return n == 0 ? 0 : (n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2);
    }

    /** Закръгляне до хилядни. */
    private static double round(double value) {
        // Halves round upward: 1.2345 becomes 1.235.
        return Math.round(value * 1000.0) / 1000.0;
    }
}
