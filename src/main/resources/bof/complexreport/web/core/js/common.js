/*
 * Functions of the report pages: the paged view (page.html), the fill-in pages (write.html,
 * freereportwrite.html), the dialogs and pages built with the JSP tags. The pages set the globals
 * servletURL, sessionID, currentPageIndex, reportSettings and closeSessionURL; a fill-in page also
 * sets writePage (see frInitWritePage). The report session id is also the client id the service
 * opened, so every request below carries it as sessionID. Served through op=resource: no dollar
 * sign may be followed by an opening brace in this file.
 */

/** URL of the report servlet: the page's servletURL, else the URL this script came from. */
/** Set by a fill-in page (frInitWritePage); null on the paged view. */
var writePage = null;

var frScriptURL = (function () {
    var s = document.currentScript;
    return s && s.src ? s.src.split('?')[0] : null;
})();

function frServletURL() {
    return (typeof servletURL !== 'undefined' && servletURL) ? servletURL : frScriptURL;
}

/** servlet?op=..&sessionID=..[&more] */
function frOpURL(op, sid, more) {
    return frServletURL() + '?op=' + op + '&sessionID=' + encodeURIComponent(sid) + (more || '');
}

function frReportSettingsParam() {
    return (typeof reportSettings !== 'undefined' && reportSettings)
        ? '&reportSettings=' + encodeURIComponent(reportSettings) : '';
}

function frCurrentSessionID() {
    return typeof sessionID !== 'undefined' ? sessionID : null;
}

function frCurrentPage() {
    if (typeof writePage !== 'undefined' && writePage) {
        return writePage.pageIndex < 0 ? 0 : writePage.pageIndex;
    }
    return typeof currentPageIndex !== 'undefined' ? currentPageIndex : 0;
}

/* ---------- session end ---------- */

/** Set while the page moves to another page of the same report, so the session is kept. */
var reportNavigating = false;

function frNavigate(url) {
    reportNavigating = true;
    window.location = url;
}

window.addEventListener('pagehide', function () {
    if (!reportNavigating && typeof closeSessionURL === 'string' && closeSessionURL) {
        if (navigator.sendBeacon) {
            navigator.sendBeacon(closeSessionURL);
        } else {
            var x = new XMLHttpRequest();
            x.open('GET', closeSessionURL, false);
            x.send(null);
        }
    }
});

/* ---------- paging ---------- */

/** Shows page pn (0-based) of the report session sid. */
function showReportPage(sid, pn) {
    frNavigate(frOpURL('reportpage', sid, '&pn=' + pn + frReportSettingsParam()));
}

/** URL of this JSP page with the page number pn (used by the JSP tags: window.location=showPage(n)). */
function showPage(pn) {
    var href = window.location.href.split('#')[0];
    var parts = href.split('?');
    var query = parts.length > 1 ? parts[1].split('&') : [];
    var kept = [];
    for (var i = 0; i < query.length; i++) {
        if (query[i] && query[i].indexOf('pn=') !== 0) {
            kept.push(query[i]);
        }
    }
    kept.push('pn=' + pn);
    return parts[0] + '?' + kept.join('&');
}

function frGotoPage(pn) {
    if (typeof writePage !== 'undefined' && writePage) {
        frLoadWriteContent(writePage.activeSheet, pn, true);
    } else {
        showReportPage(frCurrentSessionID(), pn);
    }
}

function firstPageTBFunction() { frGotoPage(0); }
function previousPageTBFunction() { frGotoPage(Math.max(frCurrentPage() - 1, 0)); }
function nextPageTBFunction() { frGotoPage(frCurrentPage() + 1); }
function lastPageTBFunction() { frGotoPage(2147483647); }

/* ---------- dialogs (an iframe over the page) ---------- */

function openReportDialog(url, width, height) {
    closeReportDialog(false);
    var mask = document.createElement('div');
    mask.id = 'fr-dialog-mask';
    mask.className = 'fr-dialog-mask';
    var box = document.createElement('div');
    box.className = 'fr-dialog';
    box.style.width = (width || 460) + 'px';
    box.style.height = (height || 360) + 'px';
    var close = document.createElement('span');
    close.className = 'fr-dialog-close';
    close.innerHTML = '&times;';
    close.onclick = function () { closeReportDialog(false); };
    var frame = document.createElement('iframe');
    frame.name = 'frDialogFrame';
    frame.className = 'fr-dialog-frame';
    frame.src = url;
    box.appendChild(close);
    box.appendChild(frame);
    mask.appendChild(box);
    document.body.appendChild(mask);
    return frame;
}

