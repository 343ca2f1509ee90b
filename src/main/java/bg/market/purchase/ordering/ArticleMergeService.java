/*
 * Merges one article into another inside a single transaction. `merge` uses `repoint` for entity
 * types whose `articleId` can simply change, and `moveDemandHistory` and `moveProposalLines` for
 * rows that may collide with rows the kept article already owns. It then deletes the merged
 * article's learned forecast rows. Every lookup goes through `rows`, and every change is made on
 * entities managed by the shared EntityManager, so all of it lands at commit or rolls back
 * together.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.domain.DemandHistoryArticle;
import bg.market.purchase.domain.DemandHistorySource;
import bg.market.purchase.domain.ForecastAccuracy;
import bg.market.purchase.domain.ForecastChange;
import bg.market.purchase.domain.ForecastIssued;
import bg.market.purchase.domain.ForecastLearning;
import bg.market.purchase.domain.ForecastLearningState;
import bg.market.purchase.domain.ForecastPostMortem;
import bg.market.purchase.domain.ForecastRuleProposal;
import bg.market.purchase.domain.OrderProposal;
import bg.market.purchase.domain.OrderProposalLine;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseOrderLine;
import bg.market.purchase.domain.SupplierReturnLine;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Folds one article into another on THIS service's books: invoice, order and return lines,
 * forecast changes and rule proposals are repointed to the kept id; imported history and lines of
 * open order proposals are merged into the kept article's; learned forecast rows of the merged
 * article are removed.
 */
@Service
public class ArticleMergeService {

    /**
     * Every query, find, persist and remove in this class goes through this context, so all of it
     * joins the transaction of `merge`.
     */
    @PersistenceContext
    private EntityManager em;

    /** Move everything of {@code mergedId} into {@code keepId}; returns what moved, for the audit. */
    @Transactional
    public Map<String, Integer> merge(UUID keepId, UUID mergedId) {
        // Without this check, rows would be repointed to the same id and then `rows(learned,
        // mergedId)` would delete the kept article's own learned rows.
        if (keepId.equals(mergedId)) {
            throw new IllegalArgumentException("Артикулът не може да се слее сам със себе си.");
        }
        // A LinkedHashMap keeps the audit entries in the order the steps run.
        Map<String, Integer> moved = new LinkedHashMap<>();
        count(moved, "редове на доставки", repoint(PurchaseInvoiceLine.class, mergedId, keepId, PurchaseInvoiceLine::setArticleId));
        count(moved, "редове на поръчки", repoint(PurchaseOrderLine.class, mergedId, keepId, PurchaseOrderLine::setArticleId));
        count(moved, "редове на върнати стоки", repoint(SupplierReturnLine.class, mergedId, keepId, SupplierReturnLine::setArticleId));
        // History and open proposal lines get dedicated moves because the kept article may already
        // have a row with the same derived id.
        count(moved, "история от старата програма", moveDemandHistory(keepId, mergedId));
        count(moved, "редове на заявки", moveProposalLines(keepId, mergedId));
        count(moved, "промени на прогнозата", repoint(ForecastChange.class, mergedId, keepId, ForecastChange::setArticleId));
        count(moved, "предложени правила", repoint(ForecastRuleProposal.class, mergedId, keepId, ForecastRuleProposal::setArticleId));
        // The merged article's learned rows are dropped, not moved.
        for (Class<?> learned : List.of(ForecastAccuracy.class, ForecastLearning.class,
                ForecastLearningState.class, ForecastIssued.class, ForecastPostMortem.class)) {
            rows(learned, mergedId).forEach(em::remove);
        }
        return moved;
    }

    private int moveDemandHistory(UUID keepId, UUID mergedId) {
        int count = 0;
        // The kept article's counterpart is looked up by the id derived from the same source and
        // location, with `keepId` in place of the merged id.
        for (DemandHistoryArticle theirs : rows(DemandHistoryArticle.class, mergedId)) {
            DemandHistoryArticle mine = em.find(DemandHistoryArticle.class,
                    DemandHistoryArticle.idFor(theirs.getSource(), theirs.getLocationId(), keepId));
            // Only two plain histories can be added; otherwise the merged row stays where it is.
            if (mine != null && (!DemandHistoryService.plain(mine.getQuantities())
                    || !DemandHistoryService.plain(theirs.getQuantities()))) {
                continue;
            }
            // With no counterpart, a fresh row is persisted under an id derived from `keepId`,
            // copying the merged row's values, instead of changing `articleId` on the existing
            // row.
            if (mine == null) {
                em.persist(DemandHistoryArticle.builder().id(DemandHistoryArticle.idFor(theirs.getSource(), theirs.getLocationId(), keepId))
                        .source(theirs.getSource()).locationId(theirs.getLocationId()).articleId(keepId)
                        .sourceArticle(theirs.getSourceArticle()).sourceName(theirs.getSourceName())
                        .firstDay(theirs.getFirstDay()).quantities(theirs.getQuantities())
                        .total(theirs.getTotal()).importedAt(theirs.getImportedAt()).build());
            } else {
                addDays(mine, theirs);
                // two rows of the same import became one: the source counts one article less
                em.createQuery("select s from DemandHistorySource s where s.source = :source and s.locationId = :location",
                        DemandHistorySource.class)
                        .setParameter("source", theirs.getSource()).setParameter("location", theirs.getLocationId())
                        .getResultList().forEach(s -> s.setArticles(Math.max(0, s.getArticles() - 1)));
            }
            // Both merged and copied rows are removed and counted; rows skipped above stay under
            // the merged id and are not counted.
            em.remove(theirs);
            count++;
        }
        return count;
    }

