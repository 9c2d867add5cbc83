/*
 * Editing on the edit page (JSP tag body="EDIT"): typed text goes into the cell's value; Enter
 * moves down a row, Tab across a column. Served through op=resource: no dollar sign may be
 * followed by an opening brace in this file.
 */

/** Text typed into a td: kept as the value of its cell (an empty td gets a new cell). */
function frCellEdited(td) {
    if (!td.cell) {
        td.cell = { column: td.column, row: td.row, columnSpan: 1, rowSpan: 1, type: 'S' };
        jWorkBook.report.cells.push(td.cell);
    }
    td.cell.value = td.textContent;
}

/** Enter and Tab move the caret to the next td below or to the right. */
function frCellKeyDown(event, workBook) {
    var td = event.target;
    var next = null;
    if (event.key === 'Enter') {
        next = workBook.findTD(td.column, td.row + (td.cell ? td.cell.rowSpan : 1));
    } else if (event.key === 'Tab') {
        next = workBook.findTD(td.column + (td.cell ? td.cell.columnSpan : 1), td.row);
    }
    if (next) {
        event.preventDefault();
        next.focus();
    }
}
