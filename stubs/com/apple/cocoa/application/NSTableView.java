/* Stand-in for Apple's Cocoa-Java NSTableView: columns and a selection; the rows come from the data source. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class NSTableView extends NSControl {
    static final NSSelector numberOfRows = new NSSelector("numberOfRowsInTableView", new Class[1]);
    static final NSSelector objectValue = new NSSelector("tableViewObjectValueForLocation", new Class[3]);
    static final NSSelector setObjectValue = new NSSelector("tableViewSetObjectValueForLocation", new Class[4]);
    static final NSSelector willDisplayCell = new NSSelector("tableViewWillDisplayCell", new Class[4]);

    ArrayList columns = new ArrayList();
    Object dataSource;
    Object delegate;
    TreeSet selectedRows = new TreeSet();
    int lastSelectedRow = -1;
    int selectedColumn = -1;
    NSView cornerView;
    boolean drawsGrid;

    public Object dataSource() {
        return dataSource;
    }

    public void setDataSource(Object aSource) {
        dataSource = aSource;
    }

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }

    /** Drops the selection of rows that are gone and, when the table is on screen, draws it: the delegate sees
        each cell before it is displayed. */
    public void reloadData() {
        int rows = numberOfRows();
        selectedRows.removeIf(row -> (Integer)row >= rows);
        if (lastSelectedRow >= rows)
            lastSelectedRow = selectedRows.isEmpty() ? -1 : (Integer)selectedRows.last();
        if (window() != null && window().isVisible() && willDisplayCell.implementedByObject(delegate))
            for (int row = 0; row < rows; row++)
                for (Object column : columns)
                    willDisplayCell.invoke(delegate, this, ((NSTableColumn)column).dataCell(), column, row);
    }

    public int numberOfRows() {
        return dataSource == null ? 0 : (Integer)numberOfRows.invoke(dataSource, this);
    }

    public int numberOfSelectedRows() {
        return selectedRows.size();
    }

    public int selectedRow() {
        return lastSelectedRow;
    }

    public int selectedColumn() {
        return selectedColumn;
    }

    public NSEnumerator selectedRowEnumerator() {
        final Iterator rows = new ArrayList(selectedRows).iterator();
        return new NSEnumerator() {
            public boolean hasMoreElements() {
                return rows.hasNext();
            }

            public Object nextElement() {
                return rows.next();
            }
        };
    }

    public void selectRow(int row, boolean byExtendingSelection) {
        if (!byExtendingSelection)
            selectedRows.clear();
        if (row >= 0 && row < numberOfRows()) {
            selectedRows.add(row);
            lastSelectedRow = row;
        }
        selectedColumn = -1;
    }

    /**
     * The byExtendingSelection flag is ignored here; in Cocoa, true adds the column to the columns
     * already selected instead of replacing them.
     */
    public void selectColumn(int column, boolean byExtendingSelection) {
        selectedRows.clear();
        lastSelectedRow = -1;
        selectedColumn = column;
    }

    public void deselectAll(Object sender) {
        selectedRows.clear();
        lastSelectedRow = -1;
        selectedColumn = -1;
    }

    /**
     * Empty here, while Cocoa scrolls the enclosing scroll view until the row shows.
     */
    public void scrollRowToVisible(int row) {
    }

    public NSArray tableColumns() {
        return new NSArray(columns.toArray());
    }

    public NSTableColumn tableColumnWithIdentifier(Object identifier) {
        for (Object column : columns)
            if (((NSTableColumn)column).identifier().equals(identifier))
                return (NSTableColumn)column;
        return null;
    }

    public void addTableColumn(NSTableColumn aColumn) {
        columns.add(aColumn);
    }

    public void removeTableColumn(NSTableColumn aTableColumn) {
        columns.remove(aTableColumn);
    }

    public void setCornerView(NSView cornerView) {
        this.cornerView = cornerView;
    }

    public void setDrawsGrid(boolean flag) {
        drawsGrid = flag;
    }

    /**
     * Empty here; Cocoa retargets the pending drop to the given row and operation.
     */
    public void setDropRowAndDropOperation(int row, int operation) {
    }

    /**
     * Empty here; Cocoa widens or narrows the last column so the columns fill the table's width.
     */
    public void sizeLastColumnToFit() {
    }

    /** The cell of that row and column as the table draws it: the delegate prepares it, popup cells show the
        title of the item whose index is the value. */
    String displayedValue(int row, NSTableColumn column) {
        Object value = objectValue.invoke(dataSource, this, column, row);
        NSCell cell = column.dataCell();
        if (willDisplayCell.implementedByObject(delegate))
            willDisplayCell.invoke(delegate, this, cell, column, row);
        if (cell instanceof NSPopUpButtonCell && value instanceof Number)
            return ((NSPopUpButtonCell)cell).itemTitleAtIndex(((Number)value).intValue());
        return String.valueOf(value);
    }

    /** What the user enters into a cell: a popup cell gives the chosen item's index, a check box 1 or 0. */
    void editCell(int row, NSTableColumn column, String text) {
        Object value = text;
        NSCell cell = column.dataCell();
        if (willDisplayCell.implementedByObject(delegate))
            willDisplayCell.invoke(delegate, this, cell, column, row);
        if (cell instanceof NSPopUpButtonCell)
            value = ((NSPopUpButtonCell)cell).indexOfItemWithTitle(text);
        else if (cell instanceof NSButtonCell)
            value = text.equals("1") || text.equalsIgnoreCase("YES") ? 1 : 0;
        setObjectValue.invoke(dataSource, this, value, column, row);
        reloadData();
    }
}
