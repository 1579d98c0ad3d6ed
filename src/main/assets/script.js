// The script page's side of the editor: ScriptActivity calls these functions through JsBridge,
// and the page answers through JSInterface.send(msg, json).

var STYLES = ['SceneHeading', 'Action', 'Character', 'Parenthetical', 'Dialogue', 'Transition', 'Shot', 'NormalText'];
var MARKS = {B: '**', STRONG: '**', I: '*', EM: '*', U: '_'};
var TAGS = {bold: 'b', italic: 'i', underline: 'u', strikeThrough: 's'};
var LINES_PER_PAGE = 55;

var readOnly = false;
var inline = false;
var smartQuotes = false;
var viewHeight = 0;
var scrollPadding = 24;
var current = null;         // the current paragraph, or null
var caretAt = null;         // inline: the paragraph (or #end) the caret was last seen in
var locked = false;         // while locked, taps and highlightParagraph() leave the highlight alone
var lastTap = null;
var lastTapTime = 0;
var undoStack = [];
var redoStack = [];
var pending = null;         // the page as it was before the paragraph now being edited
var clipboard = null;
var pageNumber = 0;

function send(msg, data) {
    if (window.JSInterface)
        JSInterface.send(msg, data ? JSON.stringify(data) : '');
}

// Runs a change to the page; an error leaves the page in an unknown state, so the app is told.
function guard(change) {
    try {
        change();
    } catch (e) {
        if (window.JSInterface)
            JSInterface.log('script error: ' + e.name + ' ' + e.message);
        send('panic');
    }
}

// ---- Paragraphs ----

function paragraphs() {
    return $('div.script > p').not('#start, #end');
}

function styleOf(p) {
    if (!p)
        return '';
    for (var i = 0; i < STYLES.length; i++)
        if ($(p).hasClass(STYLES[i]))
            return STYLES[i];
    return 'NormalText';
}

function plainText(p) {
    return $(p).text().replace(/\u00a0/g, ' ').trim();
}

function nextParagraph(p) {
    return $(p).next('p').not('#end')[0] || null;
}

function previousParagraph(p) {
    return $(p).prev('p').not('#start')[0] || null;
}

function indexOfParagraph(p) {
    return p ? paragraphs().index(p) : -1;
}

// The style a new paragraph takes after one of the given style.
function styleAfter(style) {
    if (style == 'Character' || style == 'Parenthetical')
        return 'Dialogue';
    if (style == 'Transition' || style == '')
        return 'SceneHeading';
    if (style == 'NormalText')
        return 'NormalText';
    return 'Action';
}

// ---- Undo ----

function snapshot() {
    var copy = $('div.script').clone();
    copy.find('p.highlight').removeClass('highlight');
    return {html: copy.html(), index: indexOfParagraph(current)};
}

function restore(state) {
    $('div.script').html(state.html);
    current = state.index >= 0 ? paragraphs()[state.index] || null : null;
    highlightParagraph();
}

function pushUndo(state) {
    undoStack.push(state);
    if (undoStack.length > 20)
        undoStack.shift();
    redoStack = [];
}

function canUndo() {
    return undoStack.length > 0;
}

function canRedo() {
    return redoStack.length > 0;
}

function Undo() {
    guard(function () {
        if (!undoStack.length)
            return;
        redoStack.push(snapshot());
        restore(undoStack.pop());
        send('modify');
    });
}

function Redo() {
    guard(function () {
        if (!redoStack.length)
            return;
        undoStack.push(snapshot());
        restore(redoStack.pop());
        send('modify');
    });
}

// ---- Set-up and view ----

function initPlatform(p) {
    $('body').toggleClass('tablet', p.indexOf('tablet') >= 0);
}

function initScript(version, bookmark, isReadOnly, isInline) {
    readOnly = isReadOnly;
    inline = isInline;
    if (!$('div.script').length) {
        send('panic');
        return;
    }
    var all = paragraphs();
    all.filter('.SceneHeading, .Character').each(function () {
        send('parse', {text: plainText(this), style: styleOf(this)});
    });
    var index = parseInt(bookmark, 10);
    current = index >= 0 && index < all.length ? all[index] : null;
    if (inline && !readOnly)
        $('div.script').attr('contenteditable', 'true');
    if (inline) {
        $(document).on('click keyup', function (e) { caretMoved(e.target); });
        $(document).on('keydown', onKeyDown);
        $(document).on('input', onInput);
    } else {
        $(document).on('click', 'div.script > p', onTap);
    }
    $(window).on('scroll', onScroll);
    highlightParagraph();
    onScroll();
}

