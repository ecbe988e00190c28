/*
 * Swing window that takes a Last.fm user name and starts either a play-count reset or a full
 * import through one Lastfm2itunes instance. That instance reports progress back through the
 * Feedback interface this frame implements. The import runs on its own thread while a progress
 * panel, installed as glass pane, shows status text. Success and error results are shown in
 * dialogs on the event thread.
 */
package de.umass.lastfm2itunes.ui;

import de.umass.lastfm2itunes.core.Feedback;
import de.umass.lastfm2itunes.core.Lastfm2itunes;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.script.ScriptException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

public class MainFrame extends JFrame implements ActionListener, Feedback {
	
	private JTextField userTextField;
	private JButton goButton, resetButton;
	private Lastfm2itunes core;
	private InfiniteProgressPanel progress;

	public MainFrame(Properties properties) {
		// The frame passes itself as the Feedback, so progress messages from the import come back
		// to processing().
		core = new Lastfm2itunes(this, properties);
		progress = new InfiniteProgressPanel("Initilaizing...");
		setTitle("lastfm2itunes");
		JLabel top = new JLabel("<html>" +
				"This app imports your Last.fm play counts to your iTunes library.<br/><br/>" +
				"    <b>Note:</b> Get your tags right! This app will not update the play counts of tracks which are tagged wrong, despite them being scrobbled with the right tags.<br/><br/>" +
				"    <font color='red'><b>Warning:</b></font> You are encouraged to backup your iTunes library first, in case something goes wrong or you are not satisfied with the result.<br/>&nbsp;</html>");

		add(top, BorderLayout.NORTH);
		JPanel center = new JPanel();
		center.add(new JLabel("Last.fm username:"));
		userTextField = new JTextField(20);
		center.add(userTextField);
		add(center);
		JPanel buttons = new JPanel();
		resetButton = new JButton("Clear play count");
		resetButton.addActionListener(this);
		goButton = new JButton("Go!");
		goButton.addActionListener(this);
		buttons.add(goButton);
		buttons.add(resetButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons);
		// The icon is loaded relative to this class's package, so lastfm.png must sit beside the
		// class on the classpath.
		JLabel gotoLastfm = new JLabel(new ImageIcon(getClass().getResource("lastfm.png")));
		JLabel gotoUmass = new JLabel("<html><u>Visit Website</u></html>");
		gotoLastfm.addMouseListener(new HyperlinkListener("http://www.last.fm"));
		gotoUmass.addMouseListener(new HyperlinkListener("http://www.app-home.example/lastfm2itunes"));
		south.add(gotoUmass, BorderLayout.WEST);
		south.add(gotoLastfm, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setSize(500, 275);
		setLocationRelativeTo(null);
		// Closing stops the import loop and then exits the JVM, which also ends a worker thread
		// still inside a page.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				core.stop();
				System.exit(0);
			}
		});
		// The progress panel becomes the glass pane, and its start() and stop() bracket each
		// import.
		setGlassPane(progress);
	}
	

	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s == resetButton) {
			try {
				// The reset script runs on the event thread, so the window does not respond until
				// the script returns.
				core.resetPlayCounts();
			} catch (ScriptException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not reset play count on all tracks:\n" + e1.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		} else if (s == goButton) {
			// While an import is running, further Go clicks are ignored.
			if (!progress.started) {
				setResizable(false);
				// The user name is passed exactly as typed, with no trimming or emptiness check.
				core.setUser(userTextField.getText());
				userTextField.requestFocusInWindow();
				progress.start();
				// Runs the import off the event thread so the UI stays responsive; the overlay and
				// the dialogs are handed back to the event thread.
				new Thread() {
					@Override
					public void run() {
						// A null message after the try block means the import finished without an
						// exception.
						String message = null;
						Exception e1 = null;
						try {
							core.lastfm2itunes();
						} catch (SAXException e) {
							e.printStackTrace();
							message = "Error while loading Last.fm data";
							e1 = e;
						} catch (IOException e) {
							e.printStackTrace();
							message = "Error while loading Last.fm data";
							e1 = e;
						} catch (Exception e) {
							e.printStackTrace();
							message = "Could not apply play count to all tracks";
							e1 = e;
						}
						// Final copies are needed so the anonymous Runnable below can read these
						// values.
						final String finalMessage = message;
						final Exception finalException = e1;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The panel is stopped and resizing is restored before either
								// dialog appears, on success and on failure.
								progress.stop();
								setResizable(true);
								if (finalMessage != null) {
									JOptionPane.showMessageDialog(MainFrame.this, finalMessage + "\n" + finalException.getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
								} else {
									JOptionPane.showMessageDialog(MainFrame.this, "Done!", "Finished",
											JOptionPane.INFORMATION_MESSAGE);
								}
							}
						});
					}
				}.start();
			}
		}

	}


	@Override
	public void processing(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progress.setText(status);
			}
		});
	}

	public static void main(String[] args) throws IOException {
		Properties properties = new Properties();
		// The properties are read from the classpath root and must include api.key for the import.
		// If the file is missing, the stream is null and load throws a NullPointerException.
		properties.load(MainFrame.class.getResourceAsStream("/lastfm2itunes.properties"));
		new MainFrame(properties).setVisible(true);
	}
	
}
