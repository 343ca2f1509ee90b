/*
 * Defines one file of the accountant package: its name, and a method that writes its bytes from
 * the package data.
 */
package bg.market.purchase.accountant;

import java.io.IOException;
import java.io.OutputStream;

/** One file in the package. */
public interface AccountantPackagePart {

    String fileName();

    void write(AccountantPackageData data, String authorization, OutputStream out) throws IOException;
}