function setPageColor(color) {
    var rgb = color.replace('#', '');
    var light = parseInt(rgb.substr(0, 2), 16) + parseInt(rgb.substr(2, 2), 16) + parseInt(rgb.substr(4, 2), 16) > 384;
    $('body').css({'background-color': color, 'color': light ? '#000000' : '#e0e0e0'});
}

function setScriptFont(family, boldHeadings) {
    $('body').css('font-family', "'" + family.split('/')[0] + "', monospace").toggleClass('boldheadings', boldHeadings);
}

function useSmartQuotes(on) {
    smartQuotes = on;
}

function setViewSize(width, height) {
    viewHeight = height;
}

function setDefaultScrollToPadding(padding) {
    scrollPadding = padding;
}

function scrollTop() {
    return window.pageYOffset || document.body.scrollTop || 0;
}

function scrollToPosition(y) {
    window.scrollTo(0, y);
}

function getScrollBookmark() {
    return Math.round(scrollTop());
}

function getSaveBookmark() {
    var index = indexOfParagraph(current);
    return index >= 0 ? String(index) : '';
}

function preSave() {
    $('div.script > p.highlight').removeClass('highlight');
    $('div.script').removeAttr('contenteditable');
}

function postSave() {
    if (inline && !readOnly)
        $('div.script').attr('contenteditable', 'true');
    highlightParagraph();
}

// The page shown at the middle of the view, counting LINES_PER_PAGE lines to a page.
function onScroll() {
    var lineHeight = parseFloat($('body').css('line-height'));
    if (!(lineHeight > 4))
        lineHeight = parseFloat($('body').css('font-size')) * 1.2;
    var page = Math.floor((scrollTop() + viewHeight / 2) / (lineHeight * LINES_PER_PAGE)) + 1;
    if (page != pageNumber) {
        pageNumber = page;
        send('scroll', {pageNumber: page});
    }
}

function scrollIntoView(p) {
    window.scrollTo(0, Math.max(0, $(p).offset().top - scrollPadding));
}

// ---- The current paragraph ----

function onTap(e) {
    if (locked || this.id == 'start' || this.id == 'end')
        return;
    var now = new Date().getTime();
    var again = this === lastTap && now - lastTapTime < 500;
    current = this;
    highlightParagraph();
    lastTap = this;
    lastTapTime = now;
    if (again && !readOnly)
        send('edit');
}

function cancelDoubleTap() {
    lastTap = null;
    lastTapTime = 0;
}

function hasParagraph() {
    return current != null;
}

function getCurrentStyle() {
    return styleOf(current);
}

function getPreviousStyle() {
    var p = current ? previousParagraph(current) : paragraphs().last()[0];
    return styleOf(p);
}

function setCurrentStyle(style) {
    guard(function () {
        if (!current)
            return;
        if (!pending)
            pushUndo(snapshot());
        var others = $.grep(current.className.split(/\s+/), function (c) { return c && STYLES.indexOf(c) < 0; });
        current.className = [style].concat(others).join(' ');
        $(current).removeAttr('data-customstyle');
        if (!pending)
            send('modify');
    });
}

function highlightParagraph() {
    if (locked)
        return;
    clearHighlight();
    if (current)
        $(current).addClass('highlight');
}

function clearHighlight() {
    $('div.script > p.highlight').removeClass('highlight');
}

function lockHighlighting(on) {
    locked = on !== false;
}

function getParagraphText() {
    return current ? toMarkup(current) : '';
}

function getParagraphRect() {
    if (!current)
        return {left: 0, top: 0, right: 0, bottom: 0};
    var r = current.getBoundingClientRect();
    return {left: Math.round(r.left), top: Math.round(r.top), right: Math.round(r.right), bottom: Math.round(r.bottom)};
}

function scrollCurrentToScreenPosition(y) {
    if (current)
        window.scrollBy(0, Math.round(current.getBoundingClientRect().top) - y);
}

