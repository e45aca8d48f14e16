// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.util.ui;

/** Builds a text table, row by row, and prints it. */
public interface ITableBuilder {

	/** Where the text of a cell sits. */
	enum Orientation { LEFT, CENTER, RIGHT }

	/** Starts a table whose columns have these widths. */
	void startTable(int[] widths);

	/** Adds a row made of one cell that spans the whole table, its text centered. */
	void addCenteredCell(String text);

	/** Adds a row of cells, one per column. */
	void addCells(Orientation orientation, Object[] cells);

	void addLineSeparator();

	void endTableAndPrint();
}
