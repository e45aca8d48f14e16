// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Builds a text table and prints it to a stream: cells are cut to the width of their column. */
public class TableBuilder implements ITableBuilder {

	protected final PrintStream out;
	protected final StringBuilder table = new StringBuilder();
	protected int[] widths = new int[0];

	public TableBuilder(OutputStream stream) {
		this.out = new PrintStream(stream, true, StandardCharsets.UTF_8);
	}

	@Override
	public void startTable(int[] widths) {
		this.widths = widths.clone();
		table.setLength(0);
		addLineSeparator();
	}

	@Override
	public void addCenteredCell(String text) {
		table.append('|').append(cell(text, totalWidth(), Orientation.CENTER)).append("|\n");
	}

	@Override
	public void addCells(Orientation orientation, Object[] cells) {
		table.append('|');
		for (int i = 0; i < widths.length; ++i) {
			table.append(cell(i < cells.length ? String.valueOf(cells[i]) : "", widths[i], orientation)).append('|');
		}
		table.append('\n');
	}

	@Override
	public void addLineSeparator() {
		table.append('+').append("-".repeat(totalWidth())).append("+\n");
	}

	@Override
	public void endTableAndPrint() {
		addLineSeparator();
		out.print(table);
		out.flush();
		table.setLength(0);
	}

	/** @return the width of a row between its outer borders */
	protected int totalWidth() {
		int total = Math.max(0, widths.length - 1);
		for (int w : widths) {
			total += w;
		}
		return total;
	}

	protected static String cell(String text, int width, Orientation orientation) {
		final String t = text.length() > width ? text.substring(0, width) : text;
		final int space = width - t.length();
		final int left = orientation == Orientation.LEFT ? 0 : orientation == Orientation.RIGHT ? space : space / 2;
		return " ".repeat(left) + t + " ".repeat(space - left);
	}
}
