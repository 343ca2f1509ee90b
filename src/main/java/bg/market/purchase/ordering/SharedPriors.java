package bg.market.purchase.ordering;

import java.util.Map;
import java.util.UUID;

/**
 * Споделени априори, агрегирани от сървъра - по артикул и по група.
 */
public record SharedPriors(Map<UUID, SharedPriors.Prior> articles, Map<String, SharedPriors.Prior> groups) {

    public static final SharedPriors NONE = new SharedPriors(Map.of(), Map.of());

    /** Един споделен образец: дял, форма по дни от седмицата и празници, брой инсталации. */
    public record Prior(double rate, double[] weekday, Double holiday, Double preHoliday, int installations) {

        /** Образец изобщо няма, когато нито един от трите не е наблюдаван. */
        boolean hasShape() {
            return weekday != null || holiday != null || preHoliday != null;
        }
    }

    public Prior article(UUID articleId) {
        // A null map or id gives null without a lookup; the Map.of() maps in NONE throw on a null
        // key.
        return articles == null || articleId == null ? null : articles.get(articleId);
    }

    public Prior group(String group, boolean weighted) {
        String key = DemandShare.groupKey(weighted, group);
        // A null key from groupKey gives null for the same reason.
        return key == null || groups == null ? null : groups.get(key);
    }

    public boolean isEmpty() {
        return (articles == null || articles.isEmpty()) && (groups == null || groups.isEmpty());
    }
}
