/*
 * Spring Data JPA repository for leave requests, with status filters, counts and listings ordered
 * by request time.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffLeaveRequest;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffLeaveRequestRepository extends JpaRepository<StaffLeaveRequest, UUID> {

    /**
     * Oldest request first, unlike the other two listings, which put the newest first.
     */
    List<StaffLeaveRequest> findByStatusOrderByRequestedAtAsc(String status);

    List<StaffLeaveRequest> findAllByOrderByRequestedAtDesc();

    List<StaffLeaveRequest> findByEmployeeIdOrderByRequestedAtDesc(UUID employeeId);

    long countByStatus(String status);
}
