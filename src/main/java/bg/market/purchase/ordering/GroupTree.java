/*
 * Caches the group tree read from the product service, plus article-to-group names taken from the
 * catalog. current() serves the cached tree while it is fresh, ten minutes after a good read and
 * one minute after a failed one. Only the thread that wins tryLock calls the service; the others
 * get the old value without waiting. A failed read keeps the previous tree and logs one warning
 * until the next success.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.config.ServiceCallToken;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GroupTree {

  private static final Logger log = LoggerFactory.getLogger(GroupTree.class);

  /** Прочетеното дърво важи десет минути; след неуспех се опитва пак след минута. */
  static final Duration TTL = Duration.ofMinutes(10);

  static final Duration RETRY = Duration.ofMinutes(1);

  /**
   * known tells whether the last read succeeded and picks TTL or RETRY in fresh().
   */
  private record Kept(GroupPlaces places, Instant at, boolean known) {}

  private final ProductServiceClient products;
  private Clock clock = Clock.systemDefaultZone();
  /**
   * Volatile so threads reading without the lock see the latest snapshot.
   */
  private volatile Kept kept;
  private volatile boolean warned;
  private final ReentrantLock reading = new ReentrantLock();

  public GroupTree(ProductServiceClient products) {
    this.products = products;
  }

  void setClock(Clock clock) {
    this.clock = clock;
  }

  /**
   * Дървото на групите, прочетено наново след изтичане на срока.
   *
   * <p>При неуспех връща последното прочетено или {@link GroupPlaces#UNKNOWN}, а не "няма групи".
   */
  public GroupPlaces current() {
    Kept known = kept;
    if (fresh(known)) {
      return known.places();
    }
    // Само една нишка чете; останалите ползват запомненото.
    if (!reading.tryLock()) {
      return known == null ? GroupPlaces.UNKNOWN : known.places();
    }
    try {
      // Read again under the lock, since another thread may have reloaded after the first check.
      known = kept;
      if (fresh(known)) {
        return known.places();
      }
      try {
        GroupPlaces loaded = new GroupPlaces(ServiceCallToken.asService(products::articleGroups));
        kept = new Kept(loaded, Instant.now(clock), true);
        warned = false;
        return loaded;
      } catch (RuntimeException e) {
        if (!warned) {
          warned = true;
          log.warn(
              "Заявки: групите на артикулите не се прочетоха ({}) - редовете са без група и подгрупа.",
              e.getMessage());
        }
        GroupPlaces last = known == null ? GroupPlaces.UNKNOWN : known.places();
        // Storing the failure with a new timestamp makes calls in the next minute return the old
        // tree without calling the service again.
        kept = new Kept(last, Instant.now(clock), false);
        return last;
      }
    } finally {
      reading.unlock();
    }
  }

  /**
   * Запомненото дърво, без обаждане към услугата.
   */
  public GroupPlaces cached() {
    Kept known = kept;
    return known == null ? GroupPlaces.UNKNOWN : known.places();
  }

  /** Запомня групите на артикулите от каталога. */
  void rememberCatalog(Map<UUID, ProductServiceClient.CatalogView> catalog) {
    Map<UUID, List<String>> groups = new HashMap<>();
    catalog.forEach(
        (id, article) -> {
          if (article != null && article.groupNames() != null) {
            groups.put(id, article.groupNames().stream().filter(Objects::nonNull).toList());
          }
        });
    // The whole map is swapped at once, so readers see either the old or the new snapshot.
    articleGroups = Map.copyOf(groups);
  }

  private volatile Map<UUID, List<String>> articleGroups = Map.of();

  /**
   * Групите на артикула от каталога, иначе запазената група.
   */
  List<String> groupsOf(UUID articleId, String stored) {
    List<String> names = articleId == null ? null : articleGroups.get(articleId);
    // Example: an article missing from the catalog with stored "X" gives [X]; with stored null it
    // gives an empty list.
    return names != null ? names : stored == null ? List.of() : List.of(stored);
  }

  private boolean fresh(Kept known) {
    // A good read at 10:00 stays fresh until just before 10:10; at exactly 10:10 isAfter is false
    // and the tree is reloaded.
    return known != null && known.at().plus(known.known() ? TTL : RETRY).isAfter(Instant.now(clock));
  }
}
