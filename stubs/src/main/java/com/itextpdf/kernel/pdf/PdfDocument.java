/*
 * Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfDocument (iText may not be used for licence
 * reasons): only what PrintUtil.writeToPdf calls, backed by Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

/** A PDF being written to a PdfWriter. */
public class PdfDocument {
    private final PdfWriter writer;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PdfWriter getWriter() {
        return writer;
    }
}
