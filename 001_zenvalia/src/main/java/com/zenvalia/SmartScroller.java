package com.zenvalia;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps a scroll pane at its newest content: when text is added and the view was at the end,
 * the view moves to the new end. A view the user has scrolled away from the end stays where it
 * is.
 */
public class SmartScroller implements ChangeListener {
	public final static int HORIZONTAL = 0;
	public final static int VERTICAL = 1;
	public final static int START = 0;
	public final static int END = 1;

	private final int viewportPosition;
	private final JScrollBar scrollBar;
	private int previousValue = -1;
	private int previousMaximum = -1;

	public SmartScroller(JScrollPane scrollPane, int scrollDirection, int viewportPosition) {
		this.viewportPosition = viewportPosition;
		scrollBar = scrollDirection == HORIZONTAL ? scrollPane.getHorizontalScrollBar() : scrollPane.getVerticalScrollBar();
		scrollBar.getModel().addChangeListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		BoundedRangeModel model = scrollBar.getModel();
		int value = model.getValue();
		int extent = model.getExtent();
		int maximum = model.getMaximum();
		boolean contentChanged = maximum != previousMaximum;
		boolean wasAtStart = previousValue <= 0;
		boolean wasAtEnd = previousValue + extent >= previousMaximum;
		previousValue = value;
		previousMaximum = maximum;
		if (!contentChanged) {
			return;
		}
		if (viewportPosition == END && wasAtEnd) {
			model.setValue(maximum - extent);
		} else if (viewportPosition == START && wasAtStart) {
			model.setValue(0);
		}
		previousValue = model.getValue();
	}
}
