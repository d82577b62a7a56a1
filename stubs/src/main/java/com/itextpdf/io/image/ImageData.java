/*
 * Stand-in for iText 7's com.itextpdf.io.image.ImageData (iText may not be used for licence
 * reasons): only what PrintUtil.writeToPdf calls, backed by Apache PDFBox.
 */
package com.itextpdf.io.image;

/** The bytes of an image file (PNG) to be placed in a PDF. */
public class ImageData {
    private final byte[] data;

    ImageData(byte[] data) {
        this.data = data;
    }

    /** The image file's bytes. */
    public byte[] getData() {
        return data;
    }
}
