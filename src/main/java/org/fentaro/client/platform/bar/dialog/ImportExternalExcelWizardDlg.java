/*
 * A modal four-step Swing wizard that reads a spreadsheet with Apache POI, lets the user map its
 * columns to product fields, shows a preview with validation messages, and then imports the rows
 * into the PRODUCT table of an HSQL database on a background thread. One WizardState object
 * carries every choice between steps. Each step panel fills itself from that state when shown
 * (showStep) and writes back when the user presses Next (beforeLeavingStep). beforeLeavingStep
 * also reads the 50-row preview after step 1 and validates the mapping after step 3. The import
 * re-reads the whole sheet, writes rows under the chosen duplicate policy in commits of 300
 * statements, and records the run in IMPORT_JOB and IMPORT_JOB_ERROR.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The constructor builds every step panel up front, and they stay alive while the dialog exists,
 * so going back and forth between steps keeps each panel's widgets and only reloads their values
 * from the shared state.
 */
public class ImportExternalExcelWizardDlg extends JDialog {

    // ===================== 配置/状态 =====================
    public static class WizardState {
        /**
         * Shared by all four panels and also read by the background import thread. excelFile stays
         * null until a file is picked, and step 1 counts as valid only when it is non-null and
         * exists on disk.
         */
        public File excelFile;
        /**
         * A null, empty or unknown name makes both readers fall back to the first sheet, and
         * readExcelPreview then stores the name of the sheet it actually used.
         */
        public String sheetName;
        /**
         * When true, the first non-blank row supplies the column names and data starts on the next
         * row. When false, that same row is data and the columns are named COL_1, COL_2 and so on.
         */
        public boolean firstRowIsHeader = true;

        // 你要导入到什么
        public ImportTarget importTarget = ImportTarget.PRODUCTS;

        // 导入策略/预设
        public ImportProfile profile = ImportProfile.GENERIC;

        // 列映射：Excel 列名 -> 系统字段
        public final LinkedHashMap<String, String> mapping = new LinkedHashMap<>();

        // Step4 预览数据（前 N 行）
        public List<String> previewColumns = new ArrayList<>();
        /**
         * Holds at most 50 non-blank rows, each a list of trimmed cell strings in previewColumns
         * order. Each preview read replaces the list instead of appending to it.
         */
        public List<List<String>> previewRows = new ArrayList<>();

        // 校验结果
        public final List<String> errors = new ArrayList<>();
        /**
         * runImportAsync refuses to start while errors is non-empty, whereas warnings are only
         * displayed. validatePreviewStub and a failed preview read both clear these lists and
         * refill them.
         */
        public final List<String> warnings = new ArrayList<>();

        // 重复处理策略
        public DuplicatePolicy duplicatePolicy = DuplicatePolicy.UPDATE;
    }

    // ===================== 枚举 =====================
    public enum ImportTarget {
        /**
         * toString returns the label, so the combo boxes show "Products" and so on, while
         * IMPORT_JOB stores name(), such as PRODUCTS.
         */
        PRODUCTS("Products"),
        INVENTORY("Inventory"),
        SALES("Sales (later)"),
        CUSTOMERS("Customers (later)");

