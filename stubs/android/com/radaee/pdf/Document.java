// Stand-in for the PDF SDK's Document (not served), backed by PDFBox. Open: 0 ok, -1 unreadable, -3 wrong password, -10 other.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {

    private PDDocument document;

    public int Open(String path, String password) {
        Close();
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return -1;
        }
        try {
            document = PDDocument.load(file, password == null ? "" : password);
            return 0;
        } catch (InvalidPasswordException e) {
            return -3;
        } catch (IOException | RuntimeException e) {
            return -10;
        }
    }

    public int GetPageCount() {
        return document.getNumberOfPages();
    }

    public float GetPageWidth(int index) {
        return size(index)[0];
    }

    public float GetPageHeight(int index) {
        return size(index)[1];
    }

    /** The largest page width and the largest page height over all pages. */
    public float[] GetPagesMaxSize() {
        float[] max = {0, 0};
        for (int i = 0; i < GetPageCount(); i++) {
            float[] size = size(i);
            max[0] = Math.max(max[0], size[0]);
            max[1] = Math.max(max[1], size[1]);
        }
        return max;
    }

    public void Close() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
            document = null;
        }
    }

    /** Width and height of the visible page area, turned by the page's rotation. */
    private float[] size(int index) {
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0
                ? new float[]{box.getWidth(), box.getHeight()}
                : new float[]{box.getHeight(), box.getWidth()};
    }
}
