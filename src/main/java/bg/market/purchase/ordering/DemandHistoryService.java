/*
 * Imports per-article daily sales history from a point-of-sale program, keyed by source code and
 * location, and serves it back for forecasting. save merges each article's sparse day list and
 * dense offset form into one day map and keeps only days before today. It stores each article's
 * quantities from its first positive day as a ';'-separated string, and the open days as a '0'/'1'
 * string, replacing any earlier import of the same source and location. stored, summaries and
 * lastSales read these rows back through decode and openDays. save and delete write to the change
 * log and publish a CalendarChangedEvent when those collaborators are present.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.domain.DemandHistoryArticle;
import bg.market.purchase.domain.DemandHistorySource;
import bg.market.purchase.dto.DemandHistoryDtos;
import bg.market.purchase.repository.DemandHistoryArticleRepository;
import bg.market.purchase.repository.DemandHistorySourceRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Хранилище за историята на продажбите от касова програма (Tremol ...) в компактен
 * вид. Тя дава началната оценка за прогнозата.
 *
 * Количествата на всеки артикул се пазят от първия ден с продажба, като низ с ';'.
 * Отворените дни се пазят отделно (по 1 символ/ден).
 */
@Service
public class DemandHistoryService {

    /** Макс. разтег (дни) от първата до последната продажба в един файл ~ 5 г. */
    static final int MAX_SPAN_DAYS = 1830;
    /** Най-много артикули в едно внасяне. */
    static final int MAX_ARTICLES = 20000;

    /** Познати програми -> човешко име. Неизвестни се показват с кода си. */
    static final Map<String, String> NAMES = Map.of("TREMOL", "Tremol POS");

    /**
     * Formats dates as day.month.year for error messages and summary text.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final DemandHistorySourceRepository sources;
    private final DemandHistoryArticleRepository articles;
    /**
     * changeLog and events are checked for null before every use, so either may be absent.
     */
    private final ForecastChangeLog changeLog;
    private final ApplicationEventPublisher events;

    /** Записаната история на една програма за локацията. */
    public record Stored(String source, String sourceName, LocalDate firstDay, LocalDate lastDay,
                         Set<LocalDate> openDays, Map<UUID, Stored.Article> articles) {

        /** Продажбите на един артикул по дни, започвайки от firstDay. */
        public record Article(UUID articleId, LocalDate firstDay, double[] quantities) {
            /** Количеството за деня; 0 извън записаните дни. */
            public double on(LocalDate day) {
                // Days are counted from the article's own firstDay, so index 0 is its first sale;
                // e.g. firstDay 01.03 and day 03.03 give index 2, while a day before firstDay
                // gives a negative index and returns 0.
                long idx = ChronoUnit.DAYS.between(firstDay, day);
                return idx >= 0 && idx < quantities.length ? quantities[(int) idx] : 0.0;
            }
        }
    }

    /**
     * Gives today and the import timestamps; setClock replaces it, so day filtering and importedAt
     * follow the given clock.
     */
    private Clock clock = Clock.systemDefaultZone();

    public DemandHistoryService(DemandHistorySourceRepository sources,
                                DemandHistoryArticleRepository articles,
                                ForecastChangeLog changeLog, ApplicationEventPublisher events) {
        this.sources = sources;
        this.articles = articles;
        this.changeLog = changeLog;
        this.events = events;
    }

    void setClock(Clock clock) { this.clock = clock; }

