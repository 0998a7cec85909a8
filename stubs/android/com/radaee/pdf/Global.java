// Stand-in for the PDF SDK's Global class (no registry serves the SDK). Own code written from its caller
// heise.activity.PdfContentActivity: the PDFBox-backed Document needs no set-up or licence, so Init does nothing.
package com.radaee.pdf;

import android.content.ContextWrapper;

public final class Global {

    private Global() {
    }

    public static boolean Init(ContextWrapper context, int licenseType, String company, String mail, String serial) {
        return true;
    }
}
