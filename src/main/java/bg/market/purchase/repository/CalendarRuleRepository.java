/*
 * Spring Data JPA repository for CalendarRule entities keyed by UUID, offering only the inherited
 * CRUD methods.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.CalendarRule;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CalendarRuleRepository extends JpaRepository<CalendarRule, UUID> {
}
