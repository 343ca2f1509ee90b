package bg.market.purchase.accountant;

import java.io.IOException;
import java.io.OutputStream;

/** One file in the package. */
public interface AccountantPackagePart {

    String fileName();

    void write(AccountantPackageData data, String folder, OutputStream out) throws IOException;
}
