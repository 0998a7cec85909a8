// Stand-in for the PDF SDK's Global (not served): the PDFBox-backed Document needs no set-up, so Init does nothing.
package com.radaee.pdf;

import android.content.ContextWrapper;

public final class Global {

    private Global() {
    }

    public static boolean Init(ContextWrapper context, int licenseType, String company, String mail, String serial) {
        return true;
    }
}
