/*
 * Builds a modal about dialog that stacks the application title, the version tag and the build
 * hash in one column above a close button. Label texts come from the resource map; the tag and the
 * hash come from the lordetra.version bundle and are passed in as format arguments of the
 * versionLabel and hashLabel texts.
 */
package lordetra.TMD1.gui.widgets;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import lordetra.Main;

/**
 * The about box: the program's name and its version from lordetra/version.properties.
 */
public class LordeTraAboutWidget extends javax.swing.JDialog {

    public LordeTraAboutWidget(JFrame parent) {
        super(parent, true);
        ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap(LordeTraAboutWidget.class);
        // getBundle throws MissingResourceException when lordetra.version is not on the class
        // path, so the dialog cannot be built without it.
        ResourceBundle version = ResourceBundle.getBundle("lordetra.version");
        setName("aboutBox"); // NOI18N
        setTitle(resourceMap.getString("title"));
        // Zero rows and one column make the grid grow by one row for each added component, with 8
        // pixels between rows.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(resourceMap.getString("Application.title")));
        panel.add(new JLabel(resourceMap.getString("versionLabel.text", version.getString("version.tag"))));
        panel.add(new JLabel(resourceMap.getString("hashLabel.text", version.getString("version.hash"))));
        JButton closeButton = new JButton(resourceMap.getString("closeButton.text"));
        closeButton.addActionListener(evt -> dispose());
        panel.add(closeButton);
        setContentPane(panel);
        // Making closeButton the default button lets Enter close the dialog as well as a click.
        getRootPane().setDefaultButton(closeButton);
        pack();
    }
}
