/*
 * A modal dialog in which the user picks a plugin class, reads its description and runs it on an
 * FskSequence through a PluginRunner. The single button toggles its role. The first press creates
 * an instance of the selected class and starts the runner, then relabels the button Cancel. A
 * second press, or closing the window, calls close, which asks the runner to stop and hides the
 * dialog. Before the dialog is reused, prepare must be called again: it supplies a fresh runner
 * and restores the Execute command.
 */
package app.waveform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public final class PluginDialog extends JDialog implements ActionListener
{
    private PluginRunner runner;
    /**
     * Holds Class objects, not instances; the combo box shows each one through its toString.
     */
    private List plugins;

    private JComboBox pluginSelector;
    private JTextArea output;
    private JButton executeButton;

    private static final Color background = Color.gray;
    private static final Color foreground = Color.red;
    private static final Color infoFore = new Color(240,248,255);
    private static final Font font = new Font("DialogInput", Font.PLAIN, 12);
    public PluginDialog(JDialog parent, ArrayList plugins, FskSequence sequence) {
        super(parent, "Plugin", true);
        this.plugins = plugins;

        pluginSelector = new JComboBox(plugins.toArray());
        pluginSelector.addActionListener(this);
        output = new JTextArea(12, 48);
        output.setMargin(new Insets(4,4,4,4));
        output.setEditable(false);
        output.setLineWrap(true);
        JScrollPane scroll = new JScrollPane(output,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // This needs a non-empty plugins list, because with nothing selected getSelectedIndex
        // returns -1.
        showPluginInfo();

        executeButton = new JButton("Execute");
        executeButton.setActionCommand("exec");
        executeButton.setMargin(new Insets(16, 0, 16, 0));
        executeButton.addActionListener(this);

        Container pane = getContentPane();
        pane.add(pluginSelector, BorderLayout.NORTH);
        pane.add(scroll, BorderLayout.CENTER);
        pane.add(executeButton, BorderLayout.SOUTH);

        pack();
        prepare(sequence);
        setLocationRelativeTo(parent);
    }


    public final void prepare(FskSequence sequence) {
        // A new runner is required each time, because a PluginRunner refuses a second start once
        // it has launched a thread.
        runner = new PluginRunner(sequence);
        executeButton.setText("Execute");
        executeButton.setActionCommand("exec");
    }


    private void close() {
        runner.close();
        setVisible(false);
    }


    public final void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command.equals("exec")) {
            // The button is switched before the plugin is created, so the next press closes the
            // dialog even if creating the plugin fails.
            executeButton.setText("Cancel");
            executeButton.setActionCommand("close");

            Class cls = (Class)plugins.get(pluginSelector.getSelectedIndex());
            Plugin plugin;
            try {
                // This needs an accessible no-argument constructor. On failure the error is
                // printed, nothing starts, and the button stays Cancel.
                plugin = (Plugin) cls.newInstance();
            } catch (InstantiationException ex) {
                System.out.println(ex);
                plugin = null;
            } catch (IllegalAccessException ex) {
                System.out.println(ex);
                plugin = null;
            }
            if (plugin != null) runner.start(plugin);
        }

        else if (command.equals("close")) {
            close();
        }

        else if (command.equals("comboBoxChanged")) {
            showPluginInfo();
        }
    }


    private void showPluginInfo() {
        Class cls = (Class)plugins.get(pluginSelector.getSelectedIndex());
        output.setText(Plugin.getDescription(cls));
    }


    /**
     * The superclass method is not called, so registered window listeners get no events. Only the
     * closing event acts, hiding the dialog through close.
     */
    protected final void processWindowEvent(WindowEvent e) {
        switch (e.getID()) {


          case WindowEvent.WINDOW_OPENED:
            return;

          case WindowEvent.WINDOW_CLOSING:
            System.out.println(
                "WindowEvent.WINDOW_CLOSING (停止要求送信)");
            close();
            break;
        }
    }
}
