/*
 * XML helpers of the edit page (JSP tag body="EDIT"), over the workbook XML of op=edit_getxml.
 * Served through op=resource: no dollar sign may be followed by an opening brace in this file.
 */

/** The child elements of el named tag. */
function frChildElements(el, tag) {
    var list = [];
    for (var n = el ? el.firstChild : null; n; n = n.nextSibling) {
        if (n.nodeType === 1 && n.nodeName === tag) {
            list.push(n);
        }
    }
    return list;
}

/** An integer attribute of el, or def when it is absent. */
function frIntAttribute(el, name, def) {
    var v = el.getAttribute(name);
    return v === null || v === '' ? def : parseInt(v, 10);
}

/** The sizes of a RowHeight or ColumnWidth element: its comma list, then its defaultValue. */
function frSizes(el) {
    var sizes = { def: el ? parseFloat(el.getAttribute('defaultValue')) : 0, list: [] };
    var text = el ? el.textContent.trim() : '';
    if (text) {
        sizes.list = text.split(',').map(parseFloat);
    }
    return sizes;
}
