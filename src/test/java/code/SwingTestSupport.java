/*
 * Swing helpers shared by the tests: a depth-first component search, a blocking run on the event
 * thread, and lookups of showing dialogs by title. closeMessageBox reads a JOptionPane's message
 * and then disposes its dialog.
 */
package code;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds components, runs code on the event thread and answers modal message boxes in tests. */
final class SwingTestSupport {

    private SwingTestSupport() {
    }

    /**
     * Searches depth-first in component order, testing each parent before its children. It returns
     * the first match or null; the root itself is never tested.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void onEdt(Runnable r) throws Exception {
        // invokeAndWait throws an Error when called from the event thread itself, and wraps any
        // exception from r in an InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    static boolean showing(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the visible modal message box with this title, closes it and returns its message. */
    static String closeMessageBox(String title) throws Exception {
        // Polls every 50 ms for up to 10 s. The dialog is disposed later on the event thread, so
        // this method returns the message without waiting for the modal loop to end.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
                    String message = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeLater(w::dispose);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No message box titled " + title);
    }
}
