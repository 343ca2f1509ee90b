package bg.market.purchase.repository;

import bg.market.purchase.domain.AiPageLink;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Суровите {@code ai_page_link} редове.
 */
public interface AiPageLinkRepository extends JpaRepository<AiPageLink, UUID> {

    /**
     * Every link of one page regardless of status, newest first.
     */
    List<AiPageLink> findByPageScanIdOrderByCreatedAtDesc(UUID pageScanId);

    /**
     * Links of the given pages that have exactly the given status, in no defined order.
     */
    List<AiPageLink> findByPageScanIdInAndStatus(Collection<UUID> pageScanIds, AiPageLink.Status status);

    /** Връзките, в които някой от сканове участва като страница или като глава. */
    List<AiPageLink> findByPageScanIdInOrHeadScanIdIn(Collection<UUID> pageScanIds,
                                                      Collection<UUID> headScanIds);

    /** Връзките между дадена глава и дадена страница, най-новите първо. */
    List<AiPageLink> findByHeadScanIdAndPageScanIdOrderByCreatedAtDesc(UUID headScanId, UUID pageScanId);
}
