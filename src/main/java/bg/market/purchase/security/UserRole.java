/*
 * Fixed set of four roles; an AuthenticatedUser carries exactly one.
 */
package bg.market.purchase.security;

public enum UserRole {
  ADMIN,
  CASHIER,
  WAREHOUSE,
  SHELF_STOCKER
}