    /** Запис/опресняване на история. */
    @Transactional
    public DemandHistoryDtos.Summary save(DemandHistoryDtos.Upload upload, String by) {
        // The source is required; it is then trimmed and upper-cased, so 'tremol ' and 'TREMOL'
        // reach the same stored rows.
        if (upload == null || upload.source() == null || upload.source().isBlank()) {
            throw new IllegalArgumentException("Посочи от коя програма е историята.");
        }
        String source = upload.source().trim().toUpperCase(Locale.ROOT);
        // The normalized code is capped at 20 characters; a longer one is rejected rather than
        // clipped.
        if (source.length() > 20) {
            throw new IllegalArgumentException("Непозната програма: " + upload.source());
        }
        // A missing location falls back to OrderPlanningService.DEFAULT_LOCATION, the same default
        // used by summaries, delete and stored.
        UUID location = upload.locationId() == null ? OrderPlanningService.DEFAULT_LOCATION
                : upload.locationId();
        // Only days strictly before today are accepted below, so the current, possibly unfinished
        // day never enters the history.
        LocalDate today = LocalDate.now(clock);

        List<DemandHistoryDtos.ArticleHistory> given =
                upload.articles() == null ? List.of() : upload.articles();
        if (given.isEmpty()) {
            throw new IllegalArgumentException("Няма продажби за внасяне.");
        }
        if (given.size() > MAX_ARTICLES) {
            throw new IllegalArgumentException("Най-много " + MAX_ARTICLES
                    + " артикула наведнъж.");
        }

        // Количествата по артикул и ден (само минали дни); дни с продажба са отворени.
        Map<UUID, TreeMap<LocalDate, Double>> byArticle = new LinkedHashMap<>();
        // Keeps the last row sent for each article id, and its names are the ones stored, while
        // days from every duplicate row are summed together.
        Map<UUID, DemandHistoryDtos.ArticleHistory> named = new HashMap<>();
        Set<LocalDate> open = new HashSet<>();
        // Declared open days count even without sales, but today and future days are dropped.
        if (upload.openDays() != null) {
            for (LocalDate d : upload.openDays()) {
                if (d != null && d.isBefore(today)) open.add(d);
            }
        }

        for (DemandHistoryDtos.ArticleHistory article : given) {
            if (article == null || article.articleId() == null) {
                throw new IllegalArgumentException("Всеки ред трябва да сочи артикул.");
            }
            named.put(article.articleId(), article);
            TreeMap<LocalDate, Double> days = byArticle.computeIfAbsent(
                    article.articleId(), k -> new TreeMap<>());
            for (DemandHistoryDtos.DayQuantity dq : article.days() == null
                    ? List.<DemandHistoryDtos.DayQuantity>of() : article.days()) {
                // Null entries and days not before today are skipped without error.
                if (dq == null || dq.day() == null || dq.quantity() == null
                        || !dq.day().isBefore(today)) continue;
                // Negative quantities are clamped to 0; such a day stays in the map with 0 but is
                // not marked open.
                double q = Math.max(0, dq.quantity().doubleValue());
                // merge sums repeats, so the same day sent twice, or in both the list and the
                // dense form, adds up.
                days.merge(dq.day(), q, Double::sum);
                if (q > 0) open.add(dq.day());
            }
            // Плътен вид: дни като отместване от from и количества на същите позиции.
            if (article.from() != null && article.offsets() != null && article.quantities() != null) {
                // Offsets and quantities are paired by position, so unequal lengths make the row
                // unreadable and abort the whole import.
                if (article.offsets().length != article.quantities().length) {
                    throw new IllegalArgumentException("Дните и количествата на артикул "
                            + article.sourceName() + " не съвпадат.");
                }
                for (int i = 0; i < article.offsets().length; i++) {
                    // Example: from 01.03 with offsets [0, 2] gives 01.03 and 03.03.
                    LocalDate day = article.from().plusDays(article.offsets()[i]);
                    // NaN quantities are skipped; BigDecimal.valueOf in encode and in the total
                    // would throw on them.
                    if (!day.isBefore(today) || Double.isNaN(article.quantities()[i])) {
                        continue;
                    }
                    double q = Math.max(0, article.quantities()[i]);
                    days.merge(day, q, Double::sum);
                    if (q > 0) open.add(day);
                }
            }
        }
        // Артикули само с нули отпадат.
        byArticle.values().removeIf(each -> each.values().stream().noneMatch(q -> q > 0));
        // After all-zero articles are dropped, at least one positive past sale must remain.
        if (byArticle.isEmpty() || open.isEmpty()) {
            throw new IllegalArgumentException("Няма продажби за внасяне.");
        }
        // first and last span every open day, declared or sold, so the stored range may start
        // before or end after any one article's sales.
        LocalDate first = open.stream().min(Comparator.naturalOrder()).orElseThrow();
        LocalDate last = open.stream().max(Comparator.naturalOrder()).orElseThrow();
        // The span counts both ends: 01.01 to 01.01 is 1 day, so up to 1830 calendar days are
        // allowed.
        if (ChronoUnit.DAYS.between(first, last) + 1 > MAX_SPAN_DAYS) {
            throw new IllegalArgumentException("Историята е най-много 5 години (тук "
                    + DAY.format(first) + " - " + DAY.format(last) + ").");
        }

        Instant now = Instant.now(clock);
        // Existing rows for this source and location, by article; each reused row is removed from
        // the map, so whatever is left afterwards belongs to articles missing from this upload.
        Map<UUID, DemandHistoryArticle> kept = new HashMap<>();
        articles.findBySourceAndLocationId(source, location)
                .forEach(a -> kept.put(a.getArticleId(), a));

        List<DemandHistoryArticle> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (var entry : byArticle.entrySet()) {
            TreeMap<LocalDate, Double> days = entry.getValue();
            // Пропускаме предницата от нули.
            LocalDate firstSale = days.entrySet().stream().filter(e -> e.getValue() > 0)
                    .map(Map.Entry::getKey).findFirst().orElseThrow();
            // The array runs from the article's first sale to the import-wide last day; e.g. first
            // sale 01.03 and last 05.03 give 5 slots.
            double[] quantities = new double[(int) ChronoUnit.DAYS.between(firstSale, last) + 1];
            double sum = 0;
            for (var day : days.tailMap(firstSale, true).entrySet()) {
                int i = (int) ChronoUnit.DAYS.between(firstSale, day.getKey());
                // A zero-quantity entry after last is not an open day, so its index can fall past
                // the array and is skipped.
                if (i < quantities.length) {
                    quantities[i] = day.getValue();
                    sum += day.getValue();
                }
            }
            DemandHistoryDtos.ArticleHistory sent = named.get(entry.getKey());
            // Reuses the stored row for this article so its id stays the same; new rows get the id
            // derived from source, location and article.
            DemandHistoryArticle row = kept.remove(entry.getKey());
            if (row == null) {
                row = DemandHistoryArticle.builder()
                        .id(DemandHistoryArticle.idFor(source, location, entry.getKey()))
                        .source(source).locationId(location).articleId(entry.getKey()).build();
            }
            row.setSourceArticle(clip(sent.sourceArticle(), 60));
            row.setSourceName(clip(sent.sourceName(), 255));
            row.setFirstDay(firstSale);
            // encode trims trailing zeros, so the stored string ends at the article's last
            // positive day.
            row.setQuantities(encode(quantities));
            // Общото се смята от точните количества, а не от закръглените.
            BigDecimal articleTotal = BigDecimal.valueOf(sum).setScale(3, RoundingMode.HALF_UP);
            row.setTotal(articleTotal);
            row.setImportedAt(now);
            rows.add(row);
            total = total.add(articleTotal);
        }
        // Артикулите, които липсват в новото внасяне, излизат от историята.
        articles.deleteAll(kept.values());
        articles.saveAll(rows);

        // One source row per source and location holds the import-wide range, open days, article
        // count and note; it is created on first import and overwritten afterwards.
        DemandHistorySource row = sources.findById(DemandHistorySource.idFor(source, location))
                .orElseGet(() -> DemandHistorySource.builder()
                        .id(DemandHistorySource.idFor(source, location))
                        .source(source).locationId(location).build());
        row.setFirstDay(first);
        row.setLastDay(last);
        row.setOpenDays(openDaysText(first, last, open));
        // Counts only the articles that had a positive past sale, not every row sent.
        row.setArticles(rows.size());
        row.setNote(clip(upload.note(), 500));
        row.setImportedBy(by);
        row.setImportedAt(now);
        sources.save(row);

        // total is the sum of the per-article totals, each already rounded to 3 decimals.
        DemandHistoryDtos.Summary summary = summary(row, total);
        // The log key is source and location joined by '|', the same key delete uses.
        if (changeLog != null) {
            changeLog.note("HISTORY", source + "|" + location, null,
                    "Внесена история от " + summary.sourceName() + ": " + summary.text(), by);
        }
        // Listeners get a CalendarChangedEvent tagged HISTORY after the rows are written.
        changed();
        return summary;
    }

