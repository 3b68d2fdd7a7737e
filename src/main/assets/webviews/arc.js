/* Shared helpers of the page templates: hand-over of the JSON, labels, links the Java handles. */
var A = {dict: {}, base: 'internal:///'};

/** The argument as an object: the Java hands over either a JSON string or an object literal. */
function obj(j) {
	return typeof j == 'string' ? JSON.parse(j) : (j || {});
}

/** The dictionary label for key k, else the English text en. */
function t(k, en) {
	return A.dict[k] || en;
}

/** Text escaped for HTML. */
function esc(s) {
	return String(s == null ? '' : s).replace(/[&<>"]/g, function (c) {
		return '&#' + c.charCodeAt(0) + ';';
	});
}

/**
 * The URL of a link path (video/x.mp4, call/911, prepare/12, external/..., internal:toolkit/show,
 * challenge, ...): the XUIWebView hands the tapped URL to the Java, which reads its path segments,
 * so every path goes under the fixed scheme internal:///. A bare http(s) URL goes as external/<url>.
 * The plan maker goes as external/<encoded internal:///makePlan/show>: the one form that every view
 * handles (WebContentView, PrepareDetailView and AlertPage read the second segment as a URI,
 * ARCWebView finds internal:// in it).
 */
function href(u) {
	u = String(u || '');
	if (/^https?:\/\//i.test(u)) u = 'external/' + u;
	else if (/^internal:\/*makePlan\/show/.test(u)) u = 'external/' + encodeURIComponent('internal:///makePlan/show');
	return A.base + u.replace(/^internal:\/*/, '').replace(/^\/+/, '');
}

/** An <a> for the link path u with the label html. */
function a(u, html, cls) {
	return '<a href="' + esc(href(u)) + '"' + (cls ? ' class="' + cls + '"' : '') + '>' + html + '</a>';
}

/** Raises the link path u from script (the Java gets it like a tapped link). */
function raise(u) {
	location.href = href(u);
}

/** Takes the dictionary and font size of a hand-over and returns its content. */
function start(j) {
	var d = obj(j);
	A.dict = d.dict || A.dict;
	if (d.meta && d.meta.font_size) document.documentElement.style.fontSize = (16 * d.meta.font_size) + 'px';
	return d.content || {};
}

/** Shows html in the page, turns links written in it into links the Java handles, marks those that need the network. */
function show(html) {
	var p = document.getElementById('page'), l, i, u;
	p.innerHTML = html;
	l = p.getElementsByTagName('a');
	for (i = 0; i < l.length; i++) {
		u = l[i].getAttribute('href');
		if (u == null) continue;
		if (u.indexOf(A.base)) l[i].href = href(u);
		if (/external\/(?!internal%3A)/.test(l[i].href)) l[i].className += ' net';
	}
}

/** Hides what needs the network while offline. */
function setConnected(c) {
	document.body.className = document.body.className.replace(/ ?offline/, '') + (c === true || c === 'true' ? '' : ' offline');
}

/** A content page: title, body, video and links. */
function loadData(j) {
	var c = start(j), h = '<h1>' + esc(c.title) + '</h1><div class="body">' + (c.body || '') + '</div>', i;
	if (c.video) h += '<p>' + a('video/' + c.video, '&#9654; ' + esc(c.title || c.video)) + '</p>';
	if (c.links && c.links.length) {
		h += '<h2>' + esc(t('RelatedLinks', 'Related links')) + '</h2><ul class="links">';
		for (i = 0; i < c.links.length; i++) h += '<li>' + a(c.links[i].href, esc(c.links[i].text)) + '</li>';
		h += '</ul>';
	}
	show(h);
}
