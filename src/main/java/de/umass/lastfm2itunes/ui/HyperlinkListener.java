/*
 * Makes a component behave like a link: a click runs the system open command with the stored URL,
 * and the cursor becomes a hand while the pointer is over the component.
 */
package de.umass.lastfm2itunes.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class HyperlinkListener extends MouseAdapter {
	
	private String url;

	public HyperlinkListener(String url) {
		this.url = url;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// An IOException from starting the command is swallowed, so a failed launch leaves the
		// click with no visible effect.
		ProcessBuilder builder = new ProcessBuilder("open", url);
		try {
			builder.start();
		} catch (IOException e1) {
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// The hand cursor is set on entry and restored by mouseExited.
		e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		e.getComponent().setCursor(Cursor.getDefaultCursor());
	}
	
	
}