/** Removes the dialog; reload = true shows the current page again (new settings). */
function closeReportDialog(reload) {
    var mask = document.getElementById('fr-dialog-mask');
    if (mask) {
        mask.parentNode.removeChild(mask);
    }
    if (reload) {
        frGotoPage(frCurrentPage());
    }
}

/** Called by a dialog page when it is done. */
function frDialogDone(reload) {
    if (window.parent && window.parent !== window && window.parent.closeReportDialog) {
        window.parent.closeReportDialog(reload);
    } else if (window.opener && !window.opener.closed) {
        if (reload && window.opener.closeReportDialog) {
            window.opener.closeReportDialog(true);
        }
        window.close();
    } else {
        history.back();
    }
}

/**
 * Posts a dialog form into a hidden frame (the browser encodes it in the form's accept-charset,
 * GBK as the servlet decodes) and hands the answer text to callback.
 */
function frSubmitDialogForm(form, callback) {
    var name = 'frResult' + new Date().getTime();
    var frame = document.createElement('iframe');
    frame.name = name;
    frame.style.display = 'none';
    document.body.appendChild(frame);
    frame.onload = function () {
        var text = '';
        try {
            text = frame.contentWindow.document.body.textContent || '';
        } catch (e) {
            text = '';
        }
        callback(text.replace(/^\s+|\s+$/g, ''));
    };
    var reportXML = form.elements['reportXML'];
    if (reportXML && window.parent && window.parent.frCollectReportXML) {
        reportXML.value = window.parent.frCollectReportXML();
    }
    form.target = name;
    form.submit();
    return false;
}

function frWriteParam() {
    return (typeof writePage !== 'undefined' && writePage) ? '&opwrite=true' : '';
}

function pageSetupTBFunction() {
    openReportDialog(frOpURL('dialog_readPageSetupDialog', frCurrentSessionID(), frReportSettingsParam()), 480, 420);
}

function printServerTBFunction() {
    openReportDialog(frOpURL('dialog_readPrintServerDialog', frCurrentSessionID(),
        '&pn=' + frCurrentPage() + frWriteParam()), 460, 300);
}

/** Server printing from a toolbar link (JSP tags); the printers are listed in the dialog. */
function serverPrint(sid, pn, printers) {
    openReportDialog(frOpURL('dialog_readPrintServerDialog', sid, '&pn=' + pn), 460, 300);
}

function exportReport(sid) {
    openReportDialog(frOpURL('dialog_readExportDialog', sid, frWriteParam()), 360, 300);
}

function exportTBFunction() { exportReport(frCurrentSessionID()); }

function emailReport(sid, fromAddress) {
    openReportDialog(frOpURL('dialog_readEmailDialog', sid, frWriteParam()), 480, 440);
}

function emailTBFunction() { emailReport(frCurrentSessionID()); }

/* ---------- PDF and Excel ---------- */

function exportPDFTBFunction() {
    window.open(frOpURL('export', frCurrentSessionID(), '&format=pdf&fr_embedded=true'), '_blank');
}

/** Client printing: the PDF opens in the browser's viewer, which prints it. */
function doPDFPrintDIV(sid) {
    window.open(frOpURL('export', sid, '&format=pdf&fr_embedded=true'), '_blank');
}

function printPDFTBFunction() { doPDFPrintDIV(frCurrentSessionID()); }

function exportExcelTBFunction() {
    reportNavigating = true;
    window.location = frOpURL('export', frCurrentSessionID(), '&format=excel');
    setTimeout(function () { reportNavigating = false; }, 1000);
}

/* ---------- hyperlinks ---------- */

function doHyperlink(url, target, features) {
    if (!target || target === '_self') {
        frNavigate(url);
    } else {
        window.open(url, target, features || '');
    }
}