// ---- Modal editing: the editor's markup is **bold**, *italic*, _underline_ and >centred< ----

function toMarkup(p) {
    var text = runsToMarkup(p).replace(/\s+/g, ' ').trim();
    return p.style.textAlign == 'center' ? '>' + text + '<' : text;
}

function runsToMarkup(node) {
    var text = '';
    $(node).contents().each(function () {
        if (this.nodeType == 3)
            text += this.nodeValue.replace(/\u00a0/g, ' ');
        else if (this.nodeName == 'BR')
            text += ' ';
        else if (this.nodeType == 1) {
            var inner = runsToMarkup(this);
            var mark = MARKS[this.nodeName] || '';
            text += inner.trim() ? mark + inner + mark : inner;
        }
    });
    return text;
}

function markupToRuns(text) {
    var html = text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
        .replace(/\*\*\*(.+?)\*\*\*/g, '<b><i>$1</i></b>')
        .replace(/\*\*(.+?)\*\*/g, '<b>$1</b>')
        .replace(/\*(.+?)\*/g, '<i>$1</i>')
        .replace(/_(.+?)_/g, '<u>$1</u>')
        .replace(/ (?= )/g, '&nbsp;');
    return html || '&nbsp;';
}

function setMarkup(p, text) {
    var centred = text.length > 1 && text.charAt(0) == '>' && text.charAt(text.length - 1) == '<';
    if (centred)
        text = text.substring(1, text.length - 1);
    p.innerHTML = markupToRuns(text);
    p.style.textAlign = centred ? 'center' : '';
    if (!p.getAttribute('style'))
        p.removeAttribute('style');
}

function editInfo() {
    return JSON.stringify({style: styleOf(current), text: toMarkup(current), rect: getParagraphRect()});
}

function setupEditParagraph() {
    if (!current)
        return '';
    pending = snapshot();
    return editInfo();
}

// The new paragraph goes before the current one, after it when asked, or at the end when there
// is no current paragraph.
function setupInsertParagraph(style, after) {
    pending = snapshot();
    var p = $('<p>&nbsp;</p>').addClass(style)[0];
    if (current && after)
        $(current).after(p);
    else if (current)
        $(current).before(p);
    else
        $('#end').before(p);
    current = p;
    return editInfo();
}

function commitEditParagraph(text) {
    guard(function () {
        if (!current)
            return;
        pushUndo(pending || snapshot());
        pending = null;
        setMarkup(current, text);
        send('modify');
    });
}

// An empty new paragraph is taken out again.
function commitInsertParagraph(text) {
    guard(function () {
        if (!current)
            return;
        if (text == '') {
            if (pending)
                restore(pending);
            pending = null;
            return;
        }
        pushUndo(pending || snapshot());
        pending = null;
        setMarkup(current, text);
        send('modify');
    });
}

function deleteParagraph() {
    guard(function () {
        if (!current)
            return;
        pushUndo(snapshot());
        var next = nextParagraph(current) || previousParagraph(current);
        $(current).remove();
        current = next;
        highlightParagraph();
        send('modify');
    });
}

function copyParagraph() {
    if (!current)
        return;
    clipboard = $(current).clone().removeClass('highlight')[0].outerHTML;
    send('notify', {text: 'Element copied'});
}

function pasteParagraph() {
    guard(function () {
        if (!clipboard) {
            send('notify', {text: 'Nothing to paste'});
            return;
        }
        pushUndo(snapshot());
        var p = $(clipboard)[0];
        if (current)
            $(current).after(p);
        else
            $('#end').before(p);
        current = p;
        highlightParagraph();
        send('modify');
    });
}

// The next paragraph's text joins the current one.
function combineParagraphs() {
    guard(function () {
        if (!current)
            return;
        var next = nextParagraph(current);
        if (!next) {
            send('notify', {text: 'No next element'});
            return;
        }
        pushUndo(snapshot());
        if (!plainText(current))
            $(current).empty();
        if (plainText(next))
            $(current).append(plainText(current) ? ' ' : '').append($(next).contents());
        $(next).remove();
        highlightParagraph();
        send('modify');
    });
}

// ---- Scenes and notes ----

