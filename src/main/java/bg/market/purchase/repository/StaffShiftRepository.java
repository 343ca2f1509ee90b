/*
 * Spring Data JPA repository for staff shifts, listed over an inclusive day range for all staff or
 * for one employee.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffShift;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffShiftRepository extends JpaRepository<StaffShift, UUID> {

    /**
     * Between includes both ends, so passing the same day as from and to returns that single day's
     * shifts.
     */
    List<StaffShift> findByDayBetweenOrderByDayAsc(LocalDate from, LocalDate to);

    List<StaffShift> findByEmployeeIdAndDayBetweenOrderByDayAsc(UUID employeeId, LocalDate from, LocalDate to);
}