/** Hyperlink of a fill-in cell: the cell (td) holds the url. */
function openHyperLink(target, isReportlet) {
    var e = window.event;
    var node = e ? (e.target || e.srcElement) : null;
    while (node && node.nodeName !== 'TD') {
        node = node.parentNode;
    }
    if (!node || !node.getAttribute('url')) {
        return;
    }
    doHyperlink(node.getAttribute('url'), target || '_blank', '');
}

/* ---------- fill-in pages ---------- */

/**
 * Starts a fill-in page. config: readOp (op that returns one sheet), appendOp, pageIndex (-1 = whole
 * sheet, else paged), isWritable, showToolbar. Tabs are the Ext.ContentPanels 'rp-<i>' the page made.
 */
function frInitWritePage(config) {
    writePage = config;
    writePage.activeSheet = 0;
    writePage.selected = null;
    writePage.edits = {};
    var panels = Ext.ContentPanel.all;
    var strip = document.getElementById('sheetTabs');
    for (var i = 0; i < panels.length; i++) {
        (function (index, panel) {
            if (strip) {
                var tab = document.createElement('span');
                tab.className = 'x-tab';
                tab.innerHTML = panel.getTitle();
                tab.onclick = function () { frShowSheet(index); };
                panel.tab = tab;
                strip.appendChild(tab);
            }
        })(i, panels[i]);
    }
    if (strip && panels.length < 2) {
        strip.style.display = 'none';
    }
    if (config.showToolbar === 'false') {
        var bar = document.getElementById('toolbar');
        if (bar) {
            bar.style.display = 'none';
        }
    }
    if (config.dataURL) {
        // a metric report gets its values from the metric library first (the service's getData), then shows them;
        // the snapshot view (refresh=false) shows the session's values, with the cell texts asked all the same
        if (writeParams.refresh === 'false') {
            frLoadCellTexts(config.dataURL);
        } else {
            frCallService(config.dataURL, function () {
                frLoadCellTexts(config.dataURL);
            });
        }
        return;
    }
    frShowSheet(0);
}

/** Result of the service method at url (the remote-call entry) for this client id; null on an error. */
function frCallService(url, callback) {
    var x = new XMLHttpRequest();
    x.open('POST', url, true);
    x.setRequestHeader('Content-Type', 'application/json; charset=UTF-8');
    x.onreadystatechange = function () {
        if (x.readyState === 4) {
            var answer = null;
            try {
                answer = JSON.parse(x.responseText).result;
            } catch (e) {
                answer = null;
            }
            callback(answer);
        }
    };
    x.send(JSON.stringify([sessionID]));
}

/**
 * Texts of a metric report's parameter cells (display values of getParams, by paramName) and report-info
 * cells (values of getRepInfoData, by key), asked next to getData; frBindCells writes them. Then shows sheet 0.
 */
function frLoadCellTexts(dataURL) {
    frCallService(dataURL.replace(/getData$/, 'getParams'), function (params) {
        frCallService(dataURL.replace(/getData$/, 'getRepInfoData'), function (infos) {
            writePage.cellTexts = {};
            for (var i = 0; params && i < params.length; i++) {
                writePage.cellTexts['param:' + params[i].name] = params[i].displayValue;
            }
            for (var j = 0; infos && j < infos.length; j++) {
                if (infos[j].value !== null) { // a cell over several columns is listed once more without its value
                    writePage.cellTexts['repInfo:' + infos[j].key] = infos[j].value;
                }
            }
            frShowSheet(0);
        });
    });
}

function frShowSheet(index) {
    var panels = Ext.ContentPanel.all;
    for (var i = 0; i < panels.length; i++) {
        panels[i].el.dom.style.display = i === index ? '' : 'none';
        if (panels[i].tab) {
            panels[i].tab.className = i === index ? 'x-tab x-tab-active' : 'x-tab';
        }
    }
    writePage.activeSheet = index;
    frLoadWriteContent(index, writePage.pageIndex, false);
}

