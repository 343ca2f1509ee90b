/*
 * Keeps the forecast change log. note and latest write and read rows through the repository, and
 * they log runtime failures instead of throwing them. recent merges up to LIMIT of its own rows
 * with up to LIMIT minimum changes from the inventory client. It names the articles in both
 * sources from one pass over the product client's active catalog, then sorts the merged list
 * newest first and trims it to LIMIT. New rows take their timestamp from a replaceable clock,
 * which defaults to the system zone.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.ForecastChange;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.ForecastChangeRepository;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Дневник на промените в прогнозите: собствените записи плюс промените на минимумите от
 * inventory-service, слети и подредени от най-новите.
 */
@Service
public class ForecastChangeLog {

    private static final Logger log = LoggerFactory.getLogger(ForecastChangeLog.class);

    /** Видът на редовете за промени на минимумите от inventory-service. */
    public static final String MINIMUM = "MINIMUM";

    /** Колко реда да се четат и връщат. */
    static final int LIMIT = 200;

    private final ForecastChangeRepository repository;
    private final InventoryServiceClient inventory;
    private final ProductServiceClient products;
    /**
     * Left non-final so the package-private setClock can replace it; note stamps each row with
     * Instant.now of this clock.
     */
    private Clock clock = Clock.systemDefaultZone();

    public ForecastChangeLog(ForecastChangeRepository repository,
                             InventoryServiceClient inventory,
                             ProductServiceClient products) {
        this.repository = repository;
        this.inventory = inventory;
        this.products = products;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    // ---- запис -----------------------------------------------------------------------

    /** Записва ред в дневника; грешка при запис само се логва. */
    public void note(String kind, String subject, UUID articleId, String text, String by) {
        // Any RuntimeException from building or saving the row is caught, so callers never fail
        // here; a lost row leaves only the warning below.
        try {
            ForecastChange line = ForecastChange.of(kind, subject, Instant.now(clock), text, by);
            line.setArticleId(articleId);
            repository.save(line);
        } catch (RuntimeException e) {
            log.warn("Заявки: редът за дневника не се записа ({}): {}", e.getMessage(), text);
        }
    }

    // ---- reading ---------------------------------------------------------------------

    /** Последният ред от даден вид; {@code null}, ако няма или четенето не успее. */
    public ForecastChange latest(String kind) {
        try {
            // Gives the row with the greatest changedAt for the kind; an empty Optional becomes
            // null.
            return repository.findFirstByKindOrderByChangedAtDesc(kind).orElse(null);
        } catch (RuntimeException e) {
            log.warn("Заявки: последният ред „{}“ от дневника не се прочете ({}).", kind, e.getMessage());
            return null;
        }
    }

    /** Последните редове от дневника, най-новите първи. */
    public List<ForecastDtos.ChangeLine> recent() {
        List<ForecastDtos.ChangeLine> lines = new ArrayList<>();

        // Промените на минимумите от inventory-service; при грешка — без тях.
        List<InventoryServiceClient.MinChangeView> minimums;
        try {
            // Both a failed call and a null result fall back to an empty list, so the log still
            // shows its own rows.
            minimums = inventory.recentMinChanges(LIMIT);
        } catch (RuntimeException e) {
            log.warn("Заявки: промените на минимумите не се прочетоха ({}).", e.getMessage());
            minimums = List.of();
        }
        if (minimums == null) {
            minimums = List.of();
        }

        // Имената на засегнатите артикули от активния каталог.
        Map<UUID, String> names = new HashMap<>();
        // Unlike the inventory and catalog reads, this query is not wrapped in try, so its
        // exception reaches the caller.
        List<ForecastChange> own = repository.findAllByOrderByChangedAtDesc(PageRequest.of(0, LIMIT));
        for (ForecastChange change : own) {
            if (change.getArticleId() != null) {
                names.put(change.getArticleId(), null);
            }
        }
        for (InventoryServiceClient.MinChangeView change : minimums) {
            if (change != null && change.articleId() != null) {
                names.put(change.articleId(), null);
            }
        }
        // The catalog is fetched only when some row carries an article id; if the fetch fails,
        // every name stays null.
        if (!names.isEmpty()) {
            try {
                for (ProductServiceClient.CatalogView article : products.activeCatalog()) {
                    if (article != null && article.id() != null && names.containsKey(article.id())) {
                        names.put(article.id(), article.fullName());
                    }
                }
            } catch (RuntimeException e) {
                log.warn("Заявки: имената на артикулите за дневника не се прочетоха ({}).", e.getMessage());
            }
        }

        for (ForecastChange change : own) {
            lines.add(new ForecastDtos.ChangeLine(change.getChangedAt(), change.getKind(), change.getArticleId(),
                    change.getArticleId() == null ? null : names.get(change.getArticleId()), change.getText(),
                    change.getChangedBy()));
        }
        for (InventoryServiceClient.MinChangeView change : minimums) {
            if (change == null) {
                continue;
            }
            lines.add(new ForecastDtos.ChangeLine(change.changedAt(), MINIMUM, change.articleId(),
                    change.articleId() == null ? null : names.get(change.articleId()), minimumText(change),
                    change.changedBy()));
        }

        // Null timestamps count as EPOCH, so after reversal they sort last. For example, rows at
        // 10:00, null and 09:00 come out as 10:00, 09:00, null. The sort is stable, so for equal
        // times own rows stay ahead of minimum rows.
        lines.sort(Comparator.comparing((ForecastDtos.ChangeLine l) ->
                l.at() == null ? Instant.EPOCH : l.at()).reversed());
        // Up to 2 × LIMIT = 400 rows can be merged, and only the newest 200 are kept; the sublist
        // is copied into a new list.
        return lines.size() > LIMIT ? new ArrayList<>(lines.subList(0, LIMIT)) : lines;
    }

    /** Текстът на ред за промяна на минимума/максимума от inventory-service. */
    static String minimumText(InventoryServiceClient.MinChangeView change) {
        // A null kind is switched as an empty string, because a switch on a null String throws
        // NullPointerException. The three known codes map to phrases, and any other kind is shown
        // as it is.
        String what = switch (change.kind() == null ? "" : change.kind()) {
            case "AUTO_APPLIED" -> "автоматичният минимум";
            case "AUTO_OFF" -> "автоматичният минимум спря да важи";
            case "MANUAL_OVER_AUTO" -> "сменен на ръка";
            default -> change.kind() == null ? "" : change.kind();
        };
        String pair = pair(change.oldMin(), change.oldMax()) + " → " + pair(change.newMin(), change.newMax());
        // A non-blank note replaces the kind phrase entirely rather than being added to it.
        String note = change.note() == null || change.note().isBlank() ? what : change.note();
        // The result reads as the old pair, an arrow and the new pair, then " · " and the phrase
        // only when the phrase is non-empty.
        return "Мин./макс. " + pair + (note.isEmpty() ? "" : " · " + note);
    }

    /**
     * A dash marks a missing bound, and when both bounds are missing the pair collapses to a
     * single dash. Numbers are formatted by OrderPlanner.num.
     */
    private static String pair(BigDecimal min, BigDecimal max) {
        if (min == null && max == null) {
            return "—";
        }
        return (min == null ? "—" : OrderPlanner.num(min.doubleValue()))
                + " / " + (max == null ? "—" : OrderPlanner.num(max.doubleValue()));
    }
}
