/*
 * One sheet of the edit page (JSP tag body="EDIT"): its cells and sizes, read from a Report
 * element of the workbook XML. Served through op=resource: no dollar sign may be followed by an
 * opening brace in this file.
 */

function JReport(reportElement) {
    this.name = reportElement.getAttribute('name') || '';
    this.rowHeights = frSizes(frChildElements(reportElement, 'RowHeight')[0]);
    this.columnWidths = frSizes(frChildElements(reportElement, 'ColumnWidth')[0]);
    this.cells = [];
    this.rowCount = 0;
    this.columnCount = 0;
    var list = frChildElements(reportElement, 'CellElementList')[0];
    var cs = frChildElements(list, 'C');
    for (var i = 0; i < cs.length; i++) {
        var cell = new JCell(cs[i]);
        this.cells.push(cell);
        this.rowCount = Math.max(this.rowCount, cell.row + cell.rowSpan);
        this.columnCount = Math.max(this.columnCount, cell.column + cell.columnSpan);
    }
}

/** Width of a column in pixels. */
JReport.prototype.getColumnWidth = function (column) {
    var w = this.columnWidths.list[column];
    return Math.round(w === undefined || isNaN(w) ? this.columnWidths.def : w);
};

/** Height of a row in pixels. */
JReport.prototype.getRowHeight = function (row) {
    var h = this.rowHeights.list[row];
    return Math.round(h === undefined || isNaN(h) ? this.rowHeights.def : h);
};

/** The cell whose top left corner is (column, row), or null. */
JReport.prototype.getCell = function (column, row) {
    for (var i = 0; i < this.cells.length; i++) {
        if (this.cells[i].column === column && this.cells[i].row === row) {
            return this.cells[i];
        }
    }
    return null;
};
