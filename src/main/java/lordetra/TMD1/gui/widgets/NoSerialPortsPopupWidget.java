/*
 * Shows a single message label and an OK button as a popup body; OK reports Result.OK to the
 * listener set by the popup host.
 */
package lordetra.TMD1.gui.widgets;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import lordetra.Main;
import lordetra.bundle.PopupComponent;

/**
 * Tells the user that no serial port was found.
 */
public class NoSerialPortsPopupWidget extends JPanel implements PopupComponent {

    /**
     * Must be set through setPopupResultListner before OK is pressed, because the button's handler
     * calls it directly.
     */
    private ResultListner resultListner;

    public NoSerialPortsPopupWidget() {
        ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap(NoSerialPortsPopupWidget.class);
        JButton okButton = new JButton(resourceMap.getString("okButton.text"));
        okButton.addActionListener(evt -> resultListner.setResult(Result.OK));
        add(new JLabel(resourceMap.getString("messageLabel.text")));
        add(okButton);
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public Boolean close() {
        // Always agrees to be closed; the popup has no state to check first.
        return true;
    }

    @Override
    public void setPopupResultListner(ResultListner listner) {
        resultListner = listner;
    }
}
