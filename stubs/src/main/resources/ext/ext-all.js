/*
 * Stand-in for Ext JS 1.x ext-all.js (outside code, not part of this product): only the members the
 * report pages call - Ext.Toolbar (addButton, addText, addSeparator), Ext.Toolbar.Button (handler,
 * icon, text, tooltip, enable/disable/setDisabled/hide/show) and Ext.ContentPanel (el.dom,
 * setTitle). Plain DOM, no other library. Served through op=resource, so it must not contain a dollar sign
 * followed by an opening brace.
 */
var Ext = (function () {
    function byId(id) {
        return typeof id === 'string' ? document.getElementById(id) : id;
    }

    function escapeHTML(text) {
        return String(text == null ? '' : text).replace(/&/g, '&amp;').replace(/</g, '&lt;')
            .replace(/>/g, '&gt;').replace(/"/g, '&quot;');
    }

    /** Wrapper of a DOM element (Ext.Element): dom, show, hide, update. */
    function Element(dom) {
        this.dom = dom;
        this.id = dom ? dom.id : null;
    }
    Element.prototype.show = function () { this.dom.style.display = ''; return this; };
    Element.prototype.hide = function () { this.dom.style.display = 'none'; return this; };
    Element.prototype.update = function (html) { this.dom.innerHTML = html; return this; };

    /** A toolbar button: config text, icon, tooltip, cls, handler, scope, disabled, hidden. */
    function Button(config) {
        config = config || {};
        this.text = config.text;
        this.icon = config.icon;
        this.tooltip = config.tooltip;
        this.cls = config.cls;
        this.handler = config.handler;
        this.scope = config.scope;
        this.disabled = !!config.disabled;
        this.hidden = !!config.hidden;
    }
    Button.prototype.render = function (container) {
        var me = this;
        var b = document.createElement('button');
        b.type = 'button';
        b.className = 'x-btn' + (this.cls ? ' ' + this.cls : '');
        if (this.tooltip) {
            b.title = this.tooltip;
        }
        var html = '';
        if (this.icon) {
            html += '<img class="x-btn-icon" src="' + escapeHTML(this.icon) + '" alt="">';
        }
        if (this.text) {
            html += '<span class="x-btn-text">' + escapeHTML(this.text) + '</span>';
        }
        b.innerHTML = html;
        b.onclick = function (e) {
            if (!me.disabled && typeof me.handler === 'function') {
                me.handler.call(me.scope || me, me, e || window.event);
            }
            return false;
        };
        container.appendChild(b);
        this.el = new Element(b);
        this.setDisabled(this.disabled);
        if (this.hidden) {
            this.hide();
        }
        return this;
    };
    Button.prototype.setDisabled = function (disabled) {
        this.disabled = !!disabled;
        if (this.el) {
            this.el.dom.disabled = this.disabled;
            var img = this.el.dom.getElementsByTagName('img')[0];
            if (img && this.icon) {
                // a disabled button shows the greyed icon the server makes (disabled=true)
                var src = this.icon.replace(/&disabled=true$/, '');
                img.src = this.disabled ? src + '&disabled=true' : src;
            }
        }
        return this;
    };
    Button.prototype.disable = function () { return this.setDisabled(true); };
    Button.prototype.enable = function () { return this.setDisabled(false); };
    Button.prototype.isDisabled = function () { return this.disabled; };
    Button.prototype.hide = function () {
        this.hidden = true;
        if (this.el) { this.el.hide(); }
        return this;
    };
    Button.prototype.show = function () {
        this.hidden = false;
        if (this.el) { this.el.show(); }
        return this;
    };
    Button.prototype.setText = function (text) {
        this.text = text;
        if (this.el) {
            var span = this.el.dom.getElementsByTagName('span')[0];
            if (span) { span.innerHTML = escapeHTML(text); }
        }
        return this;
    };

    /** A toolbar rendered into the element (or id) given. */
    function Toolbar(container) {
        var parent = byId(container);
        var bar = document.createElement('div');
        bar.className = 'x-toolbar';
        parent.appendChild(bar);
        this.el = new Element(bar);
        this.items = [];
    }
    Toolbar.prototype.addButton = function (button) {
        if (!(button instanceof Button)) {
            button = new Button(button);
        }
        button.render(this.el.dom);
        this.items.push(button);
        return button;
    };
    /** Adds a text item; its el is the span (a DOM element). */
    Toolbar.prototype.addText = function (text) {
        var span = document.createElement('span');
        span.className = 'x-toolbar-text';
        span.innerHTML = text;
        this.el.dom.appendChild(span);
        var item = { el: span };
        this.items.push(item);
        return item;
    };
    Toolbar.prototype.addSeparator = function () {
        var span = document.createElement('span');
        span.className = 'x-toolbar-sep';
        this.el.dom.appendChild(span);
        return { el: span };
    };
    Toolbar.Button = Button;

    /** A panel over an existing element: el (an Element), setTitle; Ext.ContentPanel.all lists them. */
    function ContentPanel(id, config) {
        var dom = byId(id);
        if (!dom) {
            dom = document.createElement('div');
            dom.id = id;
        }
        this.el = new Element(dom);
        this.title = (config && config.title) || '';
        ContentPanel.all.push(this);
    }
    ContentPanel.all = [];
    ContentPanel.prototype.getEl = function () { return this.el; };
    ContentPanel.prototype.getId = function () { return this.el.id; };
    ContentPanel.prototype.getTitle = function () { return this.title; };
    ContentPanel.prototype.setTitle = function (title) {
        this.title = title;
        if (this.tab) {
            this.tab.innerHTML = escapeHTML(title);
        }
    };

    return {
        version: '1.x stand-in',
        Element: Element,
        Toolbar: Toolbar,
        ContentPanel: ContentPanel,
        get: function (id) { var d = byId(id); return d ? new Element(d) : null; },
        onReady: function (fn) {
            if (document.readyState === 'loading') {
                document.addEventListener('DOMContentLoaded', fn);
            } else {
                fn();
            }
        }
    };
})();
