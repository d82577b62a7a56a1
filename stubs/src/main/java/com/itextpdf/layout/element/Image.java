/*
 * Stand-in for iText 7's com.itextpdf.layout.element.Image (iText may not be used for licence
 * reasons): only what PrintUtil.writeToPdf calls, backed by Apache PDFBox.
 */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;

/** An image to add to a Document. */
public class Image {
    private final ImageData imageData;

    public Image(ImageData imageData) {
        this.imageData = imageData;
    }

    public ImageData getImageData() {
        return imageData;
    }
}
