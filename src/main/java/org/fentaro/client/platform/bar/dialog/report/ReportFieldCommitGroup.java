/*
 * Tracks which of a set of text fields holds an unsaved edit and passes that field to the commit
 * callback when keyboard focus leaves the set, or when a mouse press lands in root outside every
 * field. Document listeners mark a field as edited only while acceptEdit allows it and the field
 * owns focus, and they pause the preview at that moment. Focus changes come from the current
 * KeyboardFocusManager, and presses come from both a global AWT listener and a listener on root.
 * Both paths end in commitPending, which clears the edited field before calling commit. close
 * detaches every listener and turns any later callback into a no-op.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/** Commits a pending edit of a group of text fields once focus or a mouse press leaves the group. */
final class ReportFieldCommitGroup implements AutoCloseable {

    private final JComponent root;
    private final Set<JTextComponent> fields = new HashSet<>();
    private final Supplier<Component> focusOwner;
    private final BooleanSupplier acceptEdit;
    private final Runnable pausePreview;
    private final Consumer<JTextComponent> commit;
    /**
     * Each field's own listener instances are kept here and in replacements so that close can
     * remove exactly the objects that were added.
     */
    private final Map<JTextComponent, DocumentListener> documents = new HashMap<>();
    private final Map<JTextComponent, PropertyChangeListener> replacements = new HashMap<>();
    private final KeyboardFocusManager manager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
    private final PropertyChangeListener focusListener = e -> focusChanged();
    /**
     * The global listener sees mouse events from every component in the application and forwards
     * only presses. A press on root reaches mousePressed twice, but after the first call commits,
     * edited is null and the second call returns at once.
     */
    private final AWTEventListener mouseListener = e -> {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            mousePressed((MouseEvent) e);
        }
    };
    private final MouseAdapter panelMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent event) {
            ReportFieldCommitGroup.this.mousePressed(event);
        }
    };
    /**
     * The field with a pending edit, or null; only the document listener sets it, and only
     * commitPending and close clear it.
     */
    private JTextComponent edited;
    private boolean closed;

    /**
     * The focus owner is looked up from the current KeyboardFocusManager on every call rather than
     * captured once.
     */
    ReportFieldCommitGroup(JComponent root, List<? extends JTextComponent> inputs,
            BooleanSupplier acceptEdit, Runnable pausePreview, Consumer<JTextComponent> commit) {
        this(root, inputs, acceptEdit, pausePreview, commit,
                () -> KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .getFocusOwner());
    }

    ReportFieldCommitGroup(JComponent root, List<? extends JTextComponent> inputs,
            BooleanSupplier acceptEdit, Runnable pausePreview, Consumer<JTextComponent> commit,
            Supplier<Component> focusOwner) {
        this.root = root;
        fields.addAll(inputs);
        this.acceptEdit = acceptEdit;
        this.pausePreview = pausePreview;
        this.commit = commit;
        this.focusOwner = focusOwner;
        // Root must be focusable so that its requestFocusInWindow call in mousePressed can pull
        // focus out of the field.
        root.setFocusable(true);
        root.addMouseListener(panelMouseListener);
        for (JTextComponent field : inputs) {
            DocumentListener listener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { changed(); }
                public void removeUpdate(DocumentEvent e) { changed(); }
                public void changedUpdate(DocumentEvent e) { changed(); }
                private void changed() {
                    // Changes made while the field does not own focus, such as text set from code
                    // while focus is elsewhere, leave edited unchanged and do not pause the
                    // preview.
                    if (!closed && acceptEdit.getAsBoolean()
                            && ReportFieldCommitGroup.this.focusOwner.get()
                                    == field) {
                        edited = field;
                        pausePreview.run();
                    }
                }
            };
            // keep the listener attached when the field's document is replaced
            PropertyChangeListener replacement = e -> {
                if (e.getOldValue() != null) {
                    ((Document) e.getOldValue())
                            .removeDocumentListener(listener);
                }
                if (e.getNewValue() != null) {
                    ((Document) e.getNewValue())
                            .addDocumentListener(listener);
                }
            };
            // The listener is attached to the current document; the replacement listener moves it
            // whenever setDocument swaps the document.
            field.getDocument().addDocumentListener(listener);
            field.addPropertyChangeListener("document", replacement);
            documents.put(field, listener);
            replacements.put(field, replacement);
        }
        manager.addPropertyChangeListener("focusOwner", focusListener);
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener,
                AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Example: if an edit is pending but focus has moved to another window, the focus owner is not
     * in fields, so this returns false.
     */
    boolean isEditing() {
        return edited != null && fields.contains(focusOwner.get());
    }

    void focusChanged() {
        // Deferred so the focus owner is read after the queued events have run, not in the middle
        // of the property change; moving focus between two fields of the group commits nothing.
        SwingUtilities.invokeLater(() -> {
            if (!closed && !fields.contains(focusOwner.get())) {
                commitPending();
            }
        });
    }

    void mousePressed(MouseEvent event) {
        if (closed || edited == null) {
            return;
        }
        Component source = event.getComponent();
        if (source == null) {
            return;
        }
        // The press must come from root, from inside root, or from a container holding root;
        // presses in unrelated windows are ignored.
        boolean descendant = source == root
                || SwingUtilities.isDescendingFrom(source, root);
        boolean ancestor = SwingUtilities.isDescendingFrom(root, source);
        if (!descendant && !ancestor) {
            return;
        }
        // After conversion to root coordinates, presses outside root's bounds are ignored, even
        // when they come from an ancestor.
        Point point = SwingUtilities.convertPoint(source, event.getPoint(), root);
        if (!root.contains(point)) {
            return;
        }
        Component target = SwingUtilities.getDeepestComponentAt(
                root, point.x, point.y);
        if (target == null) {
            target = source;
        }
        // A press on a field, or inside one, keeps the edit pending.
        for (JTextComponent field : fields) {
            if (target == field
                    || SwingUtilities.isDescendingFrom(target, field)) {
                return;
            }
        }
        // Labels, panels and similar targets do not take focus themselves, so root takes it from
        // the field; buttons, text components and combo boxes are left to take focus on their own.
        if (!(target instanceof AbstractButton)
                && !(target instanceof JTextComponent)
                && !(target instanceof JComboBox<?>)) {
            root.requestFocusInWindow();
        }
        commitPending();
    }

    private void commitPending() {
        if (!closed && edited != null) {
            // edited is cleared before the callback runs, so a second call reaching commitPending
            // during or after commit finds nothing pending and commits the same edit only once.
            JTextComponent source = edited;
            edited = null;
            commit.accept(source);
        }
    }

    @Override
    public void close() {
        // Repeated calls are no-ops.
        if (closed) {
            return;
        }
        closed = true;
        edited = null;
        root.removeMouseListener(panelMouseListener);
        manager.removePropertyChangeListener("focusOwner", focusListener);
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
        for (JTextComponent field : fields) {
            // getDocument returns the current document, which is where the replacement listener
            // has moved the document listener.
            field.getDocument().removeDocumentListener(documents.get(field));
            field.removePropertyChangeListener("document",
                    replacements.get(field));
        }
    }
}
