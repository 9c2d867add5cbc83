/*
 * The editable grid of the JSP tag body="EDIT": HeadTag's generateJWorkBook() makes a JWorkBook on
 * the div jWorkBook (BodyTag) and calls openReport with the op=edit_getxml URL of the tag's
 * report. Served through op=resource: no dollar sign may be followed by an opening brace in this
 * file.
 */

function JWorkBook(divId) {
    this.div = document.getElementById(divId);
    this.report = null;
}

/** Draws the first sheet as a table: column widths, row heights, merged spans, editable cells. */
JWorkBook.prototype.show = function (report) {
    this.report = report;
    var table = document.createElement('table');
    table.className = 'fr-edit-grid';
    table.style.borderCollapse = 'collapse';
    table.style.tableLayout = 'fixed';
    var colgroup = document.createElement('colgroup');
    var width = 0;
    for (var c = 0; c < report.columnCount; c++) {
        var col = document.createElement('col');
        col.style.width = report.getColumnWidth(c) + 'px';
        colgroup.appendChild(col);
        width += report.getColumnWidth(c);
    }
    table.style.width = width + 'px';
    table.appendChild(colgroup);
    var covered = {};
    var self = this;
    for (var r = 0; r < report.rowCount; r++) {
        var tr = table.insertRow(-1);
        tr.style.height = report.getRowHeight(r) + 'px';
        for (c = 0; c < report.columnCount; c++) {
            if (covered[c + ',' + r]) {
                continue;
            }
            var cell = report.getCell(c, r);
            var td = cell ? cell.toTD() : document.createElement('td');
            td.column = c;
            td.row = r;
            td.contentEditable = 'true';
            td.style.border = '1px solid #c0c0c0';
            td.style.overflow = 'hidden';
            td.style.whiteSpace = 'nowrap';
            td.oninput = function () { frCellEdited(this); };
            td.onkeydown = function (event) { frCellKeyDown(event, self); };
            for (var i = 0; cell && i < cell.rowSpan; i++) {
                for (var j = 0; j < cell.columnSpan; j++) {
                    covered[(c + j) + ',' + (r + i)] = true;
                }
            }
            tr.appendChild(td);
        }
    }
    this.div.innerHTML = '';
    this.div.appendChild(table);
};

/** The td of the grid at (column, row), or null. */
JWorkBook.prototype.findTD = function (column, row) {
    var tds = this.div.getElementsByTagName('td');
    for (var i = 0; i < tds.length; i++) {
        if (tds[i].column === column && tds[i].row === row) {
            return tds[i];
        }
    }
    return null;
};

/** Loads the workbook XML at url into jWorkBook, showing the loading box meanwhile. */
function openReport(url) {
    var loading = document.getElementById('loading');
    if (loading) {
        loading.style.display = '';
    }
    frAjaxGet(url, function (xhr) {
        if (loading) {
            loading.style.display = 'none';
        }
        var doc = xhr.responseXML || new DOMParser().parseFromString(xhr.responseText, 'text/xml');
        var reportElement = doc.getElementsByTagName('Report')[0];
        if (reportElement) {
            jWorkBook.show(new JReport(reportElement));
        }
    }, function (xhr) {
        if (loading) {
            loading.style.display = 'none';
        }
        jWorkBook.div.textContent = 'The report cannot be loaded (' + xhr.status + ').';
    });
}