    @Transactional(readOnly = true)
    public List<DemandHistoryDtos.Summary> summaries(UUID locationId) {
        UUID location = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        Map<String, BigDecimal> totals = new HashMap<>();
        // Totals come from the article rows, added up per source, with a null total counted as 0.
        for (var a : articles.findByLocationId(location)) {
            totals.merge(a.getSource(), a.getTotal() == null ? BigDecimal.ZERO : a.getTotal(),
                    BigDecimal::add);
        }
        List<DemandHistoryDtos.Summary> result = new ArrayList<>();
        // One summary per stored source row; a source with article rows but no source row is not
        // listed.
        for (DemandHistorySource row : sources.findByLocationId(location)) {
            result.add(summary(row, totals.getOrDefault(row.getSource(), BigDecimal.ZERO)));
        }
        // Newest last day first.
        result.sort(Comparator.comparing(DemandHistoryDtos.Summary::lastDay).reversed());
        return result;
    }

    /** Махане на историята от дадена програма за локацията. */
    @Transactional
    public void delete(String source, UUID locationId, String by) {
        // Normalized as in save so the lookup hits the same rows; a null source becomes an empty
        // code, which save never stores.
        String key = source == null ? "" : source.trim().toUpperCase(Locale.ROOT);
        UUID location = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        DemandHistorySource row = sources
                .findById(DemandHistorySource.idFor(key, location)).orElse(null);
        List<DemandHistoryArticle> rows = articles.findBySourceAndLocationId(key, location);
        // When nothing is stored there is no deletion, no log entry and no event.
        if (row == null && rows.isEmpty()) return;
        articles.deleteAll(rows);
        if (row != null) sources.delete(row);
        if (changeLog != null) {
            changeLog.note("HISTORY", key + "|" + location, null,
                    "Историята от " + NAMES.getOrDefault(key, key)
                            + " е махната от прогнозата.", by);
        }
        changed();
    }

