/*
 * Requests of the edit page built with the JSP tags (body="EDIT"): a GET whose answer is handed on.
 * Served through op=resource: no dollar sign may be followed by an opening brace in this file.
 */

/** GETs url; calls onLoad(xhr) on status 200, else onError(xhr) when given. */
function frAjaxGet(url, onLoad, onError) {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', url, true);
    xhr.onreadystatechange = function () {
        if (xhr.readyState !== 4) {
            return;
        }
        if (xhr.status === 200) {
            onLoad(xhr);
        } else if (onError) {
            onError(xhr);
        }
    };
    xhr.send(null);
}
