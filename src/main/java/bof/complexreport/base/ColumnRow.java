package bof.complexreport.base;

import java.io.Serializable;

/**
 * Immutable cell position (0-based column and row). toString() gives the Excel-style name
 * ("A1", "AB12"), the exact inverse of {@link BaseUtils#convertCellStringToColumnRow(String)}.
 */
public class ColumnRow implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final int column;
    private final int row;

    public ColumnRow(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /**
     * Column index as Excel letters: 0 = A, 25 = Z, 26 = AA. A negative index gives "".
     */
    public static String columnToName(int column) {
        if (column < 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        // Uses 1-based bijective base 26, for which plain % and / would have no zero digit. Column
        // 27: c = 28, rem 1 gives 'B', c = 1, rem 0 gives 'A', so "AB".
        int c = column + 1;
        while (c > 0) {
            int rem = (c - 1) % 26;
            buf.insert(0, (char) ('A' + rem));
            c = (c - 1) / 26;
        }
        return buf.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColumnRow)) {
            return false;
        }
        ColumnRow other = (ColumnRow) obj;
        return column == other.column && row == other.row;
    }

    public int hashCode() {
        // Combines only the two fields that equals compares.
        return column * 31 + row;
    }

    public Object clone() {
        // A new instance is enough because the fields are final.
        return new ColumnRow(column, row);
    }

    public String toString() {
        // The 0-based row is shown 1-based: (1, 0) gives "B1".
        return columnToName(column) + (row + 1);
    }
}
