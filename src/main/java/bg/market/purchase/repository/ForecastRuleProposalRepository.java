/*
 * Spring Data JPA repository for ForecastRuleProposal rows, filtered by location, status, rule or
 * article-location pair; each finder returns an empty list when nothing matches.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastRuleProposal;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ForecastRuleProposalRepository extends JpaRepository<ForecastRuleProposal, UUID> {
    List<ForecastRuleProposal> findByLocationId(UUID locationId);
    /**
     * Status is a plain string, matched by equality against the stored value.
     */
    List<ForecastRuleProposal> findByStatus(String status);
    List<ForecastRuleProposal> findByRuleId(UUID ruleId);
    List<ForecastRuleProposal> findByArticleIdAndLocationId(UUID articleId, UUID locationId);
}
