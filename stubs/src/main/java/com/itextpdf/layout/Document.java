/*
 * Stand-in for iText 7's com.itextpdf.layout.Document (iText may not be used for licence reasons):
 * only what PrintUtil.writeToPdf calls, backed by Apache PDFBox.
 */
package com.itextpdf.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.Image;

/**
 * Lays images out as iText's default does: each on an A4 page (larger when the image does not
 * fit) at the top left inside 36 pt margins, one pixel to one point. close() writes the file.
 */
public class Document {
    private static final float MARGIN = 36;
    private final PdfDocument pdfDocument;
    private final List<Image> images = new ArrayList<>();

    public Document(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public Document add(Image image) {
        images.add(image);
        return this;
    }

    public void close() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Image image : images) {
                PDImageXObject xObject = PDImageXObject.createFromByteArray(doc, image.getImageData().getData(), "image");
                float w = xObject.getWidth();
                float h = xObject.getHeight();
                PDRectangle size = new PDRectangle(Math.max(PDRectangle.A4.getWidth(), w + 2 * MARGIN),
                        Math.max(PDRectangle.A4.getHeight(), h + 2 * MARGIN));
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(xObject, MARGIN, size.getHeight() - MARGIN - h, w, h);
                }
            }
            doc.save(pdfDocument.getWriter());
        } finally {
            pdfDocument.getWriter().close();
        }
    }
}
