package bg.market.purchase.repository;

import bg.market.purchase.domain.Employee;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Employees keyed by UUID, with name-sorted listings, with and without inactive ones.
 */
public interface EmployeeRepository extends JpaRepository<Employee, UUID> {

    /** Всички служители (включително неактивни), подредени по име. */
    List<Employee> findAllByOrderByFullNameAsc();

    /** Само активните служители, подредени по име. */
    List<Employee> findByActiveTrueOrderByFullNameAsc();
}
