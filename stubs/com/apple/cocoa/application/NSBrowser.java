/* Stand-in for Apple's Cocoa-Java NSBrowser: columns of cells filled by its delegate, one selection per column. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;

public class NSBrowser extends NSControl {
    static final NSSelector numberOfRows = new NSSelector("browserNumberOfRowsInColumn", new Class[2]);
    static final NSSelector willDisplayCell = new NSSelector("browserWillDisplayCell", new Class[4]);

    Object delegate;
    ArrayList columns = new ArrayList();   // each an ArrayList of NSBrowserCell
    ArrayList selection = new ArrayList(); // per column, the selected row or -1
    boolean acceptsArrowKeys, sendsActionOnArrowKeys;
    int maxVisibleColumns, columnResizingType;

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }

    public String path() {
        return pathToColumn(columns.size());
    }

    /** The titles of the cells selected in the columns before that one, e.g. "/public/tables". */
    public String pathToColumn(int column) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < column && i < columns.size() && (Integer)selection.get(i) >= 0; i++)
            path.append('/').append(cell(i, (Integer)selection.get(i)).stringValue());
        return path.length() == 0 ? "/" : path.toString();
    }

    /** Selects the cells named by the path from column 0 on; false when a name is not found. */
    public boolean setPath(String path) {
        truncateTo(0);
        loadColumn(0);
        String[] names = path.split("/");
        int column = 0;
        for (String name : names) {
            if (name.isEmpty())
                continue;
            int row = rowWithTitle(column, name);
            if (row < 0)
                return false;
            selectRowInColumn(row, column);
            column++;
        }
        return true;
    }

    public int lastVisibleColumn() {
        return columns.size() - 1;
    }

    public int selectedColumn() {
        for (int i = selection.size() - 1; i >= 0; i--)
            if ((Integer)selection.get(i) >= 0)
                return i;
        return -1;
    }

    public NSCell selectedCell() {
        int column = selectedColumn();
        return column < 0 ? null : cell(column, (Integer)selection.get(column));
    }

    /** Reloads the column from the delegate and makes it the last one, keeping its selection by title. */
    public void reloadColumn(int column) {
        if (column > columns.size())
            return;
        String selectedTitle = column < columns.size() && (Integer)selection.get(column) >= 0
            ? cell(column, (Integer)selection.get(column)).stringValue() : null;
        truncateTo(column);
        loadColumn(column);
        if (selectedTitle != null && rowWithTitle(column, selectedTitle) >= 0)
            selection.set(column, rowWithTitle(column, selectedTitle));
    }

    public void setAcceptsArrowKeys(boolean flag) {
        acceptsArrowKeys = flag;
    }

    public void setSendsActionOnArrowKeys(boolean flag) {
        sendsActionOnArrowKeys = flag;
    }

    public void setMaxVisibleColumns(int columnCount) {
        maxVisibleColumns = columnCount;
    }

    public void setColumnResizingType(int columnResizingType) {
        this.columnResizingType = columnResizingType;
    }

    NSBrowserCell cell(int column, int row) {
        return (NSBrowserCell)((ArrayList)columns.get(column)).get(row);
    }

    int rowWithTitle(int column, String title) {
        ArrayList cells = (ArrayList)columns.get(column);
        for (int row = 0; row < cells.size(); row++)
            if (((NSCell)cells.get(row)).stringValue().equals(title))
                return row;
        return -1;
    }

    void truncateTo(int column) {
        while (columns.size() > column) {
            columns.remove(columns.size() - 1);
            selection.remove(selection.size() - 1);
        }
    }

    void loadColumn(int column) {
        ArrayList cells = new ArrayList();
        columns.add(cells);
        selection.add(-1);
        if (delegate == null)
            return;
        int rows = (Integer)numberOfRows.invoke(delegate, this, column);
        for (int row = 0; row < rows; row++) {
            NSBrowserCell cell = new NSBrowserCell();
            cells.add(cell);
            willDisplayCell.invoke(delegate, this, cell, row, column);
        }
    }

    /** What a click on a cell does: selects it and shows the next column unless it is a leaf. */
    void selectRowInColumn(int row, int column) {
        truncateTo(column + 1);
        selection.set(column, row);
        if (!cell(column, row).isLeaf())
            loadColumn(column + 1);
    }
}
