/*
 * A modal test dialog that turns speech or typed text into a product search and lists the matches.
 * In name mode, recording and matching go through a LocalMenuVoiceSearch built from the menu
 * panel's dishes, gated by a confidence threshold. In barcode-suffix mode, both recording and
 * searching go to the OpenAiVoiceCommandService singleton. record() captures audio in a
 * SwingWorker and, when the result is accepted and non-empty, calls search(), which runs the
 * lookup in a second worker, fills the table and builds a spoken announcement; busy() locks the
 * controls while either worker runs.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.fentaro.client.platform.bar.model.LocalMenuVoiceSearch;
import org.fentaro.client.platform.bar.model.OpenAiVoiceCommandService;
import org.fentaro.client.platform.bar.model.VoiceRecorder;
import org.fentaro.client.platform.bar.model.VoiceSearchSpeaker;
import org.fentaro.client.platform.bar.pannel.BarFrame;

/**
 * Barcode search can be tested by typing digits or reading one digit at a time.
 * Product-name search is handled locally against the current category.
 */
public final class VoiceSearchDebugDlg extends JDialog {
    /**
     * Shared singleton; it supplies the transcriber name shown at the top, the suffix-mode
     * recording, the keyword check for both modes and the suffix-mode search.
     */
    private final OpenAiVoiceCommandService service = OpenAiVoiceCommandService.getInstance();
    /**
     * Index 1 is the barcode-suffix mode; record() and search() test getSelectedIndex() == 1, so
     * the order of these two entries must not change.
     */
    private final JComboBox<String> mode = new JComboBox<>(new String[]{"商品名称 / Product name",
            "条码末几位 / Barcode suffix"});
    private final JTextArea heard = new JTextArea(3, 40);
    private final JTextField query = new JTextField();
    private final JLabel status = new JLabel("准备好了：录音后显示文字；也可以直接输入文字测试匹配。");
    private final JLabel keyword = new JLabel("搜索词：");
    private final JButton record = new JButton("开始录音 / Record");
    private final JButton stop = new JButton("结束录音 / Stop");
    private final JButton search = new JButton("用此文字搜索 / Search");
    private final JButton close = new JButton("关闭 / Close");
    private final VoiceSearchSpeaker speaker = new VoiceSearchSpeaker();
    private final JCheckBox readAloud = new JCheckBox("自动播报", true);
    private final JButton replay = new JButton("重播");
    private final JButton silence = new JButton("停止播报");
    private final JLabel speechStatus = new JLabel("匹配后将播报商品名称。");
    /**
     * Null whenever there is nothing to replay; it is set only when a search's done() succeeds,
     * and busy() enables the replay button from it.
     */
    private String lastAnnouncement;
    /**
     * The dish list is read once, when the dialog is built, and an empty list is used if
     * BarFrame.menuPanel is null, so a category switch shows up only in a newly opened dialog.
     */
    private final LocalMenuVoiceSearch localMenu = new LocalMenuVoiceSearch(
            BarFrame.menuPanel == null ? new ArrayList<>() : BarFrame.menuPanel
                    .getVoiceMenuDishes());
    /**
     * Default 0.65, range 0.30 to 0.95, step 0.05; it is read when recording starts and affects
     * only name mode.
     */
    private final JSpinner confidenceThreshold = new JSpinner(new SpinnerNumberModel(0.65, 0.30, 0.95, 0.05));
    private final JLabel recognitionInfo = new JLabel("英文名称仅从当前分类的商品词表中识别。");
    /**
     * Written by the record worker's background thread and read in its done() on the event thread;
     * record() clears it first so an earlier recording's result is never reused.
     */
    private LocalMenuVoiceSearch.Result lastLocalResult;
    /**
     * Read-only model with columns ID, barcode, product and score; search() clears it and appends
     * rows.
     */
    private final DefaultTableModel rows = new DefaultTableModel(
            new Object[]{"ID", "条码 / Barcode", "商品 / Product", "匹配分数*"}, 0) {
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    };

