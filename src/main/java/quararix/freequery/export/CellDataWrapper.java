/*
 * Wraps a CellData with a row span, a column span and a visibility flag for export layout. The
 * one-argument constructor gives a visible cell spanning one row and one column, and every field
 * can be changed afterwards through its setter.
 */
package quararix.freequery.export;

import quararix.freequery.querydata.CellData;

class CellDataWrapper
{
	private boolean visible;
	private int rowSpan;
	private int colSpan;

	private CellData cellData;

	public CellDataWrapper(CellData cellData)
	{
		this(cellData, 1, 1, true);
	}

	public CellDataWrapper(CellData cellData, int rowSpan, int colSpan, boolean visible)
	{
		super();
		this.cellData = cellData;
		this.rowSpan = rowSpan;
		this.colSpan = colSpan;
		this.visible = visible;
	}

	public CellData getCellData()
	{
		return cellData;
	}

	public void setCellData(CellData cellData)
	{
		this.cellData = cellData;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public int getRowSpan()
	{
		return rowSpan;
	}

	public void setRowSpan(int rowSpan)
	{
		this.rowSpan = rowSpan;
	}

	public int getColSpan()
	{
		return colSpan;
	}

	public void setColSpan(int colSpan)
	{
		this.colSpan = colSpan;
	}

}
