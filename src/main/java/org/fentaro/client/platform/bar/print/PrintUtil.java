/*
 * Sends receipt and label content to printers in three ways: raw printer bytes over a TCP socket
 * to port 9100, bytes over the first serial port found, and print jobs through the operating
 * system's print service using command files kept in the PIM directory. Text goes out either
 * message by message through sendContentOutThroughStream, which turns marker strings such as "cut"
 * or "BigFont" into stored Command byte arrays, or drawn into an image that getImageBytes turns
 * into raster bytes, or that is printed as a PNG and saved as a PDF. The static defaultService is
 * filled lazily by checkPrinter and read by every OS-driver path. Several methods overwrite bytes
 * inside the shared Command arrays, so later writes of those arrays carry the new values. Helpers
 * also split reference text into reference numbers, date references and old money amounts.
 */
package org.fentaro.client.platform.bar.print;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Image;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class PrintUtil {
  /**
   * A message equal to this after trimming makes sendContentOutThroughStream write the cut command
   * instead of text.
   */
  public static final String CUT = "cut"; //NOI18N
  /**
   * Marks a reference number inside a message. Socket and serial printing drop a message whose
   * reference equals the first message minus its first character, and initContentForEachRef splits
   * on it.
   */
  public static final String REF_TO = "#ref to:"; //NOI18N
  /**
   * initDateRef takes the text after the last occurrence of this marker as a date reference.
   */
  public static final String DATE_REF = "*date_ref:"; //NOI18N
  /**
   * These four markers are split out by initOldMoneys only when they appear in this order after a
   * reference, each one searched for only inside the text that follows the one before it.
   */
  public final static String OLD_SUBTOTAL = "*Old Subtotal:";
  public final static String OLD_GST = "*Old GST:";
  public final static String OLD_QST = "*Old QST:";
  public final static String OLD_TOTAL = "*Old Total:";
  /**
   * A copy-on-write list, so the loop in checkErrorPrinterList walks a snapshot and entries added
   * or removed meanwhile cannot make it throw.
   */
  public static List<String> errorPrinterList = new CopyOnWriteArrayList<String>();
  /**
   * Number of attempts each doWebSocketPrint overload makes before giving up.
   */
  private static final int SOCKET_PRINT_RETRY_TIMES = 3;
  /**
   * Base delay. sleepBeforeRetry multiplies it by the attempt number, giving 350 ms after the
   * first failure and 700 ms after the second.
   */
  private static final int SOCKET_PRINT_RETRY_DELAY_MS = 350;

  /**
   * Timeout for {@link InetAddress#isReachable(int)} based on printer wait time.
   *
   * @return the timeout value
   */
  private static int getPrinterReachabilityTimeoutMs() {
    // At least one second, and a larger configured wait wins: a wait of 2500 ms gives 2500, a wait
    // of 200 ms gives 1000.
    return Math.max(1000, BarOption.getPrinterMinWaiTime());
  }

  /**
   * Socket read/connect timeout based on printer wait time.
   *
   * @return the timeout value
   */
  private static int getPrinterSocketTimeoutMs() {
    // At least three seconds. The same value bounds both the connect and each blocking read on the
    // socket.
    return Math.max(3000, BarOption.getPrinterMinWaiTime());
  }

  /**
   * Checks whether the printer answers within the reachability timeout, logging failures.
   *
   * @return true if the printer is reachable
   */
  private static boolean isPrinterReachable(InetAddress inet, String ip, int attempt) {
    try {
      // A false result only means no answer arrived within the timeout; the address itself was
      // already checked by the caller.
      if (inet.isReachable(getPrinterReachabilityTimeoutMs())) {
        return true;
      }
      L.e("PrintService", "printer is not reachable, attempt " + attempt + ", ip: " + ip, null);
    } catch (IOException ioe) {
      L.e("PrintService", "failed to reach printer, attempt " + attempt + ", ip: " + ip, ioe);
    }
    // An unanswered probe and an IOException both end here, so the caller handles them the same
    // way and moves on to the next attempt.
    return false;
  }

  /**
   * Short backoff before the next attempt (skipped after last attempt).
   *
   * @param attempt the current attempt number
   */
  private static void sleepBeforeRetry(int attempt) {
    // The loop ends right after the last attempt, so waiting then would only delay the failure
    // result.
    if (attempt >= PrintUtil.SOCKET_PRINT_RETRY_TIMES) {
      return;
    }
    try {
      // Linear backoff: the wait grows with the attempt number.
      Thread.sleep(PrintUtil.SOCKET_PRINT_RETRY_DELAY_MS * attempt);
    } catch (InterruptedException interruptedException) {
      // Restores the interrupt flag so code further up can still see it; the retry goes on without
      // the full wait.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Opens a socket to the printer's raw port 9100 with connect and read timeouts.
   *
   * @param ip the printer ip
   * @return the connected socket
   * @throws IOException if an I/O error occurs
   */
  private static Socket openPrinterSocket(String ip) throws IOException {
    // Created unconnected so that connect can take a timeout; the host-and-port constructor would
    // block for as long as the system allows.
    Socket socket = new Socket();
    int timeout = getPrinterSocketTimeoutMs();
    socket.connect(new InetSocketAddress(ip, 9100), timeout);
    // SO_TIMEOUT bounds reads only; writes to a printer that stops reading are not limited by it.
    socket.setSoTimeout(timeout);
    return socket;
  }

  /**
   * Maps a one-character order-type key to a title. 'G', '0' and 'P' share the same title, and an
   * unknown key comes back as its own text, for example 'Z' gives "Z". The switch unboxes the
   * Character, so a null key throws NullPointerException.
   */
  static String getTitle(Character key) {
    switch (key) {
      case 'G':
      case '0':
        return "ToGo";
      case 'F':
        return "FanTuan";
      case 'D':
        return "Deliver";
      case 'H':
        return "Hicity";
      case 'U':
        return "Uber";
      case 'P':
        return "ToGo";
      case 'X':
        return "XHC";
      case 'I':
        return "DineIn";
      default:
        return String.valueOf(key);
    }
  }

  /** Total length of the quantity and the total as strings. */
  static int getNumberStrLength(int cashQt, String cashTotal) {
    // For example 12 and "34.50" give 2 + 5 = 7. A null total throws.
    return String.valueOf(cashQt).length() + cashTotal.length();
  }

  /**
   * Sets defaultService once and keeps it. Later calls with another flavor or other attributes
   * reuse the cached service. When there is no system default, the first service that supports the
   * flavor and attributes is used. When there is none at all, an error is written and the field
   * stays null, so the next call looks again.
   */
  static void checkPrinter(DocFlavor flavor, PrintRequestAttributeSet pras) {
    if (defaultService == null) {
      defaultService = PrintServiceLookup.lookupDefaultPrintService();
      if (defaultService == null) {
        // maybe the default printer is empty, then just use the 1st registered printer
        javax.print.PrintService printService[] = PrintServiceLookup.lookupPrintServices(
                flavor, pras);  //This line will list all installed printers
        // No choice is made between installed printers; whichever the lookup lists first is used.
        if (printService.length > 0) {
          defaultService = printService[0];
        }
        if (defaultService == null) {
          ErrorUtil.write("Please install printer first.");
        }
      }
    }

  }

  /**
   * Builds the path of a command file in the PIM directory, writing the command into it if the file doesn't exist yet.
   *
   * @param fileName the name of the command file
   * @param command the command bytes to write
   * @return path
   */
  public static Path getSerialCommandFilePath(String fileName, byte[] command) {
    // The file name is appended without a separator, so the file lands inside the PIM directory
    // only if that path ends with one.
    String filePath = CASUtility.getPIMDirPath().concat(fileName);
    Path path = Paths.get(filePath);
    File file = new File(filePath);
    // An existing file is left unchanged even if its bytes differ from command, so the stored
    // command stays whatever was first written until the file is removed.
    if (!file.exists()) {
      try {
        byte[] c = new byte[command.length];
        System.arraycopy(command, 0, c, 0, command.length);
        Files.write(path, c);
      } catch (Exception e) {
        // A failed write is only logged; the path is still returned, and printing it later fails
        // on the missing file.
        ErrorUtil.write(e);
      }
    }
    return path;
  }

  /**
   * Cached print service set by checkPrinter and read by sendToPrinter and the
   * printThroughOSdriver overloads. It is package-visible, so other classes in the package can
   * also set it.
   */
  static javax.print.PrintService defaultService;

  /**
   * Draws the two text parts and an optional QR image into one picture, sends it to defaultService
   * as a PNG job, then saves it as a PDF. Returns the timestamp key used in the PDF name. Any
   * exception inside the try is printed and gives null, even when the print job was already sent.
   */
  public static String combinedPrint(String part1InPrinter, BufferedImage qrcodeImage, String part2InPrinter) {
    Charset.forName(BarOption.getCharset());
    try {
      // A null part becomes an empty list. split drops trailing empty strings, so a text ending in
      // blank lines adds no extra height.
      List<String> firstPart = part1InPrinter == null ? new ArrayList<>() : Arrays.asList(part1InPrinter.split("\n"));
      List<String> secondPart = part2InPrinter == null ? new ArrayList<>() : Arrays.asList(part2InPrinter.split("\n"));
      // The configured shift becomes a left offset in pixels, and the image is widened by the same
      // amount so the shifted content still fits.
      int printRightShift = BarOption.isShiftPrintContentToRight() ? BarOption.getShiftPrintContentRightAmount() : 0;
      // A throwaway 1x1 image gives access to font metrics before the real image size is known.
      Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      g.setFont(BarOption.getBillFont());
      // The width of one separator line sets the width of the whole content area.
      int sepWidth = g.getFontMetrics().stringWidth(BarUtil.getSeperatorLine(1));
      // add some margin space
      int giftContentWidth = sepWidth + printRightShift;
      // One line height per text line plus two spare lines. For example, 10 + 3 lines at a height
      // of 16 pixels give 240 pixels, before the QR image height is added.
      int giftContentHeight = g.getFontMetrics().getHeight() * (firstPart.size() + secondPart.size() + 2) ;
      if (qrcodeImage != null) giftContentHeight += qrcodeImage.getHeight();
      g.dispose();

      BufferedImage giftContent = new BufferedImage(giftContentWidth, giftContentHeight, BufferedImage.TYPE_INT_ARGB);

      g = giftContent.createGraphics();
      g.setFont(BarOption.getBillFont()); // Set font and size as needed

      g.setColor(Color.WHITE);
      // A new ARGB image starts fully transparent; filling it white gives an opaque background, so
      // only the text and QR code come out dark.
      g.fillRect(0, 0, giftContentWidth, giftContentHeight);
      g.setColor(Color.BLACK);

      // Draw transaction details
      int y = drawFirstPart(firstPart, g, sepWidth, printRightShift);

      // Draw gift QR code if available
      if (qrcodeImage != null) {
        // Centred within the separator width, then moved right by the shift. For example,
        // separator width 300, QR width 100 and shift 10 give x = 110.
        g.drawImage(qrcodeImage, printRightShift + (sepWidth - qrcodeImage.getWidth()) / 2, y, null);
        y += qrcodeImage.getHeight();
        // The second part is drawn only when a QR image is given; each line is trimmed and
        // centred.
        for (String st : secondPart) {
          st = st.trim();
          int l = g.getFontMetrics().stringWidth(st);
          int idx = printRightShift + (sepWidth - l) / 2;
          g.drawString(st, idx, y);
          y += g.getFontMetrics().getHeight();
        }
      }

      // Clean up Graphics2D object
      g.dispose();

      // Printing comes first, so if it throws, no PDF is written and combinedPrint returns null.
      sendToPrinter(giftContentHeight, giftContent);

      return  writeToPdf(giftContent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return  null;
  }

  /**
   * Writes the image to a temporary PNG and submits it to defaultService. This method does not
   * call checkPrinter, so it relies on the field having been set earlier. Job failures and
   * cancellations come back through the listener and only raise a HardwareNotice; they do not
   * reach the caller.
   */
  private static void sendToPrinter(int giftContentHeight, BufferedImage giftContent) throws IOException, FileNotFoundException, PrintException {
    // Write the image to a temporary file
    File tempFile = File.createTempFile("combinedPrint", ".png");
    ImageIO.write(giftContent, "PNG", tempFile);

    // Send image to print queue directly
    javax.print.DocPrintJob job = defaultService.createPrintJob();

    job.addPrintJobListener(new PrintJobAdapter() {
      @Override
      public void printJobFailed(PrintJobEvent pje) {
        HardwareNotice.driverFailed();
      }

      @Override
      public void printJobCanceled(PrintJobEvent pje) {
        HardwareNotice.driverFailed();
      }
    });

    FileInputStream stream = new FileInputStream(tempFile);

    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
    pras.add(OrientationRequested.PORTRAIT);
    pras.add(PrintQuality.HIGH);
    pras.add(new Copies(1));
    DocAttributeSet das = new HashDocAttributeSet();

    // The paper width is fixed at 3.15 inches, whatever the image width is.
    float widthInInches = Float.parseFloat("3.15");
    float dpi = 72;
    // The image height is converted at 72 pixels per inch, so a 720-pixel image asks for a 10-inch
    // printable height.
    float heightInInches = giftContentHeight / dpi;
    float xOffset = 0, yOffset = 0;

    das.add(new MediaPrintableArea(xOffset, yOffset, widthInInches, heightInInches, MediaPrintableArea.INCH));

    Doc doc = new SimpleDoc(stream, DocFlavor.INPUT_STREAM.PNG, das);

    job.print(doc, pras);
    stream.close();
    // The result of delete is ignored; if it fails, the file stays in the temporary directory.
    tempFile.delete(); // Delete the temporary file
  }

  /**
   * Encodes the image as a PNG in memory and places it as the only element of a new PDF in the PIM
   * directory. The file name is the formatted current time plus "transaction.pdf". Two calls that
   * format to the same key write to the same file, and the returned key lets the caller rebuild
   * the path.
   */
  private static String writeToPdf(BufferedImage giftContent) throws IOException, FileNotFoundException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageIO.write(giftContent, "PNG", baos);
    byte[] imageInByte = baos.toByteArray();
    baos.close();

    ImageData imageData = ImageDataFactory.create(imageInByte);
    Image pdfImg = new Image(imageData);

    // Create PDF
    String key = BarUtil.sdf.format(new Date());
    String dest = CASUtility.getPIMDirPath().concat(key + "transaction.pdf");

    PdfWriter writer = new PdfWriter(dest);
    PdfDocument pdfDoc = new PdfDocument(writer);
    Document document = new Document(pdfDoc);
    document.add(pdfImg);
    document.close();

    return key;
  }

  /**
   * Draws every line except the last, starting at a baseline of 20 pixels. Lines are centred until
   * the first separator line; from then on they are left-aligned, and a line containing a double
   * space is split into a left part and a right-justified part. The last line is always centred.
   * The returned y is the baseline of that last line, not advanced past it.
   */
  private static int drawFirstPart(List<String> firstPart, Graphics2D g, int sepWidth, int printRightShift) {
    int y = 20;
    if (firstPart.size() == 0) return y;
    boolean leftAligned = false;
    for (int i = 0; i < firstPart.size() - 1; i++) {  // the last line is drawn separately below
      String st = firstPart.get(i).trim();
      int startP = 0;
      // leftAligned never switches back, so every line after the first separator uses the split
      // layout.
      if (!leftAligned && st.equals(BarUtil.getSeperatorLine(0))) {
        leftAligned = true;
        // Lengthens the separator by its own first 30 characters; the substring requires the
        // separator to be at least 30 characters long.
        st += st.substring(0, 30);
      }
      if (!leftAligned)
        startP = printRightShift + (sepWidth - g.getFontMetrics().stringWidth(st)) / 2;
      int lastSpaceIndex;
      // startP is 0 in left-aligned mode, and also for a centred line exactly as wide as the
      // separator when the shift is 0. The split uses the last double space: "Tea    3.00" draws
      // "Tea  " at the shift and "3.00" ending at shift plus separator width.
      if (startP == 0 && (lastSpaceIndex = st.lastIndexOf("  ")) != -1) {
        String leftPart = st.substring(0, lastSpaceIndex);
        String rightPart = st.substring(lastSpaceIndex).trim();
        
        g.drawString(leftPart, printRightShift, y);
        g.drawString(rightPart, printRightShift + sepWidth - g.getFontMetrics().stringWidth(rightPart), y);
        y += g.getFontMetrics().getHeight();
      } else {
        g.drawString(st, startP, y);
        y += g.getFontMetrics().getHeight();
      }
           
    }
    // With a one-line first part the loop is skipped and this line is drawn at the starting
    // baseline of 20.
    String st = firstPart.get(firstPart.size() - 1).trim();    // last line aligned to center
    g.drawString(st, printRightShift + (sepWidth - g.getFontMetrics().stringWidth(st)) / 2, y);
    return y;
  }

  /**
   * With an image, prints the cut command file, then the optional QR command file, then the PNG on
   * A7 paper, then a form feed. With a null image, the cut command is appended to cutCommandPath's
   * file, which is printed and kept, whatever deleteCommandFile says; each such call adds another
   * cut to the file.
   */
  public static boolean printThroughOSdriver(Path cutCommandPath, File pngFile, Path gsQRCodeCmdPath, boolean deleteCommandFile) {
    if (pngFile == null) {
      boolean status = printThroughOSdriver(getMevCommandFilePath(cutCommandPath, Command.GS_V_m_n), false);
      flushout();
      return status;
    }
    // A failed command file stops everything before the image is sent.
    if (!printThroughOSdriver(cutCommandPath, deleteCommandFile)) 
      return false;
    if (gsQRCodeCmdPath != null) {
      if (!printThroughOSdriver(gsQRCodeCmdPath, deleteCommandFile)) 
        return false;
    }
    // defaultService was filled by the checkPrinter call inside the command-file print just above.
    DocPrintJob job = defaultService.createPrintJob();

    job.addPrintJobListener(new PrintJobAdapter() {
      @Override
      public void printJobFailed(PrintJobEvent pje) {
        HardwareNotice.driverFailed();
      }

      @Override
      public void printJobCanceled(PrintJobEvent pje) {
        HardwareNotice.driverFailed();
      }
    });

    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
    pras.add(OrientationRequested.PORTRAIT);
    pras.add(PrintQuality.HIGH);
    pras.add(new Copies(1));
    pras.add(MediaSizeName.ISO_A7); //A7 paper

    DocAttributeSet das = new HashDocAttributeSet();

    // Printable area of 2 by 2 inches, starting 0.3 inch from the left edge.
    das.add(new MediaPrintableArea((float) 0.3, (float) 0, (float) 2, (float) 2, MediaPrintableArea.INCH));
    // The stream is closed by try-with-resources. Only a thrown exception gives false; failure
    // events from the listener raise a notice but do not change the result.
    try (FileInputStream fin = new FileInputStream(pngFile)) {
      Doc doc = new SimpleDoc(fin, DocFlavor.INPUT_STREAM.PNG, das);
      job.print(doc, pras);
    } catch (PrintException | IOException e) {
      e.printStackTrace();
      return false;
    }
    flushout();
    return true;
  }

  /**
   * Sends a single form-feed byte to the system default print service, or to the cached
   * defaultService when there is none; errors are only printed.
   */
  private static void flushout() {
    // Byte 12 is the ASCII form feed. It goes to the system default service, or to the cached
    // defaultService when there is none.
    byte[] resetCommand = {12};
    InputStream is = new ByteArrayInputStream(resetCommand);

    javax.print.PrintService service = PrintServiceLookup.lookupDefaultPrintService();
    if (service == null) {
      service = defaultService;
    }
    if (service == null) {
      // With no service at all, nothing is sent.
      return;
    }

    DocPrintJob printJob = service.createPrintJob();
    // AUTOSENSE leaves it to the service to work out the format of the single byte.
    DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
    Doc doc = new SimpleDoc(is, flavor, null);
    try {
      printJob.print(doc, null);
  } catch (PrintException e) {
      e.printStackTrace();
  }
  }

  /**
   * Sends the file's bytes unchanged to defaultService. failed is set by the listener, so true
   * means no failure or cancel event arrived before print returned; events that come later do not
   * change the result. On an exception, false is returned and the file is kept.
   */
  public static boolean printThroughOSdriver(Path path, boolean deleteCommandFile) {
    // Looks up the service with the AUTOSENSE flavor and no attributes, so any installed printer
    // qualifies.
    checkPrinter(DocFlavor.INPUT_STREAM.AUTOSENSE, new HashPrintRequestAttributeSet());
    if (defaultService == null) {
      HardwareNotice.failed("Windows printer");
      return false;
    }
    try {
      AtomicBoolean failed = new AtomicBoolean();
      javax.print.DocPrintJob job = defaultService.createPrintJob();

      job.addPrintJobListener(new PrintJobAdapter() {
        @Override
        public void printJobFailed(PrintJobEvent pje) {
          failed.set(true);
          HardwareNotice.driverFailed();
        }

        @Override
        public void printJobCanceled(PrintJobEvent pje) {
          failed.set(true);
          HardwareNotice.driverFailed();
        }
      });

      FileInputStream stream = new FileInputStream(path.toFile());

      PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
      DocAttributeSet das = new HashDocAttributeSet();
      Doc doc = new SimpleDoc(stream, DocFlavor.INPUT_STREAM.AUTOSENSE, das);
      job.print(doc, pras);
      stream.close();
      if (deleteCommandFile) {
        // The file is deleted only after print returned without throwing.
        Files.deleteIfExists(path);
      }
      return !failed.get();
    } catch (PrintException e) {
      L.e("PrintService", ": Print through OS", e);
    } catch (IOException ioe) {
      L.e("PrintService", ": Print through OS", ioe);
    }
    return false;
  }

  /**
   * Resolves the command file in the PIM directory and writes or appends the command to it.
   *
   * @param fileName the name of the command file
   * @param command the command bytes
   * @return the path of the command file
   */
  public static Path getMevCommandFilePath(String fileName, byte[] command) {
    // Same separator rule as getSerialCommandFilePath: the name is appended directly to the PIM
    // directory path.
    String filePath = CASUtility.getPIMDirPath().concat(fileName);
    Path path = Paths.get(filePath);
    return getMevCommandFilePath(path, command);
  }

  /**
   * Writes the command into the file, or appends it if the file already exists.
   *
   * @param path the command file
   * @param command the command bytes; nothing is written if null
   * @return the path of the command file
   */
  public static Path getMevCommandFilePath(Path path, byte[] command) {
    // A null command leaves the file as it is, and the path is returned whether or not the file
    // exists.
    if (command == null) {
      return path;
    }
    File file = path.toFile();
    // A missing file is created with the command; an existing one gets the command appended, so
    // repeated calls pile up commands in the same file.
    if (!file.exists()) {
      try {
        Files.write(path, command);
      } catch (Exception e) {
        ErrorUtil.write(e);
      }
    } else {
      appendToFile(file, command);
    }
    return path;
  }

  /**
   * Appends a byte array to the end of an existing file.
   *
   * @param file      The file to append to.
   * @param data      The byte array to append.
   */
  public static void appendToFile(File file, byte[] data) {
    // Opens in append mode. A failure is logged and swallowed, so the caller cannot tell that the
    // bytes were not added.
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write(data);
    } catch (IOException e) {
      L.e("PrintUtil", "Exception when appending command into the file", e);
      e.printStackTrace();
    }
  }

  /**
   * Writes the QR header as last set by POS_S_SetQRcode, a fixed block of QR bytes, and then the
   * image as raster bytes from getImageBytes. Exceptions in the fixed block are printed and
   * ignored; failures while sending the image reach the caller as IOException.
   */
  private static void sendQRCodeToPrinter(OutputStream outputStream, BufferedImage qrCodeImage) throws IOException {
    outputStream.write(Command.GS_k_m_v_r_nL_nH);

    try {
        // Select QR Code Size
        byte[] selectQRSize = {0x1D, 0x7A, 0x02}; // Module size 2
        outputStream.write(selectQRSize);

        // Set Error Correction Level
        byte[] errorCorrection = {0x1D, 0x79, 0x02}; // Error correction level 2
        outputStream.write(errorCorrection);

        // Store QR Code Data
        String qrData = "https://www.example.com";
        byte[] storeQRData = new byte[3 + qrData.length()];
        storeQRData[0] = 0x1D; // GS
        storeQRData[1] = 0x64; // d
        // The length is cast to one byte, so this layout only holds data up to 255 characters.
        storeQRData[2] = (byte) qrData.length(); // Length of QR Code data
        System.arraycopy(qrData.getBytes(), 0, storeQRData, 3, qrData.length());
        outputStream.write(storeQRData);

        // Print QR Code
        byte[] printQRCode = {0x1D, 0x6D};
        outputStream.write(printQRCode);

        outputStream.flush();
    } catch (Exception e) {
        e.printStackTrace();
    }
    // Send the QR code image data
    try {
      // getImageBytes declares Exception, so anything other than IOException is wrapped to fit
      // this method's signature.
      outputStream.write(getImageBytes(qrCodeImage));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }

    outputStream.flush();
  }  

  /**
   * Prints the image, the main content and a QR code to a network printer, retrying on failure.
   *
   * @return "OK" on success, otherwise null
   */
  public static String doWebSocketPrint(String ip, String mainContent, BufferedImage image, String responseFromWebMev) {
    // On each attempt, sends the image as raster bytes, the main content, a fixed block of QR
    // bytes, and then sendQRCodeToPrinter, which sends the same image a second time. Returns "OK"
    // after the first attempt that gets through, otherwise null. responseFromWebMev is not read.
    if (ip == null || ip.length() == 0) {
      return null;
    }
    // Only a dotted address with four parts is accepted, so host names are rejected here.
    final String[] ipAry = ip.split("\\.");
    if (ipAry.length != 4) {
      L.e("Invalidate Ip found in doWebSocketPrint, the ip is:", ip, null);
      return null;
    }

    final InetAddress inet;
    try {
      // Short.valueOf followed by byteValue turns 0 to 255 into signed bytes, for example "192"
      // becomes -64, which getByAddress reads back as 192. Values over 255 wrap, for example "300"
      // becomes 44. Non-numeric parts throw and give null.
      inet = InetAddress.getByAddress(new byte[] { Short.valueOf(ipAry[0]).byteValue(), Short.valueOf(ipAry[1]).byteValue(),
          Short.valueOf(ipAry[2]).byteValue(), Short.valueOf(ipAry[3]).byteValue() });
    } catch (Exception exp) {
      L.e("Invalidate Ip found in doWebSocketPrint, the ip is:", ip, exp);
      return null;
    }
    Exception lastException = null;
    // Each attempt opens a fresh socket. An unreachable printer uses up an attempt without setting
    // lastException.
    for (int attempt = 1; attempt <= PrintUtil.SOCKET_PRINT_RETRY_TIMES; attempt++) {
      Socket socket = null;
      OutputStream outputStream = null;
      try {
        if (!isPrinterReachable(inet, ip, attempt)) {
          sleepBeforeRetry(attempt);
          continue;
        }
        socket = openPrinterSocket(ip);
        outputStream = socket.getOutputStream();
        outputStream.write(getImageBytes(image));
        sendContentOutThroughStream(mainContent, outputStream, ip);
        try {
          // Select QR Code Size
          byte[] selectQRSize = {0x1D, 0x7A, 0x02}; // Module size 2
          outputStream.write(selectQRSize);
  
          // Set Error Correction Level
          byte[] errorCorrection = {0x1D, 0x79, 0x02}; // Error correction level 2
          outputStream.write(errorCorrection);
  
          // Store QR Code Data
          String qrData = "https://www.example.com";
          byte[] storeQRData = new byte[3 + qrData.length()];
          storeQRData[0] = 0x1D; // GS
          storeQRData[1] = 0x64; // d
          storeQRData[2] = (byte) qrData.length(); // Length of QR Code data
          System.arraycopy(qrData.getBytes(), 0, storeQRData, 3, qrData.length());
          outputStream.write(storeQRData);
  
          // Print QR Code
          byte[] printQRCode = {0x1D, 0x6D};
          outputStream.write(printQRCode);
  
          outputStream.flush();
      } catch (Exception e) {
          e.printStackTrace();
      }
        sendQRCodeToPrinter(outputStream, image);

        outputStream.close();
        // The finally block still runs before the result is returned; closing the already closed
        // stream there has no further effect.
        return "OK";
      } catch (Exception exp) {
        lastException = exp;
        L.e(ip, "Error when printing content to socket, attempt " + attempt, exp);
        sleepBeforeRetry(attempt);
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (Exception exp) {
            L.e(ip, "Error when trying to close outputStream", exp);
          }
        }
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception exp) {
            L.e(ip, "Error when trying to close socket", exp);
          }
        }
      }
    }
    // Only the last exception is written. When every attempt was unreachable, nothing reaches
    // ErrorUtil and the failures appear only in the log.
    if (lastException != null) {
      ErrorUtil.write(lastException);
    }
    return null;
  }

  /**
   * Sends each message in order through sendContentOutThroughStream over one socket per attempt,
   * with the same reachability check, retries and return values as the overload above.
   */
  static String doWebSocketPrint(String ip, List<String> sndMsg) {

    if (ip == null || ip.length() == 0) {
      return null;
    }

    final String[] ipAry = ip.split("\\.");
    if (ipAry.length != 4) {
      L.e("Invalidate Ip found in doWebSocketPrint, the ip is:", ip, null);
      return null;
    }

    final InetAddress inet;
    try {
      inet = InetAddress.getByAddress(new byte[] { Short.valueOf(ipAry[0]).byteValue(), Short.valueOf(ipAry[1]).byteValue(),
          Short.valueOf(ipAry[2]).byteValue(), Short.valueOf(ipAry[3]).byteValue() });
    } catch (Exception exp) {
      L.e("Invalidate Ip found in doWebSocketPrint, the ip is:", ip, exp);
      return null;
    }
    Exception lastException = null;
    for (int attempt = 1; attempt <= PrintUtil.SOCKET_PRINT_RETRY_TIMES; attempt++) {
      Socket socket = null;
      OutputStream outputStream = null;
      try {
        if (!isPrinterReachable(inet, ip, attempt)) {
          sleepBeforeRetry(attempt);
          continue;
        }
        socket = openPrinterSocket(ip);
        outputStream = socket.getOutputStream();

        // A message holding REF_TO is dropped when the text after the marker equals the first
        // message minus its first character. For example, with first message "#15", "...#ref
        // to:15" is dropped and "...#ref to:14" is sent. This needs a non-empty first message.
        for (String msg : sndMsg) {
          if (!msg.contains(PrintUtil.REF_TO))  // add because too many unnessuary "new ref" printed
            sendContentOutThroughStream(msg, outputStream, ip);
          else {
            String numStr = msg.substring(msg.indexOf(PrintUtil.REF_TO) + PrintUtil.REF_TO.length());
            if (!numStr.equals(sndMsg.get(0).substring(1))) {
              sendContentOutThroughStream(msg, outputStream, ip);
            }
          }
        }

        outputStream.close();
        socket.close();

        return "OK";
      } catch (Exception exp) {
        lastException = exp;
        L.e(ip, "Error when printing content to socket, attempt " + attempt, exp);
        sleepBeforeRetry(attempt);
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (Exception exp) {
            L.e(ip, "Error when trying to close outputStream", exp);
          }
        }
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception exp) {
            L.e(ip, "Error when trying to close socket", exp);
          }
        }
      }
    }
    if (lastException != null) {
      ErrorUtil.write(lastException);
    }
    return null;
  }

  /**
   * Accepts widths 2 to 6 and error levels 1 to 4, returning an empty array otherwise or when GBK
   * is not available. Returns GS_w, the QR header and the data bytes joined. The non-short-circuit
   * | still checks every bound, and its operands have no side effects.
   */
  public static byte[] POS_S_SetQRcode(String strCodedata,
          int nWidthX, int nErrorCorrectionLevel) {
    if ((nWidthX < 2) | (nWidthX > 6)
            | (nErrorCorrectionLevel < 1) | (nErrorCorrectionLevel > 4)) {
      return new byte[0];
    }

    byte[] bCodeData = null;

    try {
      bCodeData = strCodedata.getBytes("GBK");
    } catch (UnsupportedEncodingException e) {
      return new byte[0];
    }

    // Changes the shared Command arrays in place, so every later write of GS_w or GS_k_m_v_r_nL_nH
    // carries these values, including the write in sendQRCodeToPrinter.
    Command.GS_w[2] = (byte) nWidthX;
    Command.GS_k_m_v_r_nL_nH[3] = 0;
    Command.GS_k_m_v_r_nL_nH[4] = (byte) (nErrorCorrectionLevel);
    // Data length as two bytes, low byte first: 300 bytes give 0x2C then 0x01.
    Command.GS_k_m_v_r_nL_nH[5] = (byte) (bCodeData.length & 0xff);
    Command.GS_k_m_v_r_nL_nH[6] = (byte) ((bCodeData.length & 0xff00) >> 8);
    return byteArraysToBytes(new byte[][]{Command.GS_w, Command.GS_k_m_v_r_nL_nH, bCodeData});
  }

  /** Concatenates the given byte arrays into one array. */
  public static byte[] byteArraysToBytes(byte[][] data) {
    // First pass sums the lengths so the result is allocated once; the second copies in order. For
    // example, {1,2} and {3} give {1,2,3}. A null element throws.
    int length = 0;
    for (int i = 0; i < data.length; i++) {
      length += data[i].length;
    }
    byte[] send = new byte[length];
    int k = 0;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[i].length; j++) {
        send[k++] = data[i][j];
      }
    }
    return send;
  }

  /**
   * Takes the first port of serial type, opens it with a 10-second timeout and sends each message
   * with the same reference filter as the socket path, returning "OK". Ports of other types are
   * skipped. If opening or writing throws, null is returned and later ports are not tried. The
   * finally block closes the stream and then the port.
   */
  static String doSerialPrint(List<String> sndMsg) {
    SerialPort tSerialPort = null;
    DataOutputStream outputStream = null;
    try {
      @SuppressWarnings("unchecked")
      Enumeration<CommPortIdentifier> tPorts = CommPortIdentifier.getPortIdentifiers();
      // No ports at all: the notice is raised right away.
      if (tPorts == null || !tPorts.hasMoreElements()) {
        HardwareNotice.failed("serial");
        return null;
      }
      while (tPorts.hasMoreElements()) {
        CommPortIdentifier commPortIdentifier = tPorts.nextElement();
        if (commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
          tSerialPort = (SerialPort) commPortIdentifier.open("PrintService", 10000);
          outputStream = new DataOutputStream(tSerialPort.getOutputStream());

          for (String msg : sndMsg) {
            if (!msg.contains(PrintUtil.REF_TO))  // add because too many unnessuary "new ref" printed
              sendContentOutThroughStream(msg, outputStream, "serial");
            else {
              String numStr = msg.substring(msg.indexOf(PrintUtil.REF_TO) + PrintUtil.REF_TO.length());
              if (!numStr.equals(sndMsg.get(0).substring(1))) {
                sendContentOutThroughStream(msg, outputStream, "serial");
              }
            }
          }
          return "OK";
        }
      }
      // Ports exist but none is serial.
      HardwareNotice.failed("serial");
      return null;
    } catch (Exception e) {
      ErrorUtil.write(e);
      L.e("LPT printing", "Error when printing content to LPT.", e);
      return null;
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception exp) {
          System.out.println(exp);
          L.e("serial2", "Error when trying to close outputString of serial port", exp);
        }
      }
      if (tSerialPort != null) {
        try {
          tSerialPort.close();
        } catch (Exception e) {
          System.out.println(e);
          L.e("serial2", "Error when trying to close serial port", e);
        }
      }
    }
  }

  /**
   * Marker messages are matched exactly, except CUT, which is matched after trimming; any other
   * text is sent as bytes after a left-margin command. The stream is flushed after every message.
   */
  static void sendContentOutThroughStream(String sndMsg, OutputStream outputStream, String ip) throws IOException {
    if ("Command.BEEP".equals(sndMsg)) {
      outputStream.write(Command.BEEP);
    } else if ("BigFont".equals(sndMsg)) {
      // The "serialfont" option wins and "font" is the fallback. Three comma-separated integers,
      // for example "1, 2, 3", overwrite the first three bytes of the shared GS_ExclamationMark,
      // and that change stays for later writes.
      String font = (String) CustOpts.custOps.getValue("serialfont");
      if (font == null || font.length() < 1) {
        font = (String) CustOpts.custOps.getValue("font");
      }
      if (font == null || font.length() < 1) {
        outputStream.write(Command.GS_ExclamationMark);
      } else {
        String[] pieces = font.split(",");
        // With the wrong number of parts, the array is sent as it stands, which may still hold
        // values from an earlier call. A non-numeric part throws NumberFormatException out of this
        // method.
        if (pieces.length != 3) {
          outputStream.write(Command.GS_ExclamationMark);
        } else {
          for (int i = 0; i < 3; i++) {
            Command.GS_ExclamationMark[i] = Integer.valueOf(pieces[i].trim()).byteValue();
          }
          outputStream.write(Command.GS_ExclamationMark);
        }
      }
    } else if ("NormalFont".equals(sndMsg)) {
      outputStream.write(Command.ESC_ExclamationMark);
    } else if (CUT.equals(sndMsg.trim())) {
      outputStream.write(Command.GS_V_m_n);
    } else {
      String charset = BarOption.getCharset();
      byte[] send = null;
      if (sndMsg != null) {
        // Every text message gets its own margin command, so the configured right shift applies to
        // each one.
        outputStream.write(buildPrintLeftMarginCommand());
        try {
          // Encoded in the configured charset; an unsupported name falls back to the platform
          // default and is logged.
          send = sndMsg.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
          ErrorUtil.write("Can not conver with code:" + charset);
          send = sndMsg.getBytes();
          ErrorUtil.write("content to print will be:" + send);
        }
        outputStream.write(send);
      }
    }
    outputStream.flush();
  }

  /**
   * Works on a copy, so the shared GS_LeftSp stays unchanged. The shift goes into bytes 2 and 3,
   * low byte first: 300 gives 0x2C and 0x01.
   */
  private static byte[] buildPrintLeftMarginCommand() {
    byte[] margin = Arrays.copyOf(Command.GS_LeftSp, Command.GS_LeftSp.length);
    int shift = BarOption.isShiftPrintContentToRight() ? BarOption.getShiftPrintContentRightAmount() : 0;
    margin[2] = (byte)(shift & 0xFF);
    margin[3] = (byte)((shift >> 8) & 0xFF);
    return margin;
  }

  /**
   * Splits the text on REF_TO and, for each piece, fills oldMoneys at the same index, strips a
   * date reference and appends the rest to numeroRefs. The marker has no regex metacharacters, so
   * split matches it literally. A leading marker yields an empty first piece: "#ref to:12#ref
   * to:13" adds "", "12" and "13". dateRefs only gets entries for pieces that carry a date, so its
   * indexes need not line up with numeroRefs.
   */
  static void initContentForEachRef(String wholRefContent, List<String> numeroRefs, List<String> dateRefs, List<List<String>> oldMoneys) {
    String[] strs = wholRefContent.split(PrintUtil.REF_TO);
    for (int i = 0; i < strs.length; i++) {
      // Lists the caller already supplied are reused; a new four-null list is added only when
      // index i is missing.
      if (oldMoneys.size() < i + 1) {
        List<String> list = new ArrayList<>();
        list.add(null);
        list.add(null);
        list.add(null);
        list.add(null);
        oldMoneys.add(list);
      }
      String strLeft = initOldMoneys(strs[i], oldMoneys.get(i));
      strLeft = initDateRef(strLeft, dateRefs);
      numeroRefs.add(strLeft);
    }
  }

  /**
   * Cuts the money markers off a piece and stores the values in oldMoneys. For example, "12*Old
   * Subtotal:10.00*Old GST:0.50*Old QST:1.00*Old Total:11.50" returns "12" and fills oldMoneys
   * with 10.00, 0.50, 1.00 and 11.50.
   */
  static String initOldMoneys(String singleRefContent, List<String> oldMoneys) {
    String oldsubtotal = null;
    String oldGST = null;
    String oldQST = null;
    String oldTotal = null;
    int p;
    // split off the old subtotal, GST, QST and total values that follow the reference
    if ((p = singleRefContent.indexOf(OLD_SUBTOTAL)) > 0) {
      oldsubtotal = singleRefContent.substring(p + OLD_SUBTOTAL.length()).trim();
      singleRefContent = singleRefContent.substring(0, p).trim();
      if ((p = oldsubtotal.indexOf(OLD_GST)) > 0) {
        oldGST = oldsubtotal.substring(p + OLD_GST.length()).trim();
        oldsubtotal = oldsubtotal.substring(0, p).trim();
        if ((p = oldGST.indexOf(OLD_QST)) > 0) {
          oldQST = oldGST.substring(p + OLD_QST.length()).trim();
          oldGST = oldGST.substring(0, p).trim();
          if ((p = oldQST.indexOf(OLD_TOTAL)) > 0) {
            oldTotal = oldQST.substring(p + OLD_TOTAL.length()).trim();
            oldQST = oldQST.substring(0, p).trim();
            if ((p = oldTotal.indexOf(REF_TO)) > 0) {
              oldTotal = oldTotal.substring(0, p).trim();
            }
          }
        }
      }
      // A REF_TO left in the subtotal part makes the text after it the new reference: "...*Old
      // Subtotal:10.00#ref to:13" gives reference "13" and subtotal "10.00".
      if ((p = oldsubtotal.indexOf(REF_TO)) > 0) {
        singleRefContent = oldsubtotal.substring(p + REF_TO.length()).trim();
        oldsubtotal = oldsubtotal.substring(0, p).trim();
      }
    }
    // The list is refilled in place with exactly four entries in a fixed order, using null for
    // each value not found.
    oldMoneys.clear();
    oldMoneys.add(oldsubtotal);
    oldMoneys.add(oldGST);
    oldMoneys.add(oldQST);
    oldMoneys.add(oldTotal);
    // Only the text after the last REF_TO is kept as the reference.
    if ((p = singleRefContent.lastIndexOf(REF_TO)) > 0) {
      singleRefContent = singleRefContent.substring(p + REF_TO.length());
    }
    return singleRefContent;
  }

  /**
   * return the part without datereference
   */
  private static String initDateRef(String strLeft, List<String> dateRefs) {
    // As above, a marker at position 0 is ignored. "12*date_ref:X" adds "X" to dateRefs and
    // returns "12".
    int p = strLeft.lastIndexOf(DATE_REF);
    if (p > 0) {
      String dateRefStr = strLeft.substring(p + DATE_REF.length()).trim();
      dateRefs.add(dateRefStr);
      strLeft = strLeft.substring(0, p).trim();
    }
    p = strLeft.lastIndexOf(REF_TO);
    if (p > 0) {
      strLeft = strLeft.substring(p + REF_TO.length());
    }
    return strLeft;
  }

  /**
   * Joins the messages with no separator, puts the left-margin command first and encodes the text
   * as ASCII, where characters ASCII cannot hold become '?'. Returns null if writing to the buffer
   * fails.
   */
  static byte[] buildSerialLabelContent(List<String> sndMsg) {
    byte[] formattedContent = null;
    StringBuilder printContent = new StringBuilder();
    for (int i = 0; i < sndMsg.size(); i++) {
      printContent.append(sndMsg.get(i));
    }
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(buildPrintLeftMarginCommand());
      output.write(printContent.toString().getBytes("ASCII"));
      formattedContent = output.toByteArray();
    } catch (UnsupportedEncodingException e) {
      ErrorUtil.write(e);
    } catch (IOException e) {
      ErrorUtil.write(e);
    }
    return formattedContent;
  }

  /**
   * Overwrites path with the content, prints the font command file, then the content file, then
   * the cut command file, then a form feed. The font file's own print result is ignored. Returns
   * "OK" only if both the content and the cut prints succeed.
   */
  static String printSerialFormattedContent(Path path, byte[] contentToWrite) {
    try {
      Files.write(path, contentToWrite);
    } catch (IOException e) {
      ErrorUtil.write(e);
      return null;
    }
    String font = (String) CustOpts.custOps.getValue("serialfont");
    if (font == null || font.length() < 1) {
      font = (String) CustOpts.custOps.getValue("font");
    }
    byte[] fontCmd = null;
    if (font == null || font.length() < 1) {
      fontCmd = Command.GS_ExclamationMark;
    } else {
      String[] pieces = font.split(",");
      if (pieces.length != 3) {
        fontCmd = Command.GS_ExclamationMark;
      } else {
        for (int i = 0; i < 3; i++) {
          Command.GS_ExclamationMark[i] = Integer.valueOf(pieces[i].trim()).byteValue();
        }
        fontCmd = Command.GS_ExclamationMark;
      }
    }

    // The font file is written only when it does not exist yet, so later font settings change the
    // shared array but not this file.
    printThroughOSdriver(getSerialCommandFilePath("serialBigFontCommand.xml", fontCmd), false);
    // With a null image, the delete flag is not passed on: a cut is appended to the content file,
    // the file is printed and kept, and a form feed follows.
    boolean isSuccess = printThroughOSdriver(path, null, null, !BarOption.isDebugMode());
    if (isSuccess) {
      // The cut command file is printed as stored, without appending to it.
      isSuccess = printThroughOSdriver(getSerialCommandFilePath("serialCutCommand.xml", Command.GS_V_m_n), false);
      flushout();
    }
    return isSuccess ? "OK" : null;
  }

  /**
   * Joins the stored printer addresses with leading commas and drops the first one, so entries A
   * and B show as "A,B". Returns false after setting the status message when the list has any
   * entry.
   */
  private static boolean checkErrorPrinterList() {
    StringBuilder ipStr = new StringBuilder();
    for (String ip : errorPrinterList) {
      ipStr.append(",");
      ipStr.append(ip);
    }
    if (ipStr.length() > 1) {
      BarFrame.setStatusMes("PRINTER ERROR, restart printer " + ipStr.substring(1) + ", and restart this app");
      return false;
    }
    return true;
  }

  /**
   * Uses the system default only if it supports both PAGEABLE and PRINTABLE. Otherwise the first
   * service supporting PAGEABLE is used, or null if there is none.
   */
  protected static javax.print.PrintService lookupDefaultPrintService() {
    javax.print.PrintService service = PrintServiceLookup.lookupDefaultPrintService();
    if (service != null) {
      if (service.isDocFlavorSupported(DocFlavor.SERVICE_FORMATTED.PAGEABLE)
          && service.isDocFlavorSupported(DocFlavor.SERVICE_FORMATTED.PRINTABLE)) {
        return service;
      }
    }

    javax.print.PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
    if (services.length > 0) {
      return services[0];
    } else {
      return null;
    }
  }

  static String findClientInfoByTableName(String tableName) {
    // escape quotes so the table name can't break out of the SQL literal
    String safeTableName = tableName == null ? null : tableName.replace("'", "''");
    StringBuilder sql = new StringBuilder("select e.NName, e.phone, e.address from dining_table as d, contact as e where d.dsp_index = e.id and d.name = '").append(safeTableName).append("'"); /*NOI18N*/
    try {
      ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
      rs.beforeFirst();
      // No matching row and any exception both give an empty string.
      if (!rs.next()) {
        return "";
      }
      // Formats as "name, phone" on one line and the address on the next.
      StringBuilder strFR = new StringBuilder(rs.getString("NName")).append(", ").append(rs.getString("Phone")).append("\n").append(rs.getString("Address"));
      return strFR.toString();
    } catch (Exception exp) {
      L.e("PrintUtil findClientInfoByTableName ", "exception when fetching client Info" + sql, exp); /*NOI18N*/
    }
    return "";
  }

  /**
   * Builds a printer init command, a raster header and one bit per pixel, ending with a line feed.
   * Each row takes (width + 7) / 8 bytes, so a width of 100 gives 13 bytes with the last 4 bits
   * unused. Alpha is ignored, so a transparent black pixel counts as dark.
   */
  public static byte[] getImageBytes(BufferedImage image) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(Command.ESC_Init);
    int width = image.getWidth();
    int height = image.getHeight();
    int bytesPerRow = (width + 7) / 8;
    // raster bit image header: GS v 0, normal mode, bytes per row and row count, low byte first
    baos.write(new byte[] {0x1D, 0x76, 0x30, 0x00, (byte) (bytesPerRow & 0xFF), (byte) ((bytesPerRow >> 8) & 0xFF),
        (byte) (height & 0xFF), (byte) ((height >> 8) & 0xFF)});

    // one bit per pixel, 8 pixels per byte, rows sent back to back, a line feed after the image
    for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int colorByte = 0;
                for (int bit = 0; bit < 8; bit++) {
                    // Bits past the right edge stay 0, so the padding prints blank.
                    if (x + bit < width) {
                        int rgb = image.getRGB(x + bit, y);
                        int red = (rgb >> 16) & 0xFF;
                        int green = (rgb >> 8) & 0xFF;
                        int blue = rgb & 0xFF;
                        // Calculate luminance
                        int luminance = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
                        // If pixel is dark, set bit to 1 (print)
                        if (luminance < 127) { // Threshold for dark pixels
                            // The leftmost of the 8 pixels goes into the highest bit.
                            colorByte |= (1 << (7 - bit));
                        }
                    }
                }
                baos.write(colorByte);
            }
          }
    baos.write('\n'); // LF (line feed)

    return baos.toByteArray();
  }

}
