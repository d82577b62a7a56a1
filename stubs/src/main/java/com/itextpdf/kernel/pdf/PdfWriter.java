/*
 * Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfWriter (iText may not be used for licence
 * reasons): only what PrintUtil.writeToPdf calls, backed by Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The output file of a PDF, opened (and so created) at construction as in iText. */
public class PdfWriter extends FileOutputStream {
    public PdfWriter(String filename) throws FileNotFoundException {
        super(filename);
    }
}
