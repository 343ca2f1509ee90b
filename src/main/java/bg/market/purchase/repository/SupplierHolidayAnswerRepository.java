/*
 * Reads supplier holiday answers dated on or after a given day, sorted by date, either for all
 * suppliers or for a single supplier.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.SupplierHolidayAnswer;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SupplierHolidayAnswerRepository extends JpaRepository<SupplierHolidayAnswer, UUID> {

  List<SupplierHolidayAnswer> findByHolidayGreaterThanEqualOrderByHolidayAsc(LocalDate holiday);

  List<SupplierHolidayAnswer> findBySupplierIdAndHolidayGreaterThanEqualOrderByHolidayAsc(
      UUID supplierId, LocalDate holiday);
}
