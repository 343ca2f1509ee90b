/*
 * Spring Data JPA repository for yearly leave records, listing one employee's years in ascending
 * order.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffLeaveYear;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffLeaveYearRepository extends JpaRepository<StaffLeaveYear, UUID> {

    List<StaffLeaveYear> findByEmployeeIdOrderByYearAsc(UUID employeeId);
}
