/*
 * Spring Data JPA repository for CalendarMovedDay entities keyed by UUID, offering only the
 * inherited CRUD methods.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.CalendarMovedDay;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CalendarMovedDayRepository extends JpaRepository<CalendarMovedDay, UUID> {
}
