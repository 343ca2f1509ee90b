/*
 * Spring Data JPA repository for leave transfers, queried by source year.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffLeaveTransfer;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffLeaveTransferRepository extends JpaRepository<StaffLeaveTransfer, UUID> {
    /**
     * Both year bounds are inclusive: 2022 to 2024 also returns the 2024 transfers.
     */
    List<StaffLeaveTransfer> findByFromYearBetween(int fromYear, int toYear);

    List<StaffLeaveTransfer> findByEmployeeIdAndFromYear(UUID employeeId, int fromYear);
}
