/*
 * Opens the about dialog through the view, collects the text of every label in its content pane
 * and checks that it holds the program name and both values from lordetra.version. Then it presses
 * Close and checks that the dialog is hidden.
 */
package lordetra.TMD1.gui.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import lordetra.TestProgram;

public class AboutBoxTest {

    @Test
    public void showsTheNameAndVersion() throws Exception {
        TestProgram program = new TestProgram("about.sam", "");
        try {
            // invokeLater is used instead of a blocking call because the dialog is modal, and the
            // test must keep running to find it and press its button.
            SwingUtilities.invokeLater(program.view::showAboutBox);
            JDialog about = TestProgram.visibleDialog();
            StringBuilder texts = new StringBuilder();
            // Only direct children of the content pane are scanned, and the button is skipped
            // because it is not a JLabel.
            for (Component c : about.getContentPane().getComponents()) {
                if (c instanceof JLabel) {
                    texts.append(((JLabel) c).getText()).append('\n');
                }
            }
            ResourceBundle version = ResourceBundle.getBundle("lordetra.version");
            assertTrue(texts.toString(), texts.toString().contains("TMD Monitor"));
            assertTrue(texts.toString(), texts.toString().contains(version.getString("version.tag")));
            assertTrue(texts.toString(), texts.toString().contains(version.getString("version.hash")));
            TestProgram.press(about.getContentPane(), "Close");
            // Close calls dispose, which hides the dialog.
            assertFalse(about.isVisible());
        } finally {
            program.close();
        }
    }
}
