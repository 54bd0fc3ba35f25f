/*
 * Modal dialog for editing a block of text. A caller puts the text in with setContent, shows the
 * dialog (setVisible blocks until it is hidden) and then reads getResult. The update button, the
 * cancel button and the close box all only hide the dialog. The cancelled flag, which setContent
 * sets and only update clears, decides whether getResult returns the edited text or null. A popup
 * on the text area offers select all, cut, copy and paste, and actionPerformed handles their
 * commands together with the buttons'.
 */
package app.waveform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import hal8999.swing.SwingUtil;

public final class ConfigDialog extends JDialog
	implements ActionListener, MouseListener
{
	// コンポーネント
	private JTextArea textArea;
	private JButton updateButton;
	private JButton cancelButton;
	
	// コンテキストメニュー
	private JPopupMenu popupMenu;
	
	private boolean cancelled;

	// コンストラクタ
	public ConfigDialog(JFrame owner)
	{
		super(owner, "Configure", true);
		setResizable(false);
		
		textArea = new JTextArea(8, 24);
		textArea.setEditable(true);
		JScrollPane scrollPane = new JScrollPane(textArea);
		
		updateButton = new JButton("update");
		updateButton.setActionCommand("update");
		// Both buttons stay disabled until setContent runs, so the dialog can't be confirmed
		// before it holds text.
		updateButton.setEnabled(false);
		updateButton.addActionListener(this);
		
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.setEnabled(false);
		cancelButton.addActionListener(this);
		
		// コンテキストメニュー
		popupMenu = new JPopupMenu();
		SwingUtil.addPopupItem(this, popupMenu, "Select All", "CFG_SELECT");
		SwingUtil.addPopupItem(this, popupMenu, "Cut", "CFG_CUT");
		SwingUtil.addPopupItem(this, popupMenu, "Copy", "CFG_COPY");
		SwingUtil.addPopupItem(this, popupMenu, "Paste", "CFG_PASTE");
		
		textArea.addMouseListener(this);
		
		JPanel buttonPane = new JPanel();
		buttonPane.add(updateButton);
		buttonPane.add(cancelButton);
		
		Container contentPane = getContentPane();
		contentPane.add(scrollPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(owner);
	}
	
	public final void setContent(String text)
	{
		// Each call resets the outcome to cancelled, so a reused dialog returns null unless update
		// is pressed again.
		cancelled = true;
		textArea.setText(text);
		updateButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}
	
	public final String getResult()
	{
		if (cancelled)
		{
			return null;
		}
		else
		{
			return textArea.getText();
		}
	}
	
	/**
	 * The superclass is not called, so the close box only hides the dialog and leaves cancelled
	 * set, and other window events reach no window listeners.
	 */
	protected final void processWindowEvent(WindowEvent e)
	{
		switch (e.getID())
		{
			case WindowEvent.WINDOW_CLOSING:
				setVisible(false);
				return;
			default:
				return;
		}
	}
	
	//  コンテキストメニュー
	public final void mousePressed(MouseEvent e)
	{
		// A popup trigger comes on the press on X11: the same menu as on the release.
		mouseReleased(e);
		return;
	}
	
	public final void mouseReleased(MouseEvent e)
	{
		Component comp;
		
		// The menu is shown only for the text area, at the mouse point.
		if (e.isPopupTrigger())
		{
			comp = e.getComponent();
			if (comp == textArea)
			{
				popupMenu.show(comp, e.getX(), e.getY());
				e.consume();
				return;
			}
		}
		return;
	}
	
	public final void mouseClicked(MouseEvent e)
	{
		return;
	}
	
	public final void mouseEntered(MouseEvent e)
	{
		return;
	}
	
	public final void mouseExited(MouseEvent e)
	{
		return;
	}
	
	// アクションリスナー
	public final void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
	
		if (command.equals("cancel"))
		{
			setVisible(false);
		}
		else if (command.equals("update"))
		{
			cancelled = false;
			setVisible(false);
		}
		else if (command.equals("CFG_SELECT"))
		{
			textArea.selectAll();
		}
		else if (command.equals("CFG_CUT"))
		{
			textArea.cut();
		}
		else if (command.equals("CFG_COPY"))
		{
			textArea.copy();
		}
		else if (command.equals("CFG_PASTE"))
		{
			textArea.paste();
		}
	}
}