    /** Adds {@code theirs} into {@code mine} day by day, aligned on each history's first day. */
    static void addDays(DemandHistoryArticle mine, DemandHistoryArticle theirs) {
        // Both arrays are laid on a shared timeline starting at the earlier first day. For
        // example, mine starts on the 10th with [1,2,3] and theirs on the 8th with [5,5,5,5]:
        // first is the 8th, fromA=2, fromB=0, and the sum has length max(5,4)=5, giving
        // [5,5,6,7,3]. A day covered by neither history stays 0.
        LocalDate first = mine.getFirstDay().isBefore(theirs.getFirstDay())
                ? mine.getFirstDay() : theirs.getFirstDay();
        double[] a = DemandHistoryService.decode(mine.getQuantities());
        double[] b = DemandHistoryService.decode(theirs.getQuantities());
        int fromA = (int) ChronoUnit.DAYS.between(first, mine.getFirstDay());
        int fromB = (int) ChronoUnit.DAYS.between(first, theirs.getFirstDay());
        double[] sum = new double[Math.max(fromA + a.length, fromB + b.length)];
        for (int i = 0; i < a.length; i++) {
            sum[fromA + i] += a[i];
        }
        for (int i = 0; i < b.length; i++) {
            sum[fromB + i] += b[i];
        }
        mine.setFirstDay(first);
        mine.setQuantities(DemandHistoryService.encode(sum));
        // The total is the sum of the two stored totals, with null counted as zero and rounded to
        // three places; it is not recomputed from the summed array.
        BigDecimal total = (mine.getTotal() == null ? BigDecimal.ZERO : mine.getTotal())
                .add(theirs.getTotal() == null ? BigDecimal.ZERO : theirs.getTotal());
        mine.setTotal(total.setScale(3, RoundingMode.HALF_UP));
    }

    private int moveProposalLines(UUID keepId, UUID mergedId) {
        int count = 0;
        for (OrderProposalLine theirs : rows(OrderProposalLine.class, mergedId)) {
            OrderProposal proposal = theirs.getProposal();
            // Lines in closed proposals are neither moved nor counted and keep the merged id.
            if (proposal.isClosed()) {
                continue; // a closed proposal keeps the article that was ordered
            }
            // This finds the kept article's own line in the same proposal, if it has one.
            OrderProposalLine mine = proposal.getLines().stream()
                    .filter(l -> keepId.equals(l.getArticleId())).findFirst().orElse(null);
            if (mine != null) {
                // both articles were asked in one order: the quantities become one order
                mine.setQuantity(nz(mine.getQuantity()).add(nz(theirs.getQuantity())));
                mine.setEdited(mine.isEdited() || theirs.isEdited());
            } else {
                // A copy with an id derived from the proposal id and `keepId` replaces the line,
                // keeping every other value as it was.
                proposal.getLines().add(copyFor(theirs, keepId));
            }
            proposal.getLines().remove(theirs); // the merged article's line leaves the proposal
            // Totals are recounted after the line set changed, and the revision goes up once for
            // each moved line.
            OrderPlanningService.recount(proposal);
            proposal.setRevision(proposal.getRevision() + 1);
            count++;
        }
        return count;
    }

    /** The line's picture under the kept id: the old row is removed, so the numbers are carried over. */
    private static OrderProposalLine copyFor(OrderProposalLine l, UUID keepId) {
        // Only the id and `articleId` differ from the source line; recommended, quantity, flags,
        // price and sort order are carried over unchanged.
        return OrderProposalLine.builder().id(OrderProposalLine.idFor(l.getProposal().getId(), keepId))
                .proposal(l.getProposal()).articleId(keepId).articleName(l.getArticleName()).unit(l.getUnit())
                .groupName(l.getGroupName()).onHand(l.getOnHand()).negativeStock(l.isNegativeStock())
                .onOrder(l.getOnOrder()).overdueQuantity(l.getOverdueQuantity())
                .minQty(l.getMinQty()).maxQty(l.getMaxQty()).manualMin(l.getManualMin()).manualMax(l.getManualMax())
                .forecastLead(l.getForecastLead()).forecastTotal(l.getForecastTotal())
                .recommended(l.getRecommended()).quantity(l.getQuantity())
                .packSize(l.getPackSize()).packLabel(l.getPackLabel()).confidence(l.getConfidence())
                .manualFloor(l.isManualFloor()).flag(l.getFlag()).flagNote(l.getFlagNote())
                .edited(l.isEdited()).explanation(l.getExplanation()).unitPrice(l.getUnitPrice())
                .sortOrder(l.getSortOrder()).build();
    }

    /**
     * All rows of the type that have the `from` id are loaded and given the `to` id in place; the
     * result is 0 when there are none.
     */
    private <T> int repoint(Class<T> type, UUID from, UUID to, BiConsumer<T, UUID> set) {
        List<T> rows = rows(type, from);
        rows.forEach(row -> set.accept(row, to));
        return rows.size();
    }

    private <T> List<T> rows(Class<T> type, UUID articleId) {
        // The entity name is taken from the class's simple name, so each type passed in must be
        // mapped under that name and have an `articleId` attribute.
        return em.createQuery("select e from " + type.getSimpleName() + " e where e.articleId = :a", type)
                .setParameter("a", articleId).getResultList();
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Zero counts are left out, so the audit lists only categories in which something moved.
     */
    private static void count(Map<String, Integer> moved, String what, int count) {
        if (count > 0) {
            moved.put(what, count);
        }
    }
}