    /** Историята с най-късен последен ден за локацията; null = няма. */
    @Transactional(readOnly = true)
    public Stored stored(UUID locationId) {
        UUID location = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        DemandHistorySource latest = null;
        // Picks the source row with the latest last day; on a tie the one listed first by the
        // repository is kept, since isAfter is strict.
        for (DemandHistorySource row : sources.findByLocationId(location)) {
            if (latest == null || row.getLastDay().isAfter(latest.getLastDay())) {
                latest = row;
            }
        }
        if (latest == null) {
            return null;
        }
        // LinkedHashMap keeps the repository's row order.
        Map<UUID, Stored.Article> byArticle = new LinkedHashMap<>();
        for (DemandHistoryArticle row : articles.findBySourceAndLocationId(
                latest.getSource(), location)) {
            byArticle.put(row.getArticleId(), new Stored.Article(
                    row.getArticleId(), row.getFirstDay(), decode(row.getQuantities())));
        }
        // Only the chosen source's articles are returned; other sources for the location are
        // ignored here.
        return new Stored(latest.getSource(),
                NAMES.getOrDefault(latest.getSource(), latest.getSource()), latest.getFirstDay(),
                latest.getLastDay(), openDays(latest.getFirstDay(), latest.getOpenDays()),
                byArticle);
    }

    /** Последен ден с продажба за всеки артикул от историята, без пълно декодиране. */
    @Transactional(readOnly = true)
    public Map<UUID, LocalDate> lastSales() {
        Map<UUID, LocalDate> last = new HashMap<>();
        // Reads every stored article row across all sources and locations.
        for (DemandHistoryArticle row : articles.findAll()) {
            String text = row.getQuantities();
            if (text == null || text.isEmpty() || row.getFirstDay() == null) continue;
            // Нулите в края са отрязани, затова броят ';' е отместването на последната продажба.
            long days = text.chars().filter(c -> c == ';').count();
            LocalDate day = row.getFirstDay().plusDays(days);
            // An article imported from several sources keeps its latest day.
            last.merge(row.getArticleId(), day, (a, b) -> a.isAfter(b) ? a : b);
        }
        return last;
    }

