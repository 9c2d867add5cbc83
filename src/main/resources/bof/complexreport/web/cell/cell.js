/*
 * One cell of the edit page (JSP tag body="EDIT"), read from a C element of the workbook XML:
 * position, spans and the text of its value (a formula shows as its expression, an image as
 * itself). Served through op=resource: no dollar sign may be followed by an opening brace in this
 * file.
 */

function JCell(c) {
    this.column = frIntAttribute(c, 'c', 0);
    this.row = frIntAttribute(c, 'r', 0);
    this.columnSpan = frIntAttribute(c, 'cs', 1);
    this.rowSpan = frIntAttribute(c, 'rs', 1);
    var o = frChildElements(c, 'O')[0];
    this.type = o ? o.getAttribute('t') : null;
    this.value = o ? o.textContent.trim() : '';
}

/** The td of this cell, spanning its columns and rows. */
JCell.prototype.toTD = function () {
    var td = document.createElement('td');
    if (this.columnSpan > 1) {
        td.colSpan = this.columnSpan;
    }
    if (this.rowSpan > 1) {
        td.rowSpan = this.rowSpan;
    }
    if (this.type === 'IM') { // an image value is its PNG in Base64
        var img = document.createElement('img');
        img.src = 'data:image/png;base64,' + this.value.replace(/\s/g, '');
        td.appendChild(img);
    } else {
        td.textContent = this.value;
    }
    td.cell = this;
    return td;
};