        public final String label;
        ImportTarget(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    public enum ImportProfile {
        GENERIC("Generic / Unknown POS"),
        OLD_POS_A("Old POS A"),
        OLD_POS_B("Old POS B");

        public final String label;
        ImportProfile(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    public enum DuplicatePolicy {
        /**
         * SKIP leaves an existing product untouched. UPDATE overwrites all four columns. MERGE
         * copies in only the values whose stored name or category is blank, or whose stored price
         * or cost is 0.
         */
        SKIP("Skip if exists"),
        UPDATE("Update if exists"),
        MERGE("Merge (fill blanks only)");

        public final String label;
        DuplicatePolicy(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * The single instance that every panel and the import worker read and write; nothing copies it
     * per step.
     */
    private final WizardState state = new WizardState();

    // ===================== UI 组件 =====================
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Holds one card per step, registered under the matching stepKeys entry, and CardLayout shows
     * exactly one of them at a time.
     */
    private final JPanel cardPanel = new JPanel(cardLayout);

    private final JButton btnBack = new JButton("Back");
    /**
     * Serves as Next on steps 1 to 3 and as Import on step 4. updateNextEnabled and setBusy decide
     * whether it is enabled.
     */
    private final JButton btnNext = new JButton("Next");
    private final JButton btnCancel = new JButton("Cancel");

    private final JLabel lblStepTitle = new JLabel(" ");
    /**
     * Stays hidden until setBusy(true) shows it in indeterminate mode for the length of the
     * import.
     */
    private final JProgressBar progressBar = new JProgressBar();

    /**
     * Runs from 0 to 3 and indexes both stepKeys and stepTitles, so both arrays must keep the same
     * length and order as the four cards.
     */
    private int stepIndex = 0;

    private final String[] stepKeys = {"STEP1", "STEP2", "STEP3", "STEP4"};
    private final String[] stepTitles = {
            "1) Select Excel File",
            "2) Choose Import Type & Profile",
            "3) Map Columns",
            "4) Preview / Validate / Import"
    };

    private final Step1_SelectFilePanel step1 = new Step1_SelectFilePanel();
    private final Step2_ChooseProfilePanel step2 = new Step2_ChooseProfilePanel();
    private final Step3_MappingPanel step3 = new Step3_MappingPanel();
    private final Step4_PreviewRunPanel step4 = new Step4_PreviewRunPanel();

    /**
     * The order matters: initUI adds the cards before bindActions wires the callbacks that touch
     * them, and showStep(0) then loads step 1 from state and sets the button states. Because the
     * dialog is modal, setVisible(true) blocks the caller until it closes.
     */
    public ImportExternalExcelWizardDlg(Frame owner) {
        super(owner, "Import External Excel", true);
        initUI();
        bindActions();
        showStep(0);
    }

    // ===================== 初始化 UI =====================
    private void initUI() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(new EmptyBorder(12, 12, 8, 12));

        lblStepTitle.setFont(lblStepTitle.getFont().deriveFont(Font.BOLD, 18f));
        header.add(lblStepTitle, BorderLayout.WEST);

        progressBar.setIndeterminate(false);
        progressBar.setVisible(false);
        header.add(progressBar, BorderLayout.SOUTH);

        add(header, BorderLayout.NORTH);

        // Each card is registered under its stepKeys name, so cardLayout.show(cardPanel,
        // stepKeys[i]) can find it later.
        cardPanel.add(step1, stepKeys[0]);
        cardPanel.add(step2, stepKeys[1]);
        cardPanel.add(step3, stepKeys[2]);
        cardPanel.add(step4, stepKeys[3]);

        add(cardPanel, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(new EmptyBorder(8, 12, 12, 12));

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btns.add(btnBack);
        btns.add(btnNext);
        btns.add(btnCancel);

        footer.add(btns, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        setSize(980, 620);
        BarUtil.positionDialogOnIcuposScreen(this, getOwner());
    }

    private void bindActions() {
        // Cancel disposes the dialog without saving anything. No database work has happened before
        // the import runs, because every SQL statement is issued from runImportAsync's worker.
        btnCancel.addActionListener(e -> dispose());

        btnBack.addActionListener(e -> goBack());
        btnNext.addActionListener(e -> goNext());

        // Trace: the chosen file goes straight into state, its sheet names fill the combo, and
        // sheetName is set to the first sheet only when no sheet was chosen before. If the sheets
        // cannot be read, an error box appears but the file stays selected, so Next can still be
        // enabled while the file exists.
        step1.onPickFile = (file) -> {
            state.excelFile = file;
            try {
                List<String> sheets = readSheetNames(file);
                step1.setSheetNames(sheets);
                if (state.sheetName == null && !sheets.isEmpty()) state.sheetName = sheets.get(0);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Cannot read Excel sheets:\n" + ex.getMessage(),
                        "Excel Error", JOptionPane.ERROR_MESSAGE);
            }
            updateNextEnabled();
        };

        // Copies all three combos into state on every selection change, so state follows step 2
        // right away instead of waiting for saveToState.
        step2.onChanged = () -> {
            state.importTarget = (ImportTarget) step2.cmbTarget.getSelectedItem();
            state.profile = (ImportProfile) step2.cmbProfile.getSelectedItem();
            state.duplicatePolicy = (DuplicatePolicy) step2.cmbDupPolicy.getSelectedItem();
        };

        // The Auto Map button's own listener refreshes the table and Next again after this
        // callback, so the mapping table is rebuilt twice per click.
        step3.onAutoMap = () -> {
            autoMapBasedOnPreview();
            step3.refreshMappingUI();
        };

        // Both the Run Import button and Next on the last step end up here.
        step4.onRunImport = this::runImportAsync;
    }

    private void goBack() {
        // Back does nothing on the first step. Going back never saves the current panel into
        // state, because only goNext calls beforeLeavingStep.
        if (stepIndex <= 0) return;
        stepIndex--;
        showStep(stepIndex);
    }

    private void goNext() {
        // The current step is saved and checked before stepIndex moves. A false return keeps the
        // user on that step.
        if (!beforeLeavingStep(stepIndex)) return;

        // On step 4, Next triggers a click on Run Import, so both buttons share the same import
        // path.
        if (stepIndex >= stepKeys.length - 1) {
            // 最后一步：执行导入
            step4.clickRun();
            return;
        }
        stepIndex++;
        showStep(stepIndex);
    }

    private void showStep(int idx) {
        // stepIndex is set here as well, so callers that jump straight to a step keep it in sync
        // with the visible card.
        stepIndex = idx;
        lblStepTitle.setText(stepTitles[idx]);
        cardLayout.show(cardPanel, stepKeys[idx]);

        btnBack.setEnabled(idx > 0);
        btnNext.setText(idx == stepKeys.length - 1 ? "Import" : "Next");

        // 进入某步时做加载/刷新
        if (idx == 0) step1.loadFromState();
        if (idx == 1) step2.loadFromState();
        if (idx == 2) step3.loadFromState();
        if (idx == 3) step4.loadFromState();

        // This runs after loading so the button reflects the freshly loaded state.
        updateNextEnabled();
    }

    /**
     * The current step's panel decides. Steps 2 and 4 return true unconditionally, so only steps 1
     * and 3 can disable Next here.
     */
    private void updateNextEnabled() {
        boolean ok;
        if (stepIndex == 0) ok = step1.isStepValid();
        else if (stepIndex == 1) ok = step2.isStepValid();
        else if (stepIndex == 2) ok = step3.isStepValid();
        else ok = step4.isStepValid();

        btnNext.setEnabled(ok);
    }

    /**
     * For each step, this saves the panel into state, checks it, and prepares the data the next
     * step shows. Returning false blocks navigation.
     */
    private boolean beforeLeavingStep(int idx) {
        if (idx == 0) {
            // saveToState has to run first, because the validity check and buildPreview read the
            // sheet name and header flag from state.
            step1.saveToState();
            if (!step1.isStepValid()) {
                JOptionPane.showMessageDialog(this, "Please select an Excel file.",
                        "Missing File", JOptionPane.WARNING_MESSAGE);
                updateNextEnabled();
                return false;
            }
            // 进入 mapping step 前：读取 Excel 预览列，自动填充 mapping keys
            buildPreview();
            // Fills the Excel-column combo. refreshExcelColumnList then adds an empty mapping
            // entry for any new column and rebuilds the mapping table.
            step3.setPreviewColumns(state.previewColumns);
            step3.refreshExcelColumnList();
            updateNextEnabled();
            return true;
        }

        if (idx == 1) {
            // The target may have changed here, and step 3's loadFromState on entry rebuilds its
            // field list to match.
            step2.saveToState();
            updateNextEnabled();
            return true;
        }

        if (idx == 2) {
            // Trims the mapping values before the required-field check reads them.
            step3.saveToState();
            if (!step3.isStepValid()) {
                JOptionPane.showMessageDialog(this, "Mapping is incomplete.\n" +
                                "At least map required fields (e.g. Barcode/Name/Price depending on target).",
                        "Mapping Required", JOptionPane.WARNING_MESSAGE);
                updateNextEnabled();
                return false;
            }
            // 校验并生成预览（STEP 4 会直接展示）
            validatePreviewStub();
            step4.setPreview(state.previewColumns, state.previewRows);
            step4.setMessages(state.errors, state.warnings);
            updateNextEnabled();
            return true;
        }

        // Leaving step 4 needs no preparation, because Next on that step starts the import
        // instead.
        return true;
    }

    // ===================== Excel 读取 =====================
    private List<String> readSheetNames(File f) throws Exception {
        // Opens the whole workbook only to list its sheet names. WorkbookFactory picks the format
        // from the file content, and try-with-resources closes both the workbook and the stream
        // even when reading fails.
        try (FileInputStream in = new FileInputStream(f); Workbook wb = WorkbookFactory.create(in)) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                names.add(wb.getSheetAt(i).getSheetName());
            }
            return names;
        }
    }

    private void buildPreview() {
        try {
            readExcelPreview(state.excelFile, state.sheetName, state.firstRowIsHeader, 50);
            // 初始化 mapping（只初始化一次，避免覆盖用户修改）
            if (state.mapping.isEmpty()) {
                autoMapBasedOnPreview();
            }
        } catch (Exception ex) {
            // A failed read clears the preview, so later steps show no columns instead of stale
            // ones from an earlier file.
            state.previewColumns = new ArrayList<>();
            state.previewRows = new ArrayList<>();
            state.errors.clear();
            state.warnings.clear();
            state.errors.add("Failed to read Excel preview: " + ex.getMessage());
        }
    }

    // 读取前 maxRows 行（POI）
    private void readExcelPreview(File file, String sheetName, boolean firstRowHeader, int maxRows) throws Exception {
        // This also catches a file that was deleted or moved after it was picked.
        if (file == null || !file.exists()) throw new IllegalArgumentException("Excel file not found.");

        try (FileInputStream in = new FileInputStream(file); Workbook wb = WorkbookFactory.create(in)) {
            // Sheet resolution: look up the stored name first; if the name is blank or no sheet
            // has it, take sheet 0; if the workbook has no sheets, fail.
            Sheet sheet = (sheetName == null || sheetName.isEmpty()) ? null : wb.getSheet(sheetName);
            if (sheet == null) sheet = wb.getNumberOfSheets() > 0 ? wb.getSheetAt(0) : null;
            if (sheet == null) throw new IllegalStateException("No sheet found in Excel.");

            // Turns every cell into the text it displays, using the root locale instead of the
            // machine default so the output does not vary between machines.
            DataFormatter fmt = new DataFormatter(Locale.ROOT, true);

            // These are 0-based indexes of the first and last physical rows. Rows missing in
            // between come back null from getRow and are skipped below.
            int firstRow = sheet.getFirstRowNum();
            int lastRow = sheet.getLastRowNum();

            // 找到第一个非空行作为表头行
            int headerRowIdx = findFirstNonBlankRow(sheet, fmt, firstRow, lastRow);
            if (headerRowIdx < 0) throw new IllegalStateException("Sheet is empty.");

            Row headerRow = sheet.getRow(headerRowIdx);
            // getLastCellNum is one past the last cell index, so cells 0 to colCount-1 are read.
            // Example: a header filling A to E gives 5, and any data cell in column F or beyond is
            // ignored.
            int colCount = headerRow.getLastCellNum();

            // 构建列名
            state.previewColumns = new ArrayList<>();
            if (firstRowHeader) {
                for (int c = 0; c < colCount; c++) {
                    String name = fmt.formatCellValue(headerRow.getCell(c)).trim();
                    // A blank header in the third column becomes COL_3, which keeps the list
                    // aligned with cell indexes.
                    if (name.isEmpty()) name = "COL_" + (c + 1);
                    state.previewColumns.add(name);
                }
            } else {
                for (int c = 0; c < colCount; c++) {
                    state.previewColumns.add("COL_" + (c + 1));
                }
            }

            // 预览数据从 header 的下一行开始；如果不是 header，则从 header 行就开始
            int dataStart = firstRowHeader ? headerRowIdx + 1 : headerRowIdx;

            state.previewRows = new ArrayList<>();
            // Stops after 50 collected rows. Missing and all-blank rows don't count toward that
            // limit.
            for (int r = dataStart; r <= lastRow && state.previewRows.size() < maxRows; r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;

                List<String> one = new ArrayList<>();
                boolean allBlank = true;
                for (int c = 0; c < colCount; c++) {
                    Cell cell = row.getCell(c);
                    // A missing cell becomes "", so every preview row has exactly colCount entries
                    // matching previewColumns.
                    String v = (cell == null) ? "" : fmt.formatCellValue(cell).trim();
                    one.add(v);
                    if (!v.isEmpty()) allBlank = false;
                }
                // A row whose cells are all empty after trimming is dropped, even if it exists in
                // the sheet.
                if (allBlank) continue; // 跳过空行
                state.previewRows.add(one);
            }

            // Needed when the stored name was null or unknown and the reader fell back to the
            // first sheet.
            state.sheetName = sheet.getSheetName(); // 记住实际使用的 sheet
            // 确保 mapping 里有所有 excel 列
            for (String col : state.previewColumns) {
                // putIfAbsent keeps any mapping already chosen for a column with the same name and
                // adds "" for new columns. Entries for columns of an earlier file stay in the map
                // but are not shown in the table.
                state.mapping.putIfAbsent(col, "");
            }
        }
    }

    /**
     * Returns the index of the first row with at least one cell whose formatted, trimmed text is
     * non-empty. Missing rows and rows with no cells (getLastCellNum of 0 or -1) are passed over,
     * and -1 means the sheet has no such row.
     */
    private int findFirstNonBlankRow(Sheet sheet, DataFormatter fmt, int firstRow, int lastRow) {
        for (int r = firstRow; r <= lastRow; r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;
            if (row.getLastCellNum() <= 0) continue;
            boolean allBlank = true;
            for (int c = 0; c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                if (cell == null) continue;
                String v = fmt.formatCellValue(cell).trim();
                if (!v.isEmpty()) { allBlank = false; break; }
            }
            if (!allBlank) return r;
        }
        return -1;
    }

    // 读取全部行（用于真正导入，不受 preview 限制）
    private List<Map<String, String>> readAllExcelRowsAsMap(File file, String sheetName, boolean firstRowHeader) throws Exception {
        if (file == null || !file.exists()) throw new IllegalArgumentException("Excel file not found.");

        try (FileInputStream in = new FileInputStream(file);
             Workbook wb = WorkbookFactory.create(in)) {

            Sheet sheet = (sheetName == null || sheetName.isEmpty()) ? null : wb.getSheet(sheetName);
            if (sheet == null) sheet = wb.getNumberOfSheets() > 0 ? wb.getSheetAt(0) : null;
            if (sheet == null) throw new IllegalStateException("No sheet found in Excel.");

            DataFormatter fmt = new DataFormatter(Locale.ROOT, true);

            int firstRow = sheet.getFirstRowNum();
            int lastRow = sheet.getLastRowNum();

            int headerRowIdx = findFirstNonBlankRow(sheet, fmt, firstRow, lastRow);
            if (headerRowIdx < 0) return Collections.emptyList();

            Row headerRow = sheet.getRow(headerRowIdx);
            int colCount = headerRow.getLastCellNum();

            // columns
            List<String> cols = new ArrayList<>();
            if (firstRowHeader) {
                for (int c = 0; c < colCount; c++) {
                    String name = fmt.formatCellValue(headerRow.getCell(c)).trim();
                    if (name.isEmpty()) name = "COL_" + (c + 1);
                    cols.add(name);
                }
            } else {
                for (int c = 0; c < colCount; c++) cols.add("COL_" + (c + 1));
            }

            int dataStart = firstRowHeader ? headerRowIdx + 1 : headerRowIdx;

            List<Map<String, String>> out = new ArrayList<>();
            for (int r = dataStart; r <= lastRow; r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;

                boolean allBlank = true;
                // LinkedHashMap keeps the column order. If two headers share a name, the later
                // column overwrites the earlier one: headers "Price" and "Price" leave one "Price"
                // key holding the second column's value.
                Map<String, String> map = new LinkedHashMap<>();
                for (int c = 0; c < colCount; c++) {
                    Cell cell = row.getCell(c);
                    String v = (cell == null) ? "" : fmt.formatCellValue(cell).trim();
                    map.put(cols.get(c), v);
                    if (!v.isEmpty()) allBlank = false;
                }
                if (allBlank) continue;
                out.add(map);
            }
            return out;
        }
    }

    // ===================== 映射逻辑 =====================
    private void autoMapBasedOnPreview() {
        // The target's field list decides which guesses are kept and is also pushed into step 3's
        // field combo at the end.
        List<FieldDef> fields = FieldDefs.forTarget(state.importTarget);

        // 依据常见列名做一次自动匹配
        if (state.previewColumns == null || state.previewColumns.isEmpty()) return;

        // 先保证 mapping 有 key（Excel列名 -> ""）
        for (String col : state.previewColumns) state.mapping.putIfAbsent(col, "");

        for (String col : state.previewColumns) {
            // Lower-cased with the root locale and trimmed, then matched by substring.
            String c = col.toLowerCase(Locale.ROOT).trim();
            String best = "";

            // The first matching branch wins, so the order matters. "Cost Price" contains "price"
            // and maps to price, not cost. "Category Name" contains "name" and maps to name.
            // "code" must match exactly, so "Product Code" gets no guess.
            if (c.contains("upc") || c.contains("barcode") || c.equals("code")) best = "barcode";
            else if (c.contains("name") || c.contains("desc") || c.contains("subject")) best = "name";
            else if (c.contains("price") || c.contains("sell")) best = "price";
            else if (c.contains("cost")) best = "cost";
            else if (c.contains("qty") || c.contains("stock") || c.contains("onhand")) best = "qty";
            else if (c.contains("cat") || c.contains("dept")) best = "category";

            // 只映射当前 target 支持的字段；允许多列映射到同一字段
            String bestKey = best;
            // A guess is kept only if the target defines that key; INVENTORY, for instance, has no
            // price field. Columns without a guess keep their current value, so auto-map adds
            // mappings but does not clear them.
            if (!bestKey.isEmpty() && fields.stream().anyMatch(f -> f.key.equals(bestKey))) {
                state.mapping.put(col, bestKey);
            }
        }

        // 刷新字段列表（可随 target 变化）
        step3.setFields(fields);
    }

    // 校验（现在是“stub”：只检查 mapping 是否缺关键字段）
    private void validatePreviewStub() {
        // Cleared first so validating again does not duplicate the messages.
        state.errors.clear();
        state.warnings.clear();

        // 必填字段检查（根据 target）
        Set<String> required = new HashSet<>();
        for (FieldDef f : FieldDefs.forTarget(state.importTarget)) {
            if (f.required) required.add(f.key);
        }

        // 取当前映射到的字段集合
        Set<String> mapped = new HashSet<>();
        // Blank or whitespace-only values count as unmapped, and several columns mapped to one
        // field count once.
        for (String v : state.mapping.values()) {
            if (v != null && !v.trim().isEmpty()) mapped.add(v.trim());
        }

        for (String req : required) {
            if (!mapped.contains(req)) {
                state.errors.add("Missing required mapping: " + req);
            }
        }

        // Added whenever no column maps to cost. It does not block the import.
        if (!mapped.contains("cost")) {
            state.warnings.add("Cost is not mapped. Profit reports may be inaccurate.");
        }
    }

    /**
     * Walks the mapping in insertion order and returns the value of the first column mapped to
     * fieldKey, so when "Name" and "Description" both map to name, the one inserted earlier wins.
     * Returns null when no column is mapped to the field or the row has no such column.
     */
    private String getMappedValue(Map<String, String> row, String fieldKey) {
        // state.mapping: ExcelColumn -> fieldKey
        for (Map.Entry<String, String> e : state.mapping.entrySet()) {
            if (fieldKey.equals(e.getValue())) {
                return row.get(e.getKey());
            }
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, the same as null.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Converts a money string to integer cents, rounded with Math.round. "$12.50" gives 1250,
     * "12,50" gives 1250 because a lone comma is read as the decimal mark, and "1 299" gives
     * 129900. With both a comma and a dot, the last one is the decimal mark: "1,234.56" and
     * "1.234,56" give 123456. null and empty give 0; anything Double.parseDouble rejects throws
     * NumberFormatException, so the row is recorded as bad instead of storing a 0 price.
     */
    private static int parseMoneyToCents(String s) {
        if (s == null) return 0;
        String t = s.trim();
        if (t.isEmpty()) return 0;

        // 处理 $ , 空格等
        t = t.replace("$", "").replace(" ", "");
        t = t.lastIndexOf(',') > t.lastIndexOf('.') ? t.replace(".", "").replace(",", ".") : t.replace(",", "");
        double v = Double.parseDouble(t);
        return (int) Math.round(v * 100.0);
    }

    // ===================== 导入任务表/记录 (HSQL) =====================
    private void ensureImportTablesExist(Connection conn) throws Exception {
        // 任务表 + 错误明细表（HSQL）
        try (Statement st = conn.createStatement()) {
            // IF NOT EXISTS lets this run at the start of every import without failing once the
            // tables exist, and ID is assigned by the database.
            st.execute("CREATE TABLE IF NOT EXISTS IMPORT_JOB (" +
                    " ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
                    " START_TIME TIMESTAMP," +
                    " END_TIME TIMESTAMP," +
                    " FILE_PATH VARCHAR(512)," +
                    " SHEET_NAME VARCHAR(128)," +
                    " TARGET VARCHAR(64)," +
                    " PROFILE VARCHAR(64)," +
                    " DUPLICATE_POLICY VARCHAR(64)," +
                    " TOTAL_ROWS INTEGER," +
                    " SUCCESS_ROWS INTEGER," +
                    " FAILED_ROWS INTEGER," +
                    " MESSAGE VARCHAR(2000)" +
                    ")");

            // Holds one row per rejected spreadsheet row. JOB_ID refers to IMPORT_JOB.ID, and
            // ROW_INDEX is the 1-based position passed by the import loop.
            st.execute("CREATE TABLE IF NOT EXISTS IMPORT_JOB_ERROR (" +
                    " ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
                    " JOB_ID INTEGER," +
                    " ROW_INDEX INTEGER," +
                    " ERROR VARCHAR(2000)" +
                    ")");
        }
    }

    /**
     * Inserts the job with zero counts and the message "Running...", then returns its ID from the
     * generated keys, or from CALL IDENTITY() if no key came back, or 0. Callers treat 0 as "no
     * job": addJobError skips logging and the failure path does not update a job row.
     */
    private int createImportJob(Connection conn) throws Exception {
        String sql = "INSERT INTO IMPORT_JOB (START_TIME, FILE_PATH, SHEET_NAME, TARGET, PROFILE, DUPLICATE_POLICY, TOTAL_ROWS, SUCCESS_ROWS, FAILED_ROWS, MESSAGE) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Truncated to whole seconds; finishImportJob stamps END_TIME the same way.
            ps.setTimestamp(1, Timestamp.from(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
            // Enum values are stored by name(), such as UPDATE, not by their display labels.
            ps.setString(2, state.excelFile == null ? null : state.excelFile.getAbsolutePath());
            ps.setString(3, state.sheetName);
            ps.setString(4, state.importTarget == null ? null : state.importTarget.name());
            ps.setString(5, state.profile == null ? null : state.profile.name());
            ps.setString(6, state.duplicatePolicy == null ? null : state.duplicatePolicy.name());
            ps.setInt(7, 0);
            ps.setInt(8, 0);
            ps.setInt(9, 0);
            ps.setString(10, "Running...");
            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs != null && rs.next()) return rs.getInt(1);
            }
        }
        // fallback: CALL IDENTITY()
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("CALL IDENTITY()")) {
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    /**
     * Overwrites the end time, counts and message of the job row. It does not commit; each caller
     * commits afterwards.
     */
    private void finishImportJob(Connection conn, int jobId, int total, int ok, int fail, String message) throws Exception {
        String sql = "UPDATE IMPORT_JOB SET END_TIME=?, TOTAL_ROWS=?, SUCCESS_ROWS=?, FAILED_ROWS=?, MESSAGE=? WHERE ID=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.from(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
            ps.setInt(2, total);
            ps.setInt(3, ok);
            ps.setInt(4, fail);
            ps.setString(5, message);
            ps.setInt(6, jobId);
            ps.executeUpdate();
        }
    }

    /**
     * Errors while logging are swallowed so a failed log write cannot abort the import, and with
     * no valid job ID nothing is logged.
     */
    private void addJobError(Connection conn, int jobId, int rowIndex, String err) {
        if (jobId <= 0) return;
        String sql = "INSERT INTO IMPORT_JOB_ERROR (JOB_ID, ROW_INDEX, ERROR) VALUES (?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, jobId);
            ps.setInt(2, rowIndex);
            ps.setString(3, err);
            ps.executeUpdate();
        } catch (Exception ignore) {
            // 错误记录失败时忽略
        }
    }

    // ===================== 导入到 HSQL（Products - Upsert） =====================

    private static class ImportStats {
        /**
         * total is the number of rows passed in. ok counts rows queued for writing, and bad counts
         * rows with a blank code or a per-row exception. skipped, inserted and updated are filled
         * only under SKIP and MERGE.
         */
        int total;
        int ok;
        int bad;
        int skipped;
        int inserted;
        int updated;

    }

    /**
     * 用 HSQL MERGE + 批量提交，支持 SKIP / UPDATE / MERGE(fill blanks only)
     */
    private ImportStats importProductsUpsertHsql(Connection conn, int jobId, List<Map<String, String>> rows, Consumer<String> progressPublish) throws Exception {
        // Under UPDATE one MERGE statement does everything. SKIP uses an existence query plus
        // INSERT. MERGE adds a read of the old values and an UPDATE. Rows are queued as JDBC
        // batches, and the batches are executed and committed every BATCH_SIZE queued rows and
        // once more at the end.
        ImportStats st = new ImportStats();
        st.total = (rows == null ? 0 :  rows.size());
        // 给 PRODUCT.CODE 加索引（只建一次）
        try (Statement s = conn.createStatement()) {
            // The index speeds up the per-row lookups by CODE. Any error while creating it is
            // ignored and the import goes on.
            s.execute("CREATE INDEX IF NOT EXISTS IDX_PRODUCT_CODE ON PRODUCT(CODE)");
        } catch (Exception ignore) {}

        // MERGE (UPDATE 策略用)
        String sqlMerge =
                "MERGE INTO PRODUCT p " +
                        "USING (VALUES(?, ?, ?, ?, ?)) v(CODE, SUBJECT, PRICE, COST, CATEGORY) " +
                        "ON p.CODE = v.CODE " +
                        "WHEN MATCHED THEN UPDATE SET " +
                        "  p.SUBJECT = v.SUBJECT, " +
                        "  p.PRICE   = v.PRICE, " +
                        "  p.COST    = v.COST, " +
                        "  p.CATEGORY= v.CATEGORY, " +
                        "  p.LAST_MODIFIED = CURRENT_TIMESTAMP(0) " +
                        "WHEN NOT MATCHED THEN INSERT (CODE, SUBJECT, PRICE, COST, CATEGORY, LAST_MODIFIED) " +
                        "VALUES (v.CODE, v.SUBJECT, v.PRICE, v.COST, v.CATEGORY, CURRENT_TIMESTAMP(0))";

        // 非-MERGE策略：先查是否存在 / 插入 / 更新
        String sqlExists = "SELECT 1 FROM PRODUCT WHERE CODE = ?";
        String sqlInsert = "INSERT INTO PRODUCT (CODE, SUBJECT, PRICE, COST, CATEGORY, LAST_MODIFIED) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP(0))";
        String sqlSelectOld = "SELECT SUBJECT, PRICE, COST, CATEGORY FROM PRODUCT WHERE CODE = ?";
        String sqlUpdate = "UPDATE PRODUCT SET SUBJECT=?, PRICE=?, COST=?, CATEGORY=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE CODE=?";

        PreparedStatement psMerge = null;
        PreparedStatement psExists = null;
        PreparedStatement psInsert = null;
        PreparedStatement psSelectOld = null;
        PreparedStatement psUpdate = null;

        try {
            // Only the statements the chosen policy needs are prepared; the others stay null, and
            // closeQuietly skips nulls.
            if (state.duplicatePolicy == DuplicatePolicy.UPDATE) {
                psMerge = conn.prepareStatement(sqlMerge);
            } else {
                psExists = conn.prepareStatement(sqlExists);
                psInsert = conn.prepareStatement(sqlInsert);
                if (state.duplicatePolicy == DuplicatePolicy.MERGE) {
                    psSelectOld = conn.prepareStatement(sqlSelectOld);
                    psUpdate = conn.prepareStatement(sqlUpdate);
                }
            }

            // batch counts statements queued on any of the prepared statements since the last
            // commit. pendingCodes holds the codes queued in psInsert but not yet executed.
            int batch = 0;
            Set<String> pendingCodes = new HashSet<>();

            // i+1 is the 1-based position among non-blank data rows, not the sheet row number.
            // With a header in sheet row 1 and a blank sheet row 3, sheet row 4 is logged as 2.
            for (int i = 0; i < st.total; i++) {
                Map<String, String> row = rows.get(i);

                // Each field comes from its mapped column, or null when the field is unmapped.
                String code = getMappedValue(row, "barcode");
                String name = getMappedValue(row, "name");
                String priceS = getMappedValue(row, "price");
                String costS = getMappedValue(row, "cost");
                String cat = getMappedValue(row, "category");

                code = (code == null) ? "" : code.trim();
                name = (name == null) ? "" : name.trim();
                cat = (cat == null) ? "" : cat.trim();

                // A blank code counts as bad and queues nothing, so batch does not grow for this
                // row.
                if (isBlank(code)) {
                    st.bad++;
                    addJobError(conn, jobId, i + 1, "Missing barcode/code");
                    continue;
                }

                // The existence query cannot see inserts still sitting in the batch, so a second
                // row with the same code would also be inserted. Running the insert batch first,
                // without committing, lets this row find the first one on the same connection and
                // go through the SKIP or MERGE branch instead.
                if (pendingCodes.contains(code)) {
                    psInsert.executeBatch();
                    pendingCodes.clear();
                }

                try {
                    // An unparseable price or cost throws here, and the row is counted as bad.
                    int price = parseMoneyToCents(priceS);
                    int cost = parseMoneyToCents(costS);
                    // In UPDATE mode the MERGE writes every column on a match, blank values
                    // included, and an unmapped or blank price or cost writes 0. ok is counted
                    // when the row is queued, before the batch actually runs.
                    if (state.duplicatePolicy == DuplicatePolicy.UPDATE) {
                        psMerge.setString(1, code);
                        psMerge.setString(2, name);
                        psMerge.setInt(3, price);
                        psMerge.setInt(4, cost);
                        psMerge.setString(5, cat);
                        psMerge.addBatch();
                        batch++;
                        st.ok++;
                    } else {
                        // check exists
                        psExists.setString(1, code);
                        boolean exists;
                        try (ResultSet rs = psExists.executeQuery()) {
                            exists = rs.next();
                        }

                        if (!exists) {
                            psInsert.setString(1, code);
                            psInsert.setString(2, name);
                            psInsert.setInt(3, price);
                            psInsert.setInt(4, cost);
                            psInsert.setString(5, cat);
                            psInsert.addBatch();
                            // The code is remembered so a later row with the same code triggers
                            // the flush above.
                            pendingCodes.add(code);
                            batch++;
                            st.inserted++;
                            st.ok++;
                        } else {
                            // continue also skips the flush check and the progress message below
                            // for this row.
                            if (state.duplicatePolicy == DuplicatePolicy.SKIP) {
                                st.skipped++;
                                continue;
                            }
                            // MERGE (fill blanks only)
                            String oldName = null, oldCat = null;
                            int oldPrice = 0, oldCost = 0;

                            psSelectOld.setString(1, code);
                            try (ResultSet rs = psSelectOld.executeQuery()) {
                                if (rs.next()) {
                                    oldName = rs.getString(1);
                                    oldPrice = rs.getInt(2);
                                    oldCost = rs.getInt(3);
                                    oldCat = rs.getString(4);
                                }
                            }

                            // Example: stored price 0 and spreadsheet "12.50" give 1250, while
                            // stored price 999 stays 999; a stored blank name takes the
                            // spreadsheet name.
                            String newName = isBlank(oldName) ? name : oldName;
                            int newPrice = (oldPrice != 0) ? oldPrice : price;
                            int newCost = (oldCost != 0) ? oldCost : cost;
                            String newCat = isBlank(oldCat) ? cat : oldCat;

                            psUpdate.setString(1, newName);
                            psUpdate.setInt(2, newPrice);
                            psUpdate.setInt(3, newCost);
                            psUpdate.setString(4, newCat);
                            psUpdate.setString(5, code);

                            psUpdate.addBatch();
                            batch++;
                            st.updated++;
                            st.ok++;
                        }
                    }
                } catch (Exception rowEx) {
                    // A money-parse or JDBC error on this row is logged with the exception's
                    // message and the loop goes on with the next row.
                    st.bad++;
                    addJobError(conn, jobId, i + 1, rowEx.getMessage());
                    // 不中断，继续下一行
                }

                // With BATCH_SIZE 300, after 300 queued statements everything pending is executed
                // and committed. A later failure's rollback therefore undoes only rows since the
                // last commit.
                if (batch >= BATCH_SIZE) {
                    if (psMerge != null) psMerge.executeBatch();
                    // The insert batch runs only when it holds codes. Under UPDATE psInsert is
                    // null, but pendingCodes also stays empty there, because codes are added only
                    // in the insert branch.
                    if (!pendingCodes.isEmpty()) psInsert.executeBatch();
                    if (psUpdate != null) psUpdate.executeBatch();
                    conn.commit();
                    batch = 0;
                    pendingCodes.clear();
                }

                // 进度提示（每 200 行更新一次）
                if ((i % 200) == 0) {
                    int pct = (int) Math.round(((i + 1) * 100.0) / Math.max(1, st.total));
                    progressPublish.accept("Importing products... " + pct + "% (" + (i + 1) + "/" + st.total + ")");
                }
            }

            // flush
            if (psMerge != null) psMerge.executeBatch();
            if (!pendingCodes.isEmpty()) psInsert.executeBatch();
            if (psUpdate != null) psUpdate.executeBatch();
            conn.commit();

        } finally {
            closeQuietly(psMerge);
            closeQuietly(psExists);
            closeQuietly(psInsert);
            closeQuietly(psSelectOld);
            closeQuietly(psUpdate);
        }

        progressPublish.accept("Products import done. ok=" + st.ok +
                ", inserted=" + st.inserted +
                ", updated=" + st.updated +
                ", skipped=" + st.skipped +
                ", bad=" + st.bad +
                " (policy=" + state.duplicatePolicy + ")");
        return st;
    }

    /**
     * Accepts null and ignores any exception from close.
     */
    private void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }

    // ===================== 执行导入（后台线程） =====================

    private static final int BATCH_SIZE = 300;

    /**
     * Refuses to start while state.errors has entries. Otherwise it locks the buttons, then runs
     * the database work on a SwingWorker thread so the dialog stays responsive.
     */
    private void runImportAsync() {
        if (!state.errors.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Please fix errors before importing:\n- " + String.join("\n- ", state.errors),
                    "Cannot Import", JOptionPane.ERROR_MESSAGE);
            return;
        }

        setBusy(true);
        step4.setStatus("Starting...");

        // doInBackground runs off the event thread. publish hands status text to process, and done
        // runs on the event thread once the work ends or fails.
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            // Kept on the worker so done() can report it. It stays 0 if no job row was created.
            int jobId = 0;

            // Kept as fields so the catch block can record the counts reached before a failure.
            int total = 0, ok = 0, fail = 0;

            @Override
            protected Void doInBackground() throws Exception {
                publish("Preparing import...");

                // The connection's auto-commit setting is saved here and restored in finally,
                // whatever the outcome.
                Connection conn = PIMDBModel.getConnection();
                boolean oldAuto = conn.getAutoCommit();
                // With auto-commit off, rows are grouped into the explicit commits made every
                // BATCH_SIZE statements.
                conn.setAutoCommit(false);

                try {
                    // 1) 确保任务表存在 + 创建任务记录
                    ensureImportTablesExist(conn);
                    jobId = createImportJob(conn);
                    // Committing the job row at once lets it survive a later rollback, so the
                    // catch block can still mark it FAILED.
                    conn.commit();

                    publish("Reading Excel (full)...");

                    // 2) 读取完整 Excel（不受 preview 50 行限制）
                    List<Map<String, String>> rows = readAllExcelRowsAsMap(
                            state.excelFile, state.sheetName, state.firstRowIsHeader
                    );

                    total = rows.size();
                    publish("Rows loaded: " + total);

                    // An empty sheet finishes the job with zero counts and writes nothing to
                    // PRODUCT.
                    if (total == 0) {
                        finishImportJob(conn, jobId, 0, 0, 0, "No rows to import.");
                        conn.commit();
                        return null;
                    }

                    // 3) 目前只实现 Products（Upsert）
                    if (state.importTarget == ImportTarget.PRODUCTS) {
                        ImportStats st = importProductsUpsertHsql(conn, jobId, rows, (msg) -> this.publish(msg));
                        ok = st.ok;
                        fail = st.bad;
                    } else {
                        publish("Target not implemented yet: " + state.importTarget);
                    }

                    finishImportJob(conn, jobId, total, ok, fail, "Done.");
                    conn.commit();
                    return null;

                } catch (Exception ex) {
                    // 任务失败：回滚，并在 IMPORT_JOB 中记录失败
                    try {
                        // Undoes only work since the last commit. Products committed in earlier
                        // batches stay in PRODUCT.
                        conn.rollback();
                    } catch (Exception ignore) {}

                    try {
                        if (jobId > 0) {
                            // The extra failure stands for the exception that aborted the job, on
                            // top of the rows already counted as bad.
                            finishImportJob(conn, jobId, total, ok, fail + 1, "FAILED: " + ex.getMessage());
                            conn.commit();
                        }
                    } catch (Exception ignore) {}

                    // Rethrowing makes get() in done() fail, so the user sees the error.
                    throw ex;
                } finally {
                    try { conn.setAutoCommit(oldAuto); } catch (Exception ignore) {}
                }
            }

            @Override
            protected void process(List<String> chunks) {
                // SwingWorker may merge several publish calls into one process call, so only the
                // newest message is shown.
                String last = chunks.get(chunks.size() - 1);
                step4.setStatus(last);
            }

            @Override
            protected void done() {
                // Runs before get() so the buttons come back on success and on failure alike.
                setBusy(false);
                try {
                    get(); // 后台异常在此抛出
                    step4.setStatus("Import finished. Job #" + jobId);
                    JOptionPane.showMessageDialog(ImportExternalExcelWizardDlg.this,
                            "Import finished.\nSaved to IMPORT_JOB: #" + jobId,
                            "Done", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // get() wraps the background exception in an ExecutionException, whose message
                    // is the cause's class name and message.
                    step4.setStatus("Import failed: " + ex.getMessage());
                    JOptionPane.showMessageDialog(ImportExternalExcelWizardDlg.this,
                            "Import failed:\n" + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
    }

    /**
     * Next and Cancel are set directly from busy instead of through updateNextEnabled, and Back is
     * enabled again only when the wizard is past the first step.
     */
    private void setBusy(boolean busy) {
        progressBar.setVisible(busy);
        progressBar.setIndeterminate(busy);
        btnBack.setEnabled(!busy && stepIndex > 0);
        btnNext.setEnabled(!busy);
        btnCancel.setEnabled(!busy);
        step4.setRunEnabled(!busy);
    }

    // ===================== 字段定义 =====================
    public static class FieldDef {
        /**
         * key is the value stored in state.mapping and matched by getMappedValue and the
         * validators. label is what the user sees, and required feeds both validation checks.
         */
        public final String key;
        public final String label;
        public final boolean required;

        public FieldDef(String key, String label, boolean required) {
            this.key = key;
            this.label = label;
            this.required = required;
        }

        @Override
        public String toString() {
            // For example, "Sell Price *" for a required field.
            return label + (required ? " *" : "");
        }
    }

    public static class FieldDefs {
        /**
         * Builds a new fixed-size list on each call. SALES and a null target both reach the last
         * return.
         */
        public static List<FieldDef> forTarget(ImportTarget t) {
            if (t == ImportTarget.PRODUCTS) {
                return Arrays.asList(
                        new FieldDef("barcode", "Barcode / UPC", true),
                        new FieldDef("name", "Product Name", true),
                        new FieldDef("price", "Sell Price", true),
                        new FieldDef("cost", "Cost", false),
                        new FieldDef("category", "Category", false),
                        new FieldDef("qty", "Qty / Stock", false)
                );
            }
            if (t == ImportTarget.INVENTORY) {
                return Arrays.asList(
                        new FieldDef("barcode", "Barcode / UPC", true),
                        new FieldDef("qty", "Qty / Stock", true)
                );
            }
            if (t == ImportTarget.CUSTOMERS) {
                return Arrays.asList(
                        new FieldDef("name", "Customer Name", true),
                        new FieldDef("phone", "Phone", false),
                        new FieldDef("email", "Email", false)
                );
            }
            // SALES 先给个示例
            return Arrays.asList(
                    new FieldDef("date", "Date/Time", true),
                    new FieldDef("barcode", "Barcode / UPC", true),
                    new FieldDef("qty", "Qty", true),
                    new FieldDef("total", "Total", true)
            );
        }
    }

    // ===================== Step 1 UI =====================
    private class Step1_SelectFilePanel extends JPanel {
        /**
         * Read-only, so its path changes only through Browse or loadFromState.
         */
        JTextField tfdFile = new JTextField();
        JButton btnBrowse = new JButton("Browse...");
        JComboBox<String> cmbSheet = new JComboBox<>();
        JCheckBox cbHeader = new JCheckBox("First row is header", true);

        /**
         * Null unless assigned; every call site checks for null first.
         */
        Runnable onChanged = null;
        /**
         * Assigned in bindActions, where it stores the file and loads the sheet names.
         */
        Consumer<File> onPickFile = null;

        Step1_SelectFilePanel() {
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(16, 16, 16, 16));

            JPanel form = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(6, 6, 6, 6);
            gc.fill = GridBagConstraints.HORIZONTAL;

            gc.gridx = 0; gc.gridy = 0; gc.weightx = 0;
            form.add(new JLabel("Excel File:"), gc);

            gc.gridx = 1; gc.gridy = 0; gc.weightx = 1;
            tfdFile.setEditable(false);
            form.add(tfdFile, gc);

            gc.gridx = 2; gc.gridy = 0; gc.weightx = 0;
            form.add(btnBrowse, gc);

            gc.gridx = 0; gc.gridy = 1; gc.weightx = 0;
            form.add(new JLabel("Sheet:"), gc);

            gc.gridx = 1; gc.gridy = 1; gc.weightx = 1;
            form.add(cmbSheet, gc);

            gc.gridx = 1; gc.gridy = 2; gc.weightx = 1;
            form.add(cbHeader, gc);

            add(form, BorderLayout.NORTH);

            JTextArea tips = new JTextArea(
                    "Tips:\n" +
                            "- Import Excel exported by other POS.\n" +
                            "- Barcode with leading zeros should be treated as text.\n" +
                            "- Next step will let you map columns."
            );
            tips.setEditable(false);
            tips.setOpaque(false);
            tips.setBorder(new EmptyBorder(12, 6, 0, 0));
            add(tips, BorderLayout.CENTER);

            btnBrowse.addActionListener(e -> pickFile());
            // Also fires while setSheetNames refills the combo, which re-checks Next during the
            // refill.
            cmbSheet.addActionListener(e -> {
                if (onChanged != null) onChanged.run();
                updateNextEnabled();
            });
            cbHeader.addActionListener(e -> {
                if (onChanged != null) onChanged.run();
                updateNextEnabled();
            });
        }

        /**
         * A cancelled chooser leaves both the text field and the state unchanged.
         */
        void pickFile() {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Select Excel File");
            int r = fc.showOpenDialog(ImportExternalExcelWizardDlg.this);
            if (r == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                tfdFile.setText(f.getAbsolutePath());
                // onPickFile runs before onChanged and the Next check, so the sheet list and
                // state.excelFile are updated first.
                if (onPickFile != null) onPickFile.accept(f);
                if (onChanged != null) onChanged.run();
                updateNextEnabled();
            }
        }

        /**
         * The old items are removed first so the sheets of an earlier file don't linger.
         */
        void setSheetNames(List<String> sheets) {
            cmbSheet.removeAllItems();
            for (String s : sheets) cmbSheet.addItem(s);
            if (!sheets.isEmpty()) cmbSheet.setSelectedIndex(0);
        }

        /**
         * Because the combo is not editable, setSelectedItem changes nothing when the stored name
         * is not in the list.
         */
        void loadFromState() {
            tfdFile.setText(state.excelFile == null ? "" : state.excelFile.getAbsolutePath());
            cbHeader.setSelected(state.firstRowIsHeader);
            if (state.sheetName != null && cmbSheet.getItemCount() > 0) {
                cmbSheet.setSelectedItem(state.sheetName);
            }
        }

        /**
         * excelFile is not written here, since onPickFile has already stored it.
         */
        void saveToState() {
            state.firstRowIsHeader = cbHeader.isSelected();
            Object sheet = cmbSheet.getSelectedItem();
            state.sheetName = (sheet == null) ? null : sheet.toString();
        }

        boolean isStepValid() {
            return state.excelFile != null && state.excelFile.exists();
        }
    }

    // ===================== Step 2 UI =====================
    private class Step2_ChooseProfilePanel extends JPanel {
        /**
         * The combos hold the enum constants themselves, so the selected item can be cast straight
         * back to the enum.
         */
        JComboBox<ImportTarget> cmbTarget = new JComboBox<>(ImportTarget.values());
        JComboBox<ImportProfile> cmbProfile = new JComboBox<>(ImportProfile.values());
        JComboBox<DuplicatePolicy> cmbDupPolicy = new JComboBox<>(DuplicatePolicy.values());

        Runnable onChanged = null;

        Step2_ChooseProfilePanel() {
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(16, 16, 16, 16));

            JPanel form = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(8, 8, 8, 8);
            gc.fill = GridBagConstraints.HORIZONTAL;

            gc.gridx = 0; gc.gridy = 0; gc.weightx = 0;
            form.add(new JLabel("Import target:"), gc);
            gc.gridx = 1; gc.gridy = 0; gc.weightx = 1;
            form.add(cmbTarget, gc);

            gc.gridx = 0; gc.gridy = 1; gc.weightx = 0;
            form.add(new JLabel("Old POS profile:"), gc);
            gc.gridx = 1; gc.gridy = 1; gc.weightx = 1;
            form.add(cmbProfile, gc);

            gc.gridx = 0; gc.gridy = 2; gc.weightx = 0;
            form.add(new JLabel("If product exists:"), gc);
            gc.gridx = 1; gc.gridy = 2; gc.weightx = 1;
            form.add(cmbDupPolicy, gc);

            add(form, BorderLayout.NORTH);

            JTextArea note = new JTextArea(
                    "Notes:\n" +
                            "- Profile controls auto-mapping and parsing rules.\n" +
                            "- Duplicate policy decides how to handle existing barcodes."
            );
            note.setEditable(false);
            note.setOpaque(false);
            note.setBorder(new EmptyBorder(12, 8, 0, 0));
            add(note, BorderLayout.CENTER);

            // A target change also replaces step 3's field list right away, before any Next.
            cmbTarget.addActionListener(e -> {
                if (onChanged != null) onChanged.run();
                // 刷新 step3 字段列表
                step3.setFields(FieldDefs.forTarget((ImportTarget) cmbTarget.getSelectedItem()));
                updateNextEnabled();
            });
            cmbProfile.addActionListener(e -> {
                if (onChanged != null) onChanged.run();
                updateNextEnabled();
            });
            cmbDupPolicy.addActionListener(e -> {
                if (onChanged != null) onChanged.run();
                updateNextEnabled();
            });
        }

        /**
         * Each setSelectedItem can fire the listeners, whose onChanged copies the combos back into
         * state.
         */
        void loadFromState() {
            cmbTarget.setSelectedItem(state.importTarget);
            cmbProfile.setSelectedItem(state.profile);
            cmbDupPolicy.setSelectedItem(state.duplicatePolicy);
        }

        void saveToState() {
            state.importTarget = (ImportTarget) cmbTarget.getSelectedItem();
            state.profile = (ImportProfile) cmbProfile.getSelectedItem();
            state.duplicatePolicy = (DuplicatePolicy) cmbDupPolicy.getSelectedItem();
        }

        /**
         * Nothing on this step can block Next.
         */
        boolean isStepValid() { return true; }
    }

    // ===================== Step 3 UI（Mapping） =====================
    private class Step3_MappingPanel extends JPanel {
        /**
         * Only the Map To column can be edited, and it takes free text. A value that matches no
         * FieldDef key still counts as mapped but never satisfies a required field.
         */
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Excel Column", "Map To Field"}, 0) {
            @Override public boolean isCellEditable(int row, int column) {
                return column == 1; // 只允许编辑映射字段
            }
        };
        JTable table = new JTable(model);

        JButton btnAutoMap = new JButton("Auto Map");
        JButton btnClear = new JButton("Clear Mapping");

        JComboBox<String> cmbExcelColumns = new JComboBox<>();
        JComboBox<FieldDef> cmbFields = new JComboBox<>();
        JButton btnAddMapping = new JButton("Set Mapping");

        Runnable onAutoMap = null;

        /**
         * Starts with the PRODUCTS fields and is replaced by setFields whenever the target changes
         * or step 3 is entered.
         */
        private List<FieldDef> fields = FieldDefs.forTarget(ImportTarget.PRODUCTS);

        Step3_MappingPanel() {
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(16, 16, 16, 16));

            JPanel top = new JPanel(new BorderLayout(8, 8));

            JPanel line1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            line1.add(new JLabel("Excel Column:"));
            line1.add(cmbExcelColumns);
            line1.add(new JLabel("→ Map to:"));
            line1.add(cmbFields);
            line1.add(btnAddMapping);
            top.add(line1, BorderLayout.NORTH);

            JPanel line2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            line2.add(btnAutoMap);
            line2.add(btnClear);
            top.add(line2, BorderLayout.SOUTH);

            add(top, BorderLayout.NORTH);

            add(new JScrollPane(table), BorderLayout.CENTER);

            JTextArea tip = new JTextArea(
                    "Required fields are marked with *.\n" +
                            "If your Excel has UPC/Barcode, map it to Barcode / UPC.\n" +
                            "You can auto-map, then adjust manually."
            );
            tip.setEditable(false);
            tip.setOpaque(false);
            tip.setBorder(new EmptyBorder(10, 2, 0, 0));
            add(tip, BorderLayout.SOUTH);

            btnAutoMap.addActionListener(e -> {
                if (onAutoMap != null) onAutoMap.run();
                refreshMappingUI();
                updateNextEnabled();
            });

            btnClear.addActionListener(e -> {
                // Changing the value of an existing key is not a structural change, so iterating
                // keySet while calling put does not throw.
                for (String col : state.mapping.keySet()) state.mapping.put(col, "");
                refreshMappingUI();
                updateNextEnabled();
            });

            // Maps the selected column to the selected field's key, replacing any earlier mapping
            // for that column.
            btnAddMapping.addActionListener(e -> {
                String col = (String) cmbExcelColumns.getSelectedItem();
                FieldDef f = (FieldDef) cmbFields.getSelectedItem();
                if (col == null || f == null) return;
                state.mapping.put(col, f.key);
                refreshMappingUI();
                updateNextEnabled();
            });

            // setRowCount and addRow fire events for all columns (getColumn() is -1), and
            // structure events have first row -1, so only cell edits in the Map To column pass
            // these checks.
            table.getModel().addTableModelListener(e -> {
                if (e.getFirstRow() < 0) return;
                if (e.getColumn() == 1) {
                    int r = e.getFirstRow();
                    String col = String.valueOf(model.getValueAt(r, 0));
                    String val = String.valueOf(model.getValueAt(r, 1));
                    // A cell edit goes straight into state.mapping, with no need to wait for
                    // saveToState.
                    state.mapping.put(col, val == null ? "" : val.trim());
                    updateNextEnabled();
                }
            });
        }

        /**
         * Replaces the field list and the combo's items together, so both come from one target.
         */
        void setFields(List<FieldDef> defs) {
            this.fields = defs;
            cmbFields.removeAllItems();
            for (FieldDef f : defs) cmbFields.addItem(f);
        }

        void setPreviewColumns(List<String> cols) {
            cmbExcelColumns.removeAllItems();
            for (String c : cols) cmbExcelColumns.addItem(c);
        }

        void refreshExcelColumnList() {
            setPreviewColumns(state.previewColumns);
            // 同步 mapping：保证每个 Excel 列都有 key
            for (String c : state.previewColumns) {
                state.mapping.putIfAbsent(c, "");
            }
            refreshMappingUI();
        }

        /**
         * Rows follow previewColumns order. Mapping entries for columns outside that list stay in
         * the map but are not shown.
         */
        void refreshMappingUI() {
            // 重新生成 mapping 表
            model.setRowCount(0);
            for (String col : state.previewColumns) {
                String mapped = state.mapping.getOrDefault(col, "");
                model.addRow(new Object[]{col, mapped});
            }
        }

        /**
         * Rebuilds the fields for the current target before the table, so both reflect the choices
         * made in step 2.
         */
        void loadFromState() {
            setFields(FieldDefs.forTarget(state.importTarget));
            refreshExcelColumnList();
        }

        /**
         * Also turns null values into "", so later checks never meet a null mapping.
         */
        void saveToState() {
            // mapping 已经在 table edit / add 时写入 state.mapping
            // 这里做一次 trim
            for (String k : new ArrayList<>(state.mapping.keySet())) {
                String v = state.mapping.get(k);
                state.mapping.put(k, v == null ? "" : v.trim());
            }
        }

        /**
         * Example: for PRODUCTS with only barcode and name mapped, price is missing, so this
         * returns false and Next stays disabled.
         */
        boolean isStepValid() {
            // 所有必填字段都必须已映射
            Set<String> mapped = new HashSet<>();
            for (String v : state.mapping.values()) if (v != null && !v.trim().isEmpty()) mapped.add(v.trim());

            for (FieldDef f : FieldDefs.forTarget(state.importTarget)) {
                if (f.required && !mapped.contains(f.key)) return false;
            }
            return true;
        }
    }

    // ===================== Step 4 UI（Preview + Validate + Import） =====================
    private class Step4_PreviewRunPanel extends JPanel {
        /**
         * The columns are rebuilt on each setPreview, so its shape follows the current file.
         */
        DefaultTableModel previewModel = new DefaultTableModel();
        JTable previewTable = new JTable(previewModel);

        JTextArea msgArea = new JTextArea();
        JButton btnRun = new JButton("Run Import");
        JLabel lblStatus = new JLabel(" ");

        Runnable onRunImport = null;

        Step4_PreviewRunPanel() {
            setLayout(new BorderLayout(12, 12));
            setBorder(new EmptyBorder(16, 16, 16, 16));

            JPanel left = new JPanel(new BorderLayout());
            left.add(new JLabel("Preview (first rows):"), BorderLayout.NORTH);
            left.add(new JScrollPane(previewTable), BorderLayout.CENTER);

            JPanel right = new JPanel(new BorderLayout(8, 8));
            msgArea.setEditable(false);
            msgArea.setLineWrap(true);
            msgArea.setWrapStyleWord(true);
            right.add(new JLabel("Validation messages:"), BorderLayout.NORTH);
            right.add(new JScrollPane(msgArea), BorderLayout.CENTER);

            JPanel bottomRight = new JPanel(new BorderLayout());
            bottomRight.add(lblStatus, BorderLayout.NORTH);
            JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            btns.add(btnRun);
            bottomRight.add(btns, BorderLayout.SOUTH);
            right.add(bottomRight, BorderLayout.SOUTH);

            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
            split.setResizeWeight(0.70);
            add(split, BorderLayout.CENTER);

            btnRun.addActionListener(e -> {
                if (onRunImport != null) onRunImport.run();
            });
        }

        /**
         * setColumnCount(0) drops the columns of a previous file before the new ones are added.
         * Each row list becomes one table row in column order.
         */
        void setPreview(List<String> cols, List<List<String>> rows) {
            previewModel.setColumnCount(0);
            for (String c : cols) previewModel.addColumn(c);
            previewModel.setRowCount(0);
            for (List<String> r : rows) previewModel.addRow(r.toArray(new Object[0]));
        }

        /**
         * Example: one error and no warnings gives "ERRORS:", then "- Missing required mapping:
         * price", then a blank line; with no messages it shows "No issues found."
         */
        void setMessages(List<String> errors, List<String> warnings) {
            StringBuilder sb = new StringBuilder();
            if (!errors.isEmpty()) {
                sb.append("ERRORS:\n");
                for (String e : errors) sb.append("- ").append(e).append("\n");
                sb.append("\n");
            }
            if (!warnings.isEmpty()) {
                sb.append("WARNINGS:\n");
                for (String w : warnings) sb.append("- ").append(w).append("\n");
            }
            if (errors.isEmpty() && warnings.isEmpty()) sb.append("No issues found.");
            msgArea.setText(sb.toString());
            msgArea.setCaretPosition(0);
        }

        /**
         * A null status is shown as a single space.
         */
        void setStatus(String s) { lblStatus.setText(s == null ? " " : s); }
        void setRunEnabled(boolean enabled) { btnRun.setEnabled(enabled); }
        /**
         * doClick fires btnRun's listeners as if the user clicked it, so Next on the last step
         * goes through onRunImport.
         */
        void clickRun() { btnRun.doClick(); }

        /**
         * Runs on every entry and resets the status to "Ready.", replacing the previous import's
         * final status.
         */
        void loadFromState() {
            // 刷新预览与消息
            setPreview(state.previewColumns, state.previewRows);
            setMessages(state.errors, state.warnings);
            setStatus("Ready.");
        }

        /**
         * Step 4 always reports valid, so its Import button is disabled only while setBusy(true)
         * is in effect.
         */
        boolean isStepValid() {
            return true;
        }
    }
}
