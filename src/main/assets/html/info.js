// Reads one text from the app's JavaScript bridge ("djsi"); empty when the page runs without it.
function getText(key) {
    if (window.djsi && typeof djsi.getdata === 'function') {
        var value = djsi.getdata(key);
        return value == null ? '' : String(value);
    }
    return '';
}

// Puts the text of each key into the element with that id.
function showAll(keys) {
    for (var i = 0; i < keys.length; i++) {
        var element = document.getElementById(keys[i]);
        if (element) {
            element.textContent = getText(keys[i]);
        }
    }
}