/** Loads sheet reportIndex (page pageIndex, -1 = whole sheet) into its panel. */
function frLoadWriteContent(reportIndex, pageIndex, changePage, extra) {
    var more = '&reportIndex=' + reportIndex;
    if (pageIndex >= 0) {
        more += '&pageIndex=' + pageIndex;
    }
    if (changePage) {
        more += '&chgpage=true';
    }
    var x = new XMLHttpRequest();
    x.open('GET', frOpURL(writePage.readOp, sessionID, more + (extra || '')), true);
    x.onreadystatechange = function () {
        if (x.readyState !== 4) {
            return;
        }
        var panel = document.getElementById('rp-' + reportIndex);
        if (panel) {
            panel.innerHTML = x.responseText;
            frBindCells(panel, reportIndex);
        }
        if (pageIndex >= 0) {
            writePage.pageIndex = pageIndex >= 2147483647 ? writePage.pageIndex : pageIndex;
        }
        frUpdatePageButtons();
    };
    x.send(null);
}

function frUpdatePageButtons() {
    var paged = writePage.pageIndex >= 0;
    if (typeof currentPageNumberText !== 'undefined' && currentPageNumberText) {
        currentPageNumberText.innerHTML = paged ? String(writePage.pageIndex + 1) : '';
    }
    if (typeof firstPageButton !== 'undefined') {
        firstPageButton.setDisabled(!paged || writePage.pageIndex <= 0);
        previousPageButton.setDisabled(!paged || writePage.pageIndex <= 0);
        nextPageButton.setDisabled(!paged);
        lastPageButton.setDisabled(!paged);
    }
}

/** Whole sheet at once (no paging). */
function showAllTBFunction() {
    writePage.savedPageIndex = writePage.pageIndex;
    writePage.pageIndex = -1;
    if (typeof showAllButton !== 'undefined') { showAllButton.hide(); }
    if (typeof showPageButton !== 'undefined') { showPageButton.show(); }
    frLoadWriteContent(writePage.activeSheet, -1, false);
}

/** Back to page by page. */
function showPageTBFunction() {
    writePage.pageIndex = writePage.savedPageIndex > 0 ? writePage.savedPageIndex : 0;
    if (typeof showPageButton !== 'undefined') { showPageButton.hide(); }
    if (typeof showAllButton !== 'undefined') { showAllButton.show(); }
    frLoadWriteContent(writePage.activeSheet, writePage.pageIndex, true);
}

/** Column and row of a grid cell: its original position (ocol/orow) when paged, else its id "B3-0". */
function frCellPosition(td) {
    if (td.getAttribute('ocol') !== null) {
        return { column: parseInt(td.getAttribute('ocol'), 10), row: parseInt(td.getAttribute('orow'), 10) };
    }
    var m = /^([A-Z]+)(\d+)-\d+$/.exec(td.id);
    if (!m) {
        return null;
    }
    var column = 0;
    for (var i = 0; i < m[1].length; i++) {
        column = column * 26 + (m[1].charCodeAt(i) - 64);
    }
    return { column: column - 1, row: parseInt(m[2], 10) - 1 };
}

function frBindCells(panel, reportIndex) {
    var cells = panel.getElementsByTagName('td');
    var texts = writePage.cellTexts || {};
    for (var i = 0; i < cells.length; i++) {
        cells[i].onclick = frCellClicked;
        var text = cells[i].getAttribute('celltype') === 'param' ? texts['param:' + cells[i].getAttribute('paramName')]
            : cells[i].getAttribute('repInfo') === 'true' ? texts['repInfo:' + cells[i].getAttribute('key')] : null;
        if (text !== undefined && text !== null) {
            cells[i].innerHTML = frEscape(text);
        }
        var key = reportIndex + ':' + cells[i].id;
        if (writePage.edits[key] !== undefined) {
            cells[i].innerHTML = frEscape(writePage.edits[key].value);
        }
    }
}

