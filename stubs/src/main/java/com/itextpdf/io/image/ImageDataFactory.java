/*
 * Stand-in for iText 7's com.itextpdf.io.image.ImageDataFactory (iText may not be used for licence
 * reasons): only what PrintUtil.writeToPdf calls, backed by Apache PDFBox.
 */
package com.itextpdf.io.image;

/** Makes ImageData from the bytes of an image file. */
public final class ImageDataFactory {
    private ImageDataFactory() {}

    public static ImageData create(byte[] bytes) {
        return new ImageData(bytes);
    }
}
