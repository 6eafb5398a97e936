/*
 * Shows a PopupComponent inside a modal JDialog and returns the result it reports. showPopup
 * registers the wrapper as the panel's result listener, installs the panel as content pane and
 * blocks in setVisible(true) until the dialog is hidden, either by setResult or by a window close
 * that the panel approves. The modalResult field is shared between those callbacks and showPopup.
 */
package lordetra.bundle;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class PopupModalWrap implements PopupComponent.ResultListner {
    PopupComponent.Result modalResult;
    JDialog dialog;
    private PopupComponent panel;

    protected void initDialog() {
        // The default close is suppressed so that the panel's close() can veto it in
        // onDialogClose.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowListener() {

            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                onDialogClose(e);
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });
        dialog.setLayout(new FlowLayout());
        modalResult = null;
    }

    protected void onDialogClose(WindowEvent e) {
        // Returning false keeps the dialog open; panel is set only by showPopup, so this handler
        // relies on a popup being shown.
        if (panel.close())
            dialog.setVisible(false);
    }

    public void setResisable(boolean isResisable) {
        dialog.setResizable(isResisable);
    }

    public PopupModalWrap() {
        dialog = new JDialog((Frame) null, true);
        initDialog();
    }

    public PopupModalWrap(Frame owner, Point location) {
        dialog = new JDialog(owner, true);
        if (location != null)
            dialog.setLocation(location);
        initDialog();

    }

    public PopupModalWrap(Dialog owner, Point location) {
        dialog = new JDialog(owner, true);
        if (location != null)
            dialog.setLocation(location);

        initDialog();

    }

    public void setResult(PopupComponent.Result r) {
        modalResult = r;
        // Hiding the modal dialog releases the blocked setVisible call in showPopup.
        dialog.setVisible(false);
    }

    public PopupComponent.Result showPopup(PopupComponent panel, String header) {
        panel.setPopupResultListner(this);
        this.panel = panel;
        // Reset for each popup too, so a reused wrapper closed without setResult yields null.
        modalResult = null;
        dialog.setContentPane((Container) panel.getComponent());
        dialog.setTitle(header);

        dialog.pack();
        dialog.setVisible(true);
        // Reached only after the dialog is hidden; dispose frees the window's native resources
        // before the stored result is returned.
        dialog.dispose();
        return modalResult;
    }

}
