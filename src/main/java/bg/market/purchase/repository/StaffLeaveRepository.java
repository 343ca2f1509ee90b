/*
 * Spring Data JPA access to staff leave records, listed per employee or in full by start day, plus
 * a query for uncancelled leaves that overlap a period.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffLeave;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StaffLeaveRepository extends JpaRepository<StaffLeave, UUID> {

    /**
     * Sorted by fromDay ascending; the list is empty when the employee has no leave.
     */
    List<StaffLeave> findByEmployeeIdOrderByFromDayAsc(UUID employeeId);

    List<StaffLeave> findAllByOrderByFromDayAsc();

    // неотменените отсъствия, застъпващи периода
    @Query("SELECT l FROM StaffLeave l WHERE l.cancelledAt IS NULL "
            + "AND l.fromDay <= :to AND l.toDay >= :from ORDER BY l.fromDay")
    List<StaffLeave> findActiveTouching(@Param("from") LocalDate from,
                                        @Param("to") LocalDate to);
}