    /**
     * openDays is counted by decoding the stored '0'/'1' string, and the name falls back to the
     * raw code for unknown sources.
     */
    private DemandHistoryDtos.Summary summary(DemandHistorySource row, BigDecimal total) {
        String name = NAMES.getOrDefault(row.getSource(), row.getSource());
        int openDays = openDays(row.getFirstDay(), row.getOpenDays()).size();
        // Uses 'артикул' for exactly one article and 'артикула' otherwise.
        String text = row.getArticles() + (row.getArticles() == 1 ? " артикул" : " артикула")
                + ", продажбите от " + DAY.format(row.getFirstDay()) + " до "
                + DAY.format(row.getLastDay()) + " (" + openDays + " дни с продажби) - "
                + "начална оценка за прогнозата: всеки такъв ден тежи колкото една десета "
                + "от ден на тази каса и се забравя с всеки нов ден продажби тук.";
        return new DemandHistoryDtos.Summary(row.getSource(), name, row.getLocationId(),
                row.getFirstDay(), row.getLastDay(), openDays, row.getArticles(), total,
                row.getImportedBy(), row.getImportedAt(), text);
    }

    private void changed() {
        // With no publisher present, nothing is sent.
        if (events != null) events.publishEvent(new CalendarChangedEvent("HISTORY"));
    }

    // --- Компактен запис на дневните количества --------------------------------------

    /** Количества по дни, отрязване на нулите в края, закръгляне до хилядна.
     * Формат: десетични числа, разделени с ';'; празно място = 0. */
    static String encode(double[] quantities) {
        int last = quantities.length;
        while (last > 0 && quantities[last - 1] <= 0) last--;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < last; i++) {
            if (i > 0) text.append(';');
            // Zero days leave an empty slot between separators; e.g. [2.0, 0, 1.2345, 0] becomes
            // '2;;1.235'.
            if (quantities[i] > 0) {
                // HALF_UP to 3 decimals, then stripTrailingZeros and toPlainString, give the
                // shortest form without an exponent; e.g. 2.0 becomes '2'.
                text.append(BigDecimal.valueOf(quantities[i])
                        .setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            }
        }
        return text.toString();
    }

    /** Дали текстът вече е в каноничния вид на encode. */
    static boolean plain(String text) {
        // True when a decode-encode round trip returns the same text; e.g. '2;;1.235' is
        // canonical, but '2.0;0' is not, since it re-encodes to '2'.
        return text == null || text.isEmpty() || encode(decode(text)).equals(text);
    }

    static double[] decode(String text) {
        if (text == null || text.isEmpty()) return new double[0];
        // The -1 limit keeps trailing empty parts, so '1;' decodes to two slots rather than one.
        String[] parts = text.split(";", -1);
        double[] quantities = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].isBlank()) {
                // Unparseable parts read as 0 and negatives are clamped, so bad text yields zeros
                // instead of an exception.
                try { quantities[i] = Math.max(0, Double.parseDouble(parts[i].trim())); }
                catch (NumberFormatException ignored) { quantities[i] = 0; }
            }
        }
        return quantities;
    }

    /** Отворените дни от [first..last] като низ от '0'/'1' (1 символ/ден). */
    static String openDaysText(LocalDate first, LocalDate last, Set<LocalDate> open) {
        StringBuilder text = new StringBuilder();
        // Example: first 01.03, last 04.03 and open {01.03, 03.03} give '1010'; the length is the
        // number of days in the range.
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            text.append(open.contains(day) ? '1' : '0');
        }
        return text.toString();
    }

    static Set<LocalDate> openDays(LocalDate first, String text) {
        Set<LocalDate> open = new HashSet<>();
        if (first == null || text == null) return open;
        // Inverse of openDaysText: position i maps to first plus i days, and any character other
        // than '1' is a closed day.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '1') open.add(first.plusDays(i));
        }
        return open;
    }

    private static String clip(String text, int max) {
        if (text == null) return null;
        String trimmed = text.trim();
        // Trims before measuring, so surrounding spaces do not count toward max; a null input
        // stays null.
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }
}
