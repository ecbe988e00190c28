package de.umass.lastfm2itunes.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Glass pane that, while started, veils the window, turns a busy spinner, shows a status text and
 * takes the mouse clicks.
 */
public class InfiniteProgressPanel extends JComponent implements ActionListener {

	public boolean started;
	private String text;
	private int step;
	/**
	 * A tick every 100 ms over 12 steps turns the spinner once every 1.2 s.
	 */
	private Timer timer = new Timer(100, this);

	public InfiniteProgressPanel(String text) {
		this.text = text;
		// An empty listener still makes the glass pane take the mouse clicks, so they never reach
		// the components below; without it, clicks pass through.
		addMouseListener(new MouseAdapter() {
		});
	}

	public void start() {
		started = true;
		setVisible(true);
		timer.start();
	}

	public void stop() {
		timer.stop();
		setVisible(false);
		started = false;
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		step = (step + 1) % 12;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy so the hint, translate and rotate don't carry over into the caller's
		// Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(255, 255, 255, 180));
		g2.fillRect(0, 0, getWidth(), getHeight());
		// Lifting the spinner 15 px and drawing the text 45 px below it centres the pair in the
		// window.
		int x = getWidth() / 2, y = getHeight() / 2 - 15;
		g2.setColor(Color.BLACK);
		g2.drawString(text, x - g2.getFontMetrics().stringWidth(text) / 2, y + 45);
		g2.translate(x, y);
		// Twelve bars, PI/6 (30 degrees) apart; alpha falls from 255 on the current bar to 255 -
		// 20 * 11 = 35 on the bar just after it.
		for (int i = 0; i < 12; i++) {
			// The bar at the current step is darkest, the ones behind it fade out
			g2.setColor(new Color(0, 0, 0, 255 - 20 * ((step - i + 12) % 12)));
			g2.fillRoundRect(10, -3, 14, 6, 6, 6);
			g2.rotate(Math.PI / 6);
		}
		g2.dispose();
	}
}
