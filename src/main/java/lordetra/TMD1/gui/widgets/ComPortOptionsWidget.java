package lordetra.TMD1.gui.widgets;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import lordetra.Main;
import lordetra.bundle.PopupComponent;

/**
 * Lets the user pick one of the serial ports; OK reports the pick, cancel reports NO.
 */
public class ComPortOptionsWidget extends JPanel implements PopupComponent {

    private ResultListner resultListner;

    /**
     * @param ids serial port names to choose from
     * @param selected index of the port selected at first; the first port when it is out of range
     */
    public ComPortOptionsWidget(List<String> ids, int selected) {
        initComponents();
        // A model built from an array selects its first element, so an out-of-range selected index
        // leaves the first port chosen. An empty list leaves nothing selected.
        portComboBox.setModel(new DefaultComboBoxModel(ids.toArray()));
        if (selected >= 0 && selected < ids.size()) {
            portComboBox.setSelectedIndex(selected);
        }
    }

    public String getSelectedPortId() {
        // Null when the port list was empty.
        return (String) portComboBox.getSelectedItem();
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public Boolean close() {
        // Never vetoes closing.
        return true;
    }

    @Override
    public void setPopupResultListner(ResultListner listner) {
        resultListner = listner;
    }

    private void initComponents() {
        ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap(ComPortOptionsWidget.class);
        portLabel = new JLabel(resourceMap.getString("portLabel.text"));
        portComboBox = new JComboBox();
        portComboBox.setName("portComboBox"); // NOI18N
        okButton = new JButton(resourceMap.getString("okButton.text"));
        // setPopupResultListner must run before either button can be pressed, or the press throws
        // a NullPointerException.
        okButton.addActionListener(evt -> resultListner.setResult(Result.OK));
        cancelButton = new JButton(resourceMap.getString("cancelButton.text"));
        cancelButton.addActionListener(evt -> resultListner.setResult(Result.NO));
        add(portLabel);
        add(portComboBox);
        add(okButton);
        add(cancelButton);
    }

    private JLabel portLabel;
    private JComboBox portComboBox;
    private JButton okButton;
    private JButton cancelButton;
}
