// Chart drawing for the pages that BraceletWebView loads. The app calls the page's start(...)
// with the x labels and the data as JavaScript literals (see BraceletWebView.injectData).
var SLEEP_COLORS = ['#283593', '#7986CB', '#FFB300'];

// Turns the data the app passes into a list of {name, data, color} series. The data is an array
// of numbers (one series), an array of arrays, or an array of {name, data} objects.
function toSeries(data, name, color) {
    if (!data || !data.length) {
        return [{name: name, data: [], color: color}];
    }
    if (typeof data[0] === 'number' || typeof data[0] === 'string') {
        return [{name: name, data: data, color: color}];
    }
    var list = [];
    for (var i = 0; i < data.length; i++) {
        var item = data[i];
        var values = Object.prototype.toString.call(item) === '[object Array]' ? item : (item.data || []);
        list.push({name: item.name || name, data: values, color: item.color || (i === 0 && color) || SLEEP_COLORS[i % 3]});
    }
    return list;
}

// The x labels: the app's label array, or 1..n when it passes something else (a date value).
function toLabels(labels, count, suffix) {
    var list = [];
    var isArray = Object.prototype.toString.call(labels) === '[object Array]';
    for (var i = 0; i < count; i++) {
        list.push((isArray && i < labels.length ? labels[i] : String(i + 1)) + (suffix || ''));
    }
    return list;
}

// kind: 'area', 'line' or 'column' (columns of all series stacked).
function drawChart(kind, labels, series, unit, suffix) {
    var count = 0, max = 0, i, j;
    for (i = 0; i < series.length; i++) {
        count = Math.max(count, series[i].data.length);
    }
    if (kind !== 'column' && Object.prototype.toString.call(labels) === '[object Array]') {
        count = Math.max(count, labels.length);
    }
    for (j = 0; j < count; j++) {
        var stack = 0;
        for (i = 0; i < series.length; i++) {
            var v = Number(series[i].data[j]) || 0;
            stack = kind === 'column' ? stack + v : Math.max(stack, v);
        }
        max = Math.max(max, stack);
    }
    var names = [];
    for (i = 0; i < series.length; i++) {
        names.push('<span style="color:' + series[i].color + '">&#9632;</span> ' + (series[i].name || ''));
    }
    document.getElementById('legend').innerHTML = names.join('&nbsp;&nbsp;') +
        '&nbsp;&nbsp;(' + (unit || '') + ', max ' + Math.round(max * 10) / 10 + ')';

    var canvas = document.getElementById('chart');
    canvas.width = window.innerWidth || 320;
    canvas.height = Math.max(120, (window.innerHeight || 200) - 30);
    var ctx = canvas.getContext('2d');
    var left = 8, right = canvas.width - 8, top = 8, bottom = canvas.height - 18;
    ctx.clearRect(0, 0, canvas.width, canvas.height);
    ctx.strokeStyle = '#BDBDBD';
    ctx.beginPath();
    ctx.moveTo(left, bottom);
    ctx.lineTo(right, bottom);
    ctx.stroke();
    if (count === 0) {
        return;
    }
    var step = (right - left) / count;
    var scale = max > 0 ? (bottom - top) / max : 0;
    var text = toLabels(labels, count, suffix);
    ctx.fillStyle = '#616161';
    ctx.font = '10px sans-serif';
    ctx.textAlign = 'center';
    var every = Math.ceil(count / 8);
    for (j = 0; j < count; j += every) {
        ctx.fillText(text[j], left + step * (j + 0.5), canvas.height - 4);
    }
    if (kind === 'column') {
        for (j = 0; j < count; j++) {
            var base = bottom;
            for (i = 0; i < series.length; i++) {
                var h = (Number(series[i].data[j]) || 0) * scale;
                ctx.fillStyle = series[i].color;
                ctx.fillRect(left + step * j + step * 0.15, base - h, step * 0.7, h);
                base -= h;
            }
        }
        return;
    }
    for (i = 0; i < series.length; i++) {
        ctx.beginPath();
        for (j = 0; j < count; j++) {
            var x = left + step * (j + 0.5), y = bottom - (Number(series[i].data[j]) || 0) * scale;
            if (j === 0) {
                ctx.moveTo(x, y);
            } else {
                ctx.lineTo(x, y);
            }
        }
        ctx.strokeStyle = series[i].color;
        ctx.lineWidth = 2;
        ctx.stroke();
        if (kind === 'area') {
            ctx.lineTo(left + step * (count - 0.5), bottom);
            ctx.lineTo(left + step * 0.5, bottom);
            ctx.closePath();
            ctx.globalAlpha = 0.3;
            ctx.fillStyle = series[i].color;
            ctx.fill();
            ctx.globalAlpha = 1;
        }
    }
}