function frEscape(text) {
    return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

function frCellClicked() {
    var td = this;
    if (!frCellPosition(td)) {
        return; // the layout cell around the grid (the click bubbled up from a grid cell)
    }
    if (writePage.selected) {
        writePage.selected.className = writePage.selected.className.replace(/ fr-selected/g, '');
    }
    writePage.selected = td;
    td.className += ' fr-selected';
    if (typeof appendRowButton !== 'undefined') {
        appendRowButton.setDisabled(td.getAttribute('ap') !== 'row');
    }
    var editor = td.getAttribute('editor');
    if (!editor || td.getAttribute('editable') === 'false' || writePage.isWritable === 'false') {
        return;
    }
    if (editor === 'file') {
        var pos = frCellPosition(td);
        openReportDialog(frOpURL('dialog_readUploadDialog', sessionID, '&reportIndex=' + writePage.activeSheet
            + '&column=' + pos.column + '&row=' + pos.row), 420, 220);
        return;
    }
    if (td.getElementsByTagName('input').length > 0) {
        return;
    }
    var input = document.createElement('input');
    input.type = editor === 'number' ? 'number' : 'text';
    input.className = 'fr-editor';
    input.value = td.getAttribute('cv') !== null ? td.getAttribute('cv') : td.textContent.replace(/\u00a0/g, '');
    td.innerHTML = '';
    td.appendChild(input);
    input.focus();
    input.onblur = function () {
        var pos = frCellPosition(td);
        td.setAttribute('cv', input.value);
        td.innerHTML = frEscape(input.value);
        if (pos) {
            writePage.edits[writePage.activeSheet + ':' + td.id] = {
                sheet: writePage.activeSheet, column: pos.column, row: pos.row,
                value: input.value, number: editor === 'number'
            };
        }
    };
}

/** Edited cells as template XML (one Report per sheet), the reportXML the servlet applies. */
function frCollectReportXML() {
    if (typeof writePage === 'undefined' || !writePage) {
        return '';
    }
    var sheets = [];
    for (var key in writePage.edits) {
        var e = writePage.edits[key];
        (sheets[e.sheet] = sheets[e.sheet] || []).push(e);
    }
    var count = Math.max(sheets.length, Ext.ContentPanel.all.length);
    var xml = '<?xml version="1.0" encoding="UTF-8"?><WorkBook>';
    for (var s = 0; s < count; s++) {
        xml += '<Report class="bof.complexreport.report.WorkSheet" name="' + s + '"><CellElementList>';
        var list = sheets[s] || [];
        for (var i = 0; i < list.length; i++) {
            var isNumber = list[i].number && list[i].value !== '' && !isNaN(Number(list[i].value));
            xml += '<C c="' + list[i].column + '" r="' + list[i].row + '"><O t="' + (isNumber ? 'D' : 'S') + '">'
                + frEscape(list[i].value) + '</O></C>';
        }
        xml += '</CellElementList></Report>';
    }
    return xml + '</WorkBook>';
}

/** Appends a row below the selected appendable cell, then shows the sheet again. */
function appendRowTBFunction() {
    var td = writePage.selected;
    var pos = td ? frCellPosition(td) : null;
    if (!pos) {
        return;
    }
    var x = new XMLHttpRequest();
    x.open('GET', frOpURL(writePage.appendOp, sessionID, '&reportIndex=' + writePage.activeSheet
        + '&column=' + pos.column + '&row=' + pos.row), true);
    x.onreadystatechange = function () {
        if (x.readyState !== 4) {
            return;
        }
        if (x.responseText) {
            alert(x.responseText);
        }
        frLoadWriteContent(writePage.activeSheet, writePage.pageIndex, false, '&afterAppendRow=true');
    };
    x.send(null);
}

function appendColumnTBFunction() {
    appendRowTBFunction();
}

/** Saves the edited cells (op=dialog_writeContent with the reportXML). */
function formWriteReportTBFunction() {
    var form = document.getElementById('frWriteForm');
    form.elements['reportXML'].value = frCollectReportXML();
    frSubmitDialogForm(form, function (text) {
        alert(text);
        writePage.edits = {};
    });
}

/** The grid cell (td) of sheet reportIndex at column/row, for the upload dialog. */
function frCellOfUpload(reportIndex, column, row) {
    var panel = document.getElementById('rp-' + reportIndex);
    var cells = panel ? panel.getElementsByTagName('td') : [];
    for (var i = 0; i < cells.length; i++) {
        var pos = frCellPosition(cells[i]);
        if (pos && pos.column === parseInt(column, 10) && pos.row === parseInt(row, 10)) {
            return cells[i];
        }
    }
    return null;
}
