/*
 * A modal dialog that previews the capture through a SpectrumPanel and controls recording with one
 * button. Opening the window starts the recorder thread. The first press calls startSaving and
 * relabels the button STOP; a second press, or closing the window, calls exit, which closes the
 * line and hides the dialog. isCanceled reports true unless START was pressed.
 */
package app.waveform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public final class RecorderDialog extends JDialog implements ActionListener
{
    private AudioRecorder recorder;

    private SpectrumPanel visualizer;
    private JButton toggleButton;

    private boolean recording = false;
    private boolean canceled  = true;

    public RecorderDialog(JFrame parent, AudioRecorder recorder) {
        super(parent, "Recorder", true);
        setResizable(false);
        this.recorder = recorder;

        visualizer = new SpectrumPanel();
        // This must come before recorder.start, so that run finds a visualizer and takes the
        // preview path.
        recorder.setVisualizer(visualizer);

        toggleButton = new JButton("START");
        toggleButton.setForeground(Color.red);
        toggleButton.setMargin(new Insets(8, 0, 8, 0));
        toggleButton.setEnabled(false);
        toggleButton.setActionCommand("Command");
        toggleButton.addActionListener(this);

        Container pane = getContentPane();
        pane.add(visualizer, BorderLayout.NORTH);
        pane.add(toggleButton, BorderLayout.SOUTH);

        pack();
        toggleButton.setEnabled(true);
        setLocationRelativeTo(parent);
        // The dialog is modal, so this blocks until exit hides it; the caller can then read
        // isCanceled.
        setVisible(true);
    }


    public final boolean isCanceled() {
        return canceled;
    }


    private void exit() {
        recorder.close();
        setVisible(false);
    }


    protected final void processWindowEvent(WindowEvent e) {
        switch (e.getID()) {
          case WindowEvent.WINDOW_OPENED:
            // Capture begins only once the window has actually opened.
            recorder.start();
            break;

          case WindowEvent.WINDOW_CLOSING:
            exit();
            break;
        }
    }


    public final void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command.equals("Command")) {
            if (recording) {
                exit();
            } else {
                recording = true;
                canceled  = false;
                toggleButton.setText("STOP");
                toggleButton.setForeground(null);
                recorder.startSaving();
            }
        }
    }
}