    public VoiceSearchDebugDlg(Frame owner) {
        super(owner, "语音调试 / Voice search test", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        heard.setEditable(false);
        heard.setLineWrap(true);
        heard.setWrapStyleWord(true);
        Box top = Box.createVerticalBox();
        top.add(new JLabel("名称：Windows 本地英文（无密钥）；条码模式："
                + service.getDiagnosticTranscriber()));
        top.add(mode);
        JPanel tuning = new JPanel();
        tuning.add(new JLabel("名称置信度门槛："));
        tuning.add(confidenceThreshold);
        // The count in the caption is taken once, at construction, matching the fixed vocabulary.
        JButton vocabulary = new JButton("查看当前词表（" + localMenu.phrases().size() + "）");
        vocabulary.addActionListener(e -> {
            JTextArea words = new JTextArea(String.join("\n", localMenu.phrases()), 18, 45);
            words.setEditable(false);
            JOptionPane.showMessageDialog(this, new JScrollPane(words),
                    "当前分类英文词表（切换分类后重新打开本窗口）",
                    JOptionPane.INFORMATION_MESSAGE);
        });
        tuning.add(vocabulary);
        top.add(tuning);
        top.add(recognitionInfo);
        top.add(new JLabel("数字模式请逐位读条码末 4–6 位，例如：零、零、五、八。"));
        top.add(new JLabel("原始识别文字（每段录音结束后显示）："));
        top.add(new JScrollPane(heard));
        top.add(new JLabel("可修改文字后再次搜索："));
        top.add(query);
        top.add(keyword);
        JPanel buttons = new JPanel();
        buttons.add(record);
        buttons.add(stop);
        buttons.add(search);
        buttons.add(close);
        JPanel speechButtons = new JPanel();
        speechButtons.add(readAloud);
        speechButtons.add(replay);
        speechButtons.add(silence);
        Box bottom = Box.createVerticalBox();
        bottom.add(status);
        bottom.add(speechStatus);
        bottom.add(speechButtons);
        bottom.add(new JLabel("*名称只匹配词表；识别置信度单独显示，不代表准确率。调低门槛可能增加误识别。"));
        bottom.add(new JLabel("本窗口仅测试，不会加入销售单或修改商品。"));
        bottom.add(buttons);
        // the rows of both boxes line up on their left edge, as the labels do
        for (Box box : new Box[] { top, bottom })
            for (Component row : box.getComponents()) ((JComponent) row).setAlignmentX(0f);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(top, "North");
        JTable table = new JTable(rows);
        table.setRowHeight(28);
        content.add(new JScrollPane(table), "Center");
        content.add(bottom, "South");
        setContentPane(content);
        // Stop stays disabled until busy(true, true) enables it for the duration of a recording.
        stop.setEnabled(false);
        replay.setEnabled(false);
        replay.addActionListener(e -> announce());
        silence.addActionListener(e -> speaker.stop());
        readAloud.addActionListener(e -> {
            if (!readAloud.isSelected()) speaker.stop();
        });
        record.addActionListener(e -> record());
        // Only asks the recorder to finish and disables itself against repeat clicks; the record
        // worker's done() re-enables the other controls.
        stop.addActionListener(e -> {
            VoiceRecorder.requestStop();
            stop.setEnabled(false);
            status.setText("正在结束录音并识别…");
        });
        search.addActionListener(e -> search());
        close.addActionListener(e -> dispose());
        // Results, keyword and announcement belong to the previous mode, so they are cleared when
        // the mode changes.
        mode.addActionListener(e -> {
            clearAnnouncement();
            rows.setRowCount(0);
            keyword.setText("搜索词：");
        });
        setSize(960, 780);
        setLocationRelativeTo(owner);
    }

    /**
     * While active, everything that could start another worker, change the inputs or close the
     * dialog is disabled, and the window's close box does nothing; stop is enabled only when
     * recording is true, and replay only when idle with an announcement available.
     */
    private void busy(boolean active, boolean recording) {
        replay.setEnabled(!active && lastAnnouncement != null);
        record.setEnabled(!active);
        search.setEnabled(!active);
        close.setEnabled(!active);
        mode.setEnabled(!active);
        query.setEditable(!active);
        stop.setEnabled(recording);
        confidenceThreshold.setEnabled(!active);
        setDefaultCloseOperation(active ? DO_NOTHING_ON_CLOSE : DISPOSE_ON_CLOSE);
    }

    private void record() {
        clearAnnouncement();
        // Mode and threshold are captured on the event thread before the worker starts, so the
        // background code never reads Swing components.
        boolean suffix = mode.getSelectedIndex() == 1;
        double threshold = ((Number) confidenceThreshold.getValue()).doubleValue();
        lastLocalResult = null;
        busy(true, true);
        heard.setText("");
        query.setText("");
        rows.setRowCount(0);
        keyword.setText("搜索词：");
        status.setText("正在录音，请说话；说完点结束录音。安静约 2 秒也会自动结束。");
        new SwingWorker<String, Void>() {
            protected String doInBackground() throws Exception {
                // Suffix mode returns the service's transcript; name mode keeps the whole local
                // result so done() can show its confidence and acceptance.
                if (suffix) return service.recordDiagnosticTranscript(true);
                lastLocalResult = localMenu.record(threshold);
                return lastLocalResult.text;
            }

            protected void done() {
                busy(false, false);
                try {
                    String text = get();
                    heard.setText(text);
                    query.setText(text);
                    // For a rejected name result, the confidence line is shown and the method
                    // returns before searching or announcing; the text still sits in the query
                    // field, so the user can correct it and press Search. Locale.ROOT formats 0.58
                    // as "0.58" with a dot in every locale.
                    if (!suffix && lastLocalResult != null) {
                        recognitionInfo.setText(String.format(Locale.ROOT,
                                "本地英文置信度 %.2f / 门槛 %.2f；%s",
                                lastLocalResult.confidence, threshold,
                                lastLocalResult.accepted() ? "通过" : "未通过，请重说或手动核对文字"));
                        if (!lastLocalResult.accepted()) {
                            status.setText("没有足够把握，不自动匹配或播报商品。请重说。");
                            return;
                        }
                    }
                    status.setText(text.isEmpty() ? "没有识别到文字，请重试。" : "识别完成，可以核对或修改文字后搜索。");
                    // An empty transcript ends here with a retry message, and no search is run.
                    if (!text.isEmpty()) search();
                } catch (Exception ex) {
                    failure(ex);
                }
            }
        }.execute();
    }

    /**
     * The keyword is computed synchronously first; if it throws, for example when suffix-mode text
     * fails the digit check, the error is shown and no worker is started.
     */
    private void search() {
        clearAnnouncement();
        boolean suffix = mode.getSelectedIndex() == 1;
        String text = query.getText();
        rows.setRowCount(0);
        try {
            keyword.setText("搜索词：" + service.diagnosticKeyword(text, suffix));
        } catch (Exception ex) {
            keyword.setText("搜索词：未通过数字检查");
            failure(ex);
            return;
        }
        busy(true, false);
        status.setText("正在搜索…");
        new SwingWorker<List<OpenAiVoiceCommandService.ProductMatch>, Void>() {
            protected List<OpenAiVoiceCommandService.ProductMatch> doInBackground() throws Exception {
                // Name mode matches against the local vocabulary; suffix mode asks the service,
                // which scores nothing, hence the fixed label in the score column.
                return suffix ? service.diagnosticSearch(text, true) : localMenu.match(text);
            }

            protected void done() {
                busy(false, false);
                try {
                    List<OpenAiVoiceCommandService.ProductMatch> matches = get();
                    // At most 100 rows are added: with 150 matches, 100 rows appear and the status
                    // takes its first branch, asking for more digits.
                    int shown = Math.min(matches.size(), 100);
                    for (int i = 0; i < shown; i++) {
                        OpenAiVoiceCommandService.ProductMatch m = matches.get(i);
                        rows.addRow(new Object[]{m.getId(), m.getBarcode(), m.getSubject(),
                                suffix ? "后缀一致" : String.format(Locale.ROOT, "%.3f", m.getScore())});
                    }
                    status.setText(matches.size() > 100 ? "超过 100 个匹配，仅显示前 100 个；请多说几位数字。"
                            : shown == 0 ? "未找到匹配。文字正确的话，请检查商品资料或换搜索方式。"
                            : suffix ? "找到 " + shown + " 个条码后缀匹配；重号时可以多说几位。"
                            : "当前分类词表匹配到 " + shown + " 个商品；同名不同规格会同时列出。");
                    // The announcement is built from the full match list rather than only the
                    // shown rows, and it uses the keyword recomputed from the same text.
                    lastAnnouncement = VoiceSearchSpeaker.announcement(
                            service.diagnosticKeyword(text, suffix), suffix, matches);
                    replay.setEnabled(true);
                    if (readAloud.isSelected()) announce();
                } catch (Exception ex) {
                    failure(ex);
                }
            }
        }.execute();
    }

    private void failure(Exception ex) {
        // Only one level is unwrapped: a worker failure arrives as the ExecutionException's cause,
        // while a direct exception with no cause is shown as it is. The tooltip repeats the
        // message, because a long one may be cut off in the label.
        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
        status.setText("失败：" + cause.getMessage());
        status.setToolTipText(status.getText());
    }

    /**
     * Called before each recording and search and on mode change, so speech and replay never refer
     * to results that are no longer shown.
     */
    private void clearAnnouncement() {
        speaker.stop();
        lastAnnouncement = null;
        replay.setEnabled(false);
        speechStatus.setText("匹配后将播报商品名称。");
    }

    /**
     * Does nothing without an announcement; speech errors are written into the same status label
     * in place of the announcement text.
     */
    private void announce() {
        if (lastAnnouncement == null) return;
        speechStatus.setText("播报内容：" + lastAnnouncement);
        speechStatus.setToolTipText(lastAnnouncement);
        speaker.speak(lastAnnouncement, error -> speechStatus.setText(error));
    }

    /**
     * Both the Close button and the window's close box (DISPOSE_ON_CLOSE) end here, so speech is
     * stopped whenever the dialog goes away.
     */
    @Override
    public void dispose() {
        speaker.stop();
        super.dispose();
    }
}
