package com.briberia.icontrol.gsm.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an alarm status (an Integer or Byte value, e.g. a status, latch or acknowledge part) by
 * its name and a coloured mark, in lists, combo boxes and tables. Other values are shown as text.
 */
public class AlarmRenderer extends DefaultTableCellRenderer implements ListCellRenderer {
	private static final long serialVersionUID = 1L;

	/** the status filter value that stands for any status */
	private static final byte ANY = -99;

	private static final AlarmRenderer instance = new AlarmRenderer();

	private AlarmRenderer() {
	}

	public static AlarmRenderer getInstance() {
		return instance;
	}

	/**
	 * @return the name of the status, or its number when it has no name
	 */
	public static String getNameForStatus(byte status) {
		switch (status) {
		case ANY:
			return "Any";
		case -3:
			return "Non-existent";
		case -1:
			return "Disabled";
		case 0:
			return "Unknown";
		case 10:
			return "Normal";
		case 20:
			return "Minor";
		case 25:
			return "Major";
		case 30:
			return "Error";
		case 40:
			return "Critical";
		default:
			return String.valueOf(status);
		}
	}

	/**
	 * @return the colour of the status, null when it has none
	 */
	static Color getColorForStatus(byte status) {
		switch (status) {
		case -3:
			return Color.WHITE;
		case -1:
			return Color.LIGHT_GRAY;
		case 0:
			return Color.GRAY;
		case 10:
			return new Color(0x00b000);
		case 20:
			return Color.YELLOW;
		case 25:
			return Color.ORANGE;
		case 30:
			return Color.RED;
		case 40:
			return new Color(0x800000);
		default:
			return null;
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		show(value);
		return this;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		setComponentOrientation(list.getComponentOrientation());
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setBorder(null);
		setOpaque(true);
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		show(value);
		return this;
	}

	private void show(Object value) {
		if (value instanceof Integer || value instanceof Byte) {
			byte status = ((Number) value).byteValue();
			setText(getNameForStatus(status));
			Color color = getColorForStatus(status);
			setIcon(color == null ? null : new StatusIcon(color));
		} else {
			setText(value == null ? "" : value.toString());
			setIcon(null);
		}
	}

	/** a small square of the status colour */
	private static class StatusIcon implements Icon {
		private static final int SIZE = 10;
		private final Color color;

		StatusIcon(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, SIZE, SIZE);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x, y, SIZE - 1, SIZE - 1);
		}

		public int getIconWidth() {
			return SIZE;
		}

		public int getIconHeight() {
			return SIZE;
		}
	}
}
