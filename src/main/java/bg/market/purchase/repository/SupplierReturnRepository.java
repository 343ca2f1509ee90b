/*
 * Stores supplier returns and reads their protocol numbers and confirmed lines, ordered by
 * confirmation time from oldest to newest.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.SupplierReturn;
import bg.market.purchase.domain.SupplierReturnLine;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SupplierReturnRepository extends JpaRepository<SupplierReturn, UUID> {

  List<SupplierReturn> findAllByOrderByCreatedAtDesc();

  /**
   * Matches by prefix with LIKE, so a '%' or '_' inside the prefix acts as a wildcard and is not
   * matched literally.
   */
  @Query("select r.protocolNumber from SupplierReturn r where r.protocolNumber like concat(:prefix, '%')")
  List<String> findProtocolNumbersStartingWith(@Param("prefix") String prefix);

  /**
   * The join fetch loads each line's parent return in the same query, so reading the return
   * afterwards needs no separate load.
   */
  @Query("select l from SupplierReturnLine l join fetch l.supplierReturn r "
      + "where l.articleId = :articleId and r.status = bg.market.purchase.domain.SupplierReturnStatus.CONFIRMED "
      + "order by r.confirmedAt asc")
  List<SupplierReturnLine> findConfirmedLinesOfArticle(@Param("articleId") UUID articleId);

  /**
   * The window is half-open: a confirmedAt equal to from is included and one equal to to is
   * excluded, so back-to-back windows never count a line twice.
   */
  @Query("select l from SupplierReturnLine l join fetch l.supplierReturn r "
      + "where r.status = bg.market.purchase.domain.SupplierReturnStatus.CONFIRMED "
      + "and r.confirmedAt >= :from and r.confirmedAt < :to "
      + "order by r.confirmedAt asc")
  List<SupplierReturnLine> findConfirmedLinesBetween(@Param("from") Instant from, @Param("to") Instant to);
}
