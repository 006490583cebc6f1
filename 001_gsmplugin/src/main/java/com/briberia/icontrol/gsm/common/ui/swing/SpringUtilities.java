package com.briberia.icontrol.gsm.common.ui.swing;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for containers laid out by a {@link SpringLayout}.
 */
public class SpringUtilities {
	private SpringUtilities() {
	}

	/**
	 * Lays out the first rows * cols children of the container as a grid, row by row. Each column
	 * is as wide as its widest child and each row as high as its highest child, so the columns and
	 * rows may differ in size. The container is sized to hold the grid.
	 * 
	 * @param parent a container whose layout is a SpringLayout
	 * @param rows number of rows
	 * @param cols number of columns
	 * @param initialX x of the first column
	 * @param initialY y of the first row
	 * @param xPad space between columns
	 * @param yPad space between rows
	 * @throws ClassCastException if the layout of parent is not a SpringLayout
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, constraintsAt(parent, layout, r, c, cols).getWidth());
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints constraints = constraintsAt(parent, layout, r, c, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, constraintsAt(parent, layout, r, c, cols).getHeight());
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints constraints = constraintsAt(parent, layout, r, c, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// the last pad is kept as the margin at the right and at the bottom
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
	}

	private static SpringLayout.Constraints constraintsAt(Container parent, SpringLayout layout, int row, int col, int cols) {
		Component child = parent.getComponent(row * cols + col);
		return layout.getConstraints(child);
	}
}
