/*
 * Stands in for the office printer that the To-do list prints e-mail attachments on (the printer
 * named in Email Settings, a Windows printer on the shop computer). It is a javax.print lookup
 * service offering one printer, named by -Dattachment.printer.name (default "Office Printer"),
 * that takes byte documents and saves each job as a file named after the job in
 * -Dattachment.printer.dir (default /tmp/attachment-printer).
 *
 * Build, then put the folder on the program's class path:
 *   javac -d /tmp/attachment-printer-classes stubs/attachmentprinter/AttachmentPrinterStandIn.java
 *   cp -r stubs/attachmentprinter/META-INF /tmp/attachment-printer-classes/
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class AttachmentPrinterStandIn extends PrintServiceLookup {
    private static final DocFlavor[] FLAVORS = { DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE };
    private final Printer printer = new Printer(System.getProperty("attachment.printer.name", "Office Printer"),
            new File(System.getProperty("attachment.printer.dir", "/tmp/attachment-printer")));

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        // The attributes argument is ignored, so the one printer is offered whatever is asked,
        // while a javax.print lookup returns only services that can support the given attributes.
        return flavor == null || printer.isDocFlavorSupported(flavor) ? new PrintService[] { printer } : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] { printer };
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return null;
    }

    static class Printer implements PrintService {
        final String name;
        final File dir;
        int jobs;

        Printer(String name, File dir) {
            this.name = name;
            this.dir = dir;
        }

        public String getName() { return name; }
        public DocPrintJob createPrintJob() { return new Job(this); }
        public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {}
        public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {}
        public PrintServiceAttributeSet getAttributes() { return new HashPrintServiceAttributeSet(new PrinterName(name, null)); }
        @SuppressWarnings("unchecked")
        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) { return category == PrinterName.class ? (T) new PrinterName(name, null) : null; }
        public DocFlavor[] getSupportedDocFlavors() { return FLAVORS.clone(); }
        public boolean isDocFlavorSupported(DocFlavor flavor) { return FLAVORS[0].equals(flavor) || FLAVORS[1].equals(flavor); }
        public Class<?>[] getSupportedAttributeCategories() { return new Class<?>[] { JobName.class }; }
        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) { return category == JobName.class; }
        public Object getDefaultAttributeValue(Class<? extends Attribute> category) { return null; }
        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) { return null; }
        public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) { return attribute instanceof JobName; }
        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) { return null; }
        public ServiceUIFactory getServiceUIFactory() { return null; }
        public String toString() { return "Printer stand-in " + name; }
    }

    static class Job implements DocPrintJob {
        final Printer printer;

        Job(Printer printer) {
            this.printer = printer;
        }

        public PrintService getPrintService() { return printer; }
        public PrintJobAttributeSet getAttributes() { return null; }
        /**
         * Job listeners are accepted and never called, so callers get no job events, which a JDK
         * print service does report to them.
         */
        public void addPrintJobListener(PrintJobListener l) {}
        public void removePrintJobListener(PrintJobListener l) {}
        public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet a) {}
        public void removePrintJobAttributeListener(PrintJobAttributeListener l) {}

        /** Saves the document as NNNN-<job name> and logs it on standard output. */
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws javax.print.PrintException {
            try {
                Object data = doc.getPrintData();
                byte[] bytes = data instanceof byte[] ? (byte[]) data : ((InputStream) data).readAllBytes();
                Attribute jobName = attributes == null ? null : attributes.get(JobName.class);
                String name = jobName == null ? "job" : ((JobName) jobName).getValue().replaceAll("[^A-Za-z0-9._-]", "_");
                printer.dir.mkdirs();
                File file;
                synchronized (printer) {
                    file = new File(printer.dir, String.format("%04d-%s", ++printer.jobs, name));
                }
                Files.write(file.toPath(), bytes);
                System.out.println("[" + printer.name + "] printed " + file + " (" + bytes.length + " bytes)");
            } catch (Exception e) {
                throw new javax.print.PrintException(e);
            }
        }
    }
}