function getSceneHeadings() {
    var scenes = [];
    var currentIndex = 0;
    paragraphs().each(function () {
        if ($(this).hasClass('SceneHeading'))
            scenes.push(plainText(this));
        if (this === current)
            currentIndex = Math.max(scenes.length - 1, 0);
    });
    return JSON.stringify({scenes: scenes, currentIndex: currentIndex});
}

function gotoSceneHeading(index) {
    var p = $('div.script > p.SceneHeading')[index];
    if (!p)
        return;
    current = p;
    highlightParagraph();
    scrollIntoView(p);
}

// data-paradata holds the paragraph's exchange-format attributes, URL-encoded as ' name="value"'.
function paraData(p) {
    var attributes = {};
    var text = decodeURIComponent($(p).attr('data-paradata') || '');
    var pattern = /([^\s=]+)="([^"]*)"/g;
    var match;
    while ((match = pattern.exec(text)))
        attributes[match[1]] = match[2];
    return attributes;
}

function getNoteText() {
    if (!current)
        return '';
    var note = paraData(current).note || '';
    return note.replace(/&#10;/g, '\n').replace(/&quot;/g, '"').replace(/&lt;/g, '<').replace(/&gt;/g, '>')
        .replace(/&amp;/g, '&').replace(/\n/g, '<br>');
}

function setNoteText(text) {
    guard(function () {
        if (!current)
            return;
        pushUndo(snapshot());
        var note = text.replace(/<br>/g, '\n');
        var attributes = paraData(current);
        if (note)
            attributes.note = note.replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;')
                .replace(/>/g, '&gt;').replace(/\n/g, '&#10;');
        else
            delete attributes.note;
        var data = '';
        for (var name in attributes)
            data += ' ' + name + '="' + attributes[name] + '"';
        if (data)
            $(current).attr('data-paradata', encodeURIComponent(data));
        else
            $(current).removeAttr('data-paradata');
        $(current).toggleClass('Note', note != '');
    });
}

// ---- Inline editing: the page itself is edited, the caret decides the current paragraph ----

// The selection when it lies in a paragraph, else the end of the current paragraph.
function caretRange() {
    var selection = window.getSelection();
    if (selection && selection.rangeCount && $(selection.anchorNode).closest('div.script > p').length)
        return selection.getRangeAt(0);
    if (!current)
        return null;
    var last = current;
    while (last.lastChild)
        last = last.lastChild;
    var range = document.createRange();
    if (last.nodeType == 3)
        range.setStart(last, last.length);
    else
        range.setStartAfter(last);
    range.collapse(true);
    return range;
}

// Moves everything from node to the end of paragraph p into a new paragraph, copying the runs
// that node sits in.
function splitParagraph(p, node) {
    var moved = node;
    while (moved && moved.parentNode !== p) {
        var parent = moved.parentNode;
        var copy = parent.cloneNode(false);
        while (moved) {
            var next = moved.nextSibling;
            copy.appendChild(moved);
            moved = next;
        }
        $(parent).after(copy);
        moved = copy;
    }
    var added = document.createElement('p');
    while (moved) {
        var following = moved.nextSibling;
        added.appendChild(moved);
        moved = following;
    }
    return added;
}

function selectRange(range) {
    var selection = window.getSelection();
    selection.removeAllRanges();
    selection.addRange(range);
}

function caretMoved(target) {
    var selection = window.getSelection();
    var node = selection && selection.rangeCount ? selection.anchorNode : target;
    var p = $(node).closest('div.script > p')[0] || $(target).closest('div.script > p')[0];
    if (!p || p === caretAt || p.id == 'start')
        return;
    if (current && current !== p)
        send('parse', {text: plainText(current), style: styleOf(current)});
    caretAt = p;
    if (p.id == 'end') {
        current = null;
        clearHighlight();
        send('endofdocument');
        return;
    }
    current = p;
    highlightParagraph();
    send('parachange', {style: styleOf(p)});
    send('constrain', {top: Math.round(p.getBoundingClientRect().top)});
}

// Enter splits the paragraph at the caret; the new paragraph takes the style that follows.
function onKeyDown(e) {
    if (e.keyCode != 13 || readOnly)
        return;
    e.preventDefault();
    caretMoved(e.target);
    guard(function () {
        var range = caretRange();
        if (!range || !current)
            return;
        pushUndo(snapshot());
        if (!range.collapsed)
            range.deleteContents();
        var node = range.startContainer;
        if (node.nodeType == 3)
            node = node.splitText(range.startOffset);
        else
            node = node.childNodes[range.startOffset] || null;
        var p = splitParagraph(current, node);
        p.className = styleAfter(styleOf(current));
        $(current).after(p);
        $([current, p]).each(function () {
            if (!plainText(this))
                this.innerHTML = '&nbsp;';
        });
        var start = document.createRange();
        start.setStart(p, 0);
        start.collapse(true);
        selectRange(start);
        caretMoved(p);
        send('modify');
    });
}

function onInput() {
    var selection = window.getSelection();
    var node = selection && selection.rangeCount ? selection.anchorNode : null;
    if (smartQuotes && node && node.nodeType == 3) {
        var offset = selection.anchorOffset;
        var c = node.data.charAt(offset - 1);
        if (c == '"' || c == "'") {
            var open = offset < 2 || /[\s\-\/\[\{\(]/.test(node.data.charAt(offset - 2));
            var quote = c == '"' ? (open ? '\u201c' : '\u201d') : (open ? '\u2018' : '\u2019');
            node.replaceData(offset - 1, 1, quote);
            var range = document.createRange();
            range.setStart(node, offset);
            range.collapse(true);
            selectRange(range);
        }
    }
    send('modify');
    if (current)
        send('constrain', {top: Math.round(current.getBoundingClientRect().top)});
}

function ILGetCurrentFlags() {
    var range = caretRange();
    if (!range)
        return 0;
    var flags = 0;
    for (var node = range.startContainer; node && node !== current && node.nodeName != 'P'; node = node.parentNode) {
        if (node.nodeType != 1)
            continue;
        var name = node.nodeName;
        if (name == 'B' || name == 'STRONG' || node.style.fontWeight == 'bold')
            flags |= 1;
        if (name == 'I' || name == 'EM' || node.style.fontStyle == 'italic')
            flags |= 2;
        if (name == 'U' || node.style.textDecoration.indexOf('underline') >= 0)
            flags |= 4;
        if (name == 'S' || name == 'STRIKE' || name == 'DEL' || node.style.textDecoration.indexOf('line-through') >= 0)
            flags |= 8;
    }
    if (current && current.style.textAlign == 'center')
        flags |= 16;
    return flags;
}

// Wraps the selection (the whole paragraph when nothing is selected) in the command's run tag,
// or takes the tag away when the selection starts inside it.
function ILDoCommand(command) {
    var tag = TAGS[command];
    var range = caretRange();
    if (!tag || !range || !current || readOnly)
        return;
    guard(function () {
        pushUndo(snapshot());
        var inside = $(range.startContainer).closest(tag, current);
        if (inside.length) {
            inside.contents().unwrap();
        } else if (range.collapsed) {
            $(current).wrapInner(document.createElement(tag));
        } else {
            var run = document.createElement(tag), text = range.startContainer;
            if (text === range.endContainer && text.nodeType == 3) {
                // Inside one text node, the selected text is split off and wrapped where it is.
                var length = range.endOffset - range.startOffset;
                text = text.splitText(range.startOffset);
                text.splitText(length);
                text.parentNode.insertBefore(run, text);
                run.appendChild(text);
            } else {
                run.appendChild(range.extractContents());
                range.insertNode(run);
            }
            range.selectNodeContents(run);
            selectRange(range);
        }
        send('modify');
    });
}

function ILIsCurrent(what) {
    return what == 'center' && current != null && current.style.textAlign == 'center';
}

function ILCenter(on) {
    guard(function () {
        if (!current)
            return;
        pushUndo(snapshot());
        current.style.textAlign = on ? 'center' : '';
        if (!current.getAttribute('style'))
            current.removeAttribute('style');
        send('modify');
    });
}

function ILInsertText(text) {
    var range = caretRange();
    if (!range || readOnly)
        return;
    guard(function () {
        if (!range.collapsed)
            range.deleteContents();
        var node = range.startContainer, offset = range.startOffset + text.length;
        if (node.nodeType == 3) {
            node.insertData(range.startOffset, text);
        } else {
            node = document.createTextNode(text);
            range.insertNode(node);
            offset = text.length;
        }
        range.setStart(node, offset);
        range.collapse(true);
        selectRange(range);
        send('modify');
    });
}
