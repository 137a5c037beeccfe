// Connector of the MppChart JavaScript component: draws the series as an SVG line chart (state.type "line")
// or bar chart ("bar"). drawChart(json) takes {labels: [...], datasets: [{name, color, values: [...]}]};
// resizeChart() redraws the last data at the current size.
window.pl_dormezo_mpp_ui_simulation_mppchart_MppChart = function () {
    var self = this, el = this.getElement(), data = {labels: [], datasets: []}, NS = 'http://www.w3.org/2000/svg';

    function node(parent, name, attrs, text) {
        var n = document.createElementNS(NS, name);
        for (var a in attrs) n.setAttribute(a, attrs[a]);
        if (text !== undefined) n.textContent = text;
        parent.appendChild(n);
        return n;
    }

    function draw() {
        var state = self.getState(), parent = document.getElementById(state.parentId) || el.parentNode || el;
        var w = Math.max(parent.clientWidth || 0, 300), h = Math.max((parent.clientHeight || 0) - 10, 250);
        var left = 60, right = 20, top = 20, bottom = 60, labels = data.labels || [], sets = data.datasets || [];
        el.innerHTML = '';
        if (state.mppId) el.id = state.mppId;
        var svg = node(el, 'svg', {width: w, height: h, 'font-size': 11, 'font-family': 'sans-serif'});
        var all = [];
        sets.forEach(function (s) { (s.values || s.data || []).forEach(function (v) { all.push(parseFloat(v) || 0); }); });
        var min = Math.min.apply(null, all.concat([0])), max = Math.max.apply(null, all.concat([0]));
        if (max === min) max = min + 1;
        var pw = w - left - right, ph = h - top - bottom, n = Math.max(labels.length, 1);
        var y = function (v) { return top + ph - (v - min) / (max - min) * ph; };
        node(svg, 'line', {x1: left, y1: top, x2: left, y2: top + ph, stroke: '#888'});
        node(svg, 'line', {x1: left, y1: y(0), x2: left + pw, y2: y(0), stroke: '#888'});
        for (var t = 0; t <= 4; t++) {
            var v = min + (max - min) * t / 4;
            node(svg, 'text', {x: left - 5, y: y(v) + 4, 'text-anchor': 'end'}, +v.toPrecision(4));
            node(svg, 'line', {x1: left, y1: y(v), x2: left + pw, y2: y(v), stroke: '#eee'});
        }
        var every = Math.ceil(labels.length / Math.max(Math.floor(pw / 70), 1));
        labels.forEach(function (l, i) {
            if (i % every === 0) node(svg, 'text', {x: left + (i + 0.5) * pw / n, y: top + ph + 15, 'text-anchor': 'middle'}, l);
        });
        var bw = pw / n / Math.max(sets.length, 1) * 0.8;
        sets.forEach(function (s, si) {
            var color = s.color || '#3366cc', vals = s.values || s.data || [], pts = [];
            vals.forEach(function (raw, i) {
                var v = parseFloat(raw) || 0, cx = left + (i + 0.5) * pw / n;
                if (state.type === 'bar') {
                    var x = cx - bw * sets.length / 2 + si * bw;
                    node(svg, 'rect', {x: x, y: Math.min(y(v), y(0)), width: bw, height: Math.abs(y(v) - y(0)), fill: color});
                } else {
                    pts.push(cx + ',' + y(v));
                }
            });
            if (pts.length) node(svg, 'polyline', {points: pts.join(' '), fill: 'none', stroke: color, 'stroke-width': 2});
            node(svg, 'rect', {x: left + si * 150, y: h - 20, width: 12, height: 12, fill: color});
            node(svg, 'text', {x: left + si * 150 + 16, y: h - 10}, s.name || '');
        });
    }

    this.drawChart = function (json) {
        data = typeof json === 'string' ? JSON.parse(json) : (json || {labels: [], datasets: []});
        draw();
    };
    this.resizeChart = draw;
    this.onStateChange = draw;
};
