/* The page side of the browser tab's protocol. The tab runs this inside its readiness probe, so it
 * installs window.__priritixAgentBrowser once per document and does nothing on later runs. Every
 * answer goes back through ReactNativeWebView.postMessage as a JSON envelope:
 *   {type:"priritix.browser.response", id, ok, value | error, context}
 *   {type:"priritix.link.dispatched", id, token, url, navigation_kind, request_method, ...}
 * where context is the {host, generation, token} object the tab sent with the request. */
if (!window.__priritixAgentBrowser) (function () {
  var staged = {}, cancelled = {}, links = {}, captures = {}, nextRef = 1, nextCapture = 1;
  var interactive = 'a[href],button,input,select,textarea,[role=button],[role=link],[contenteditable=true]';

  function post(message) { window.ReactNativeWebView.postMessage(JSON.stringify(message)); }
  function answer(id, context, value) {
    if (cancelled[id]) return;
    post({type: 'priritix.browser.response', id: id, ok: true, value: value, context: context});
  }
  function fail(id, context, error) {
    if (cancelled[id]) return;
    post({type: 'priritix.browser.response', id: id, ok: false, error: String(error), context: context});
  }
  function ref(element) {
    if (!element.getAttribute('data-priritix-ref')) element.setAttribute('data-priritix-ref', 'e' + nextRef++);
    return element.getAttribute('data-priritix-ref');
  }
  function find(reference) {
    var element = reference && document.querySelector('[data-priritix-ref="' + String(reference).replace(/"/g, '') + '"]');
    if (!element) throw 'stale_reference';
    return element;
  }
  function label(element) {
    return (element.getAttribute('aria-label') || element.innerText || element.value || element.placeholder ||
      element.alt || element.title || '').trim().slice(0, 200);
  }
  function describe(element) {
    var box = element.getBoundingClientRect();
    return {ref: ref(element), tag: element.tagName.toLowerCase(), role: element.getAttribute('role') || element.type || '',
      name: label(element), href: element.href || undefined,
      rect: {x: box.left, y: box.top, width: box.width, height: box.height}};
  }
  function visible(element) {
    var box = element.getBoundingClientRect();
    return box.width > 0 && box.height > 0 && getComputedStyle(element).visibility !== 'hidden';
  }
  function input(element, value) {
    element.focus();
    element.value = value;
    element.dispatchEvent(new Event('input', {bubbles: true}));
    element.dispatchEvent(new Event('change', {bubbles: true}));
  }
  function sha256(file) {
    if (!window.crypto || !crypto.subtle || !file.arrayBuffer) return Promise.resolve(undefined);
    return file.arrayBuffer().then(function (bytes) { return crypto.subtle.digest('SHA-256', bytes); }).then(function (digest) {
      return Array.prototype.map.call(new Uint8Array(digest), function (b) { return ('0' + b.toString(16)).slice(-2); }).join('');
    });
  }

  var methods = {
    snapshot: function (params) {
      var elements = Array.prototype.filter.call(document.querySelectorAll(interactive), visible).slice(0, params.limit || 500);
      return {url: location.href, title: document.title, elements: elements.map(describe)};
    },
    read: function (params) {
      var element = params.ref ? find(params.ref) : document.body;
      return {text: (element.innerText || element.value || '').slice(0, params.max_chars || 100000)};
    },
    find: function (params) {
      var text = String(params.text || '').toLowerCase();
      var elements = Array.prototype.filter.call(document.querySelectorAll(params.selector || interactive), function (element) {
        return visible(element) && (!text || label(element).toLowerCase().indexOf(text) >= 0);
      });
      return {elements: elements.slice(0, 100).map(describe)};
    },
    assert: function (params) {
      var found = (document.body.innerText || '').indexOf(String(params.text || '')) >= 0;
      if (!found) throw 'assertion_failed';
      return {ok: true, verified: true};
    },
    click: function (params, id, context) {
      var element = find(params.ref);
      var link = element.closest('a[href]');
      var form = element.form || element.closest('form');
      var submit = form && (element.type === 'submit' || element.tagName === 'BUTTON');
      if ((params.verify_link_navigation && link) || (params.verify_form_navigation && submit)) {
        // The click waits for the tab, which checks the destination and then commits it.
        var kind = link ? 'link' : 'form';
        var method = link ? 'GET' : String(form.method || 'GET').toUpperCase();
        var url = link ? link.href : new URL(form.action || location.href, location.href).href.split('?')[0].split('#')[0];
        links[id] = {element: element, url: url, kind: kind, method: method};
        return {ok: true, prepared_link: true, dispatched: false, url: url, frame_id: params.frame_id || '',
          navigation_kind: kind, request_method: method, target_ref: params.ref};
      }
      element.scrollIntoView({block: 'center'});
      element.click();
      return {ok: true, dispatched: true, verified: false, target_ref: params.ref};
    },
    type: function (params) {
      var element = find(params.ref);
      input(element, (params.append ? element.value : '') + String(params.text || ''));
      if (params.submit && element.form) element.form.requestSubmit();
      return {ok: true, dispatched: true, verified: false, target_ref: params.ref};
    },
    edit: function (params) {
      var element = find(params.ref);
      input(element, String(params.value !== undefined ? params.value : params.text || ''));
      return {ok: true, dispatched: true, verified: false, target_ref: params.ref};
    },
    select: function (params) {
      var element = find(params.ref);
      var wanted = String(params.value);
      var option = Array.prototype.filter.call(element.options, function (o) { return o.value === wanted || o.text === wanted; })[0];
      if (!option) throw 'browser_option_not_found';
      input(element, option.value);
      return {ok: true, dispatched: true, verified: false, value: option.value};
    },
    scroll: function (params) {
      if (params.ref) find(params.ref).scrollIntoView({block: 'center'});
      else window.scrollBy(params.x || 0, params.y !== undefined ? params.y : window.innerHeight * 0.8);
      return {ok: true, scroll_x: window.scrollX, scroll_y: window.scrollY};
    },
    key: function (params) {
      var target = params.ref ? find(params.ref) : document.activeElement || document.body;
      ['keydown', 'keyup'].forEach(function (type) {
        target.dispatchEvent(new KeyboardEvent(type, {key: params.key, bubbles: true, cancelable: true}));
      });
      if (params.key === 'Enter' && target.form) target.form.requestSubmit();
      return {ok: true, dispatched: true, verified: false};
    },
    visual: function (params) {
      return describe(find(params.ref));
    },
    screenshot: function () {
      // The capture policy: the native side draws the page and blacks out these rectangles.
      var id = 'capture-' + nextCapture++ + '-' + Math.random().toString(36).slice(2, 10);
      captures[id] = location.href;
      var hidden = document.querySelectorAll('input[type=password],input[autocomplete^=cc-],[data-sensitive]');
      return {url: location.href, blocked: false, width: window.innerWidth, height: window.innerHeight, screenshot_id: id,
        rectangles: Array.prototype.filter.call(hidden, visible).map(function (element) { return describe(element).rect; })};
    },
    upload: function (params, id, context) {
      // Opens the page's file chooser; the reply comes once the chosen file is in the input.
      var element = find(params.ref);
      element.addEventListener('change', function () {
        var file = element.files && element.files[0];
        if (!file) return fail(id, context, 'browser_user_cancelled');
        sha256(file).then(function (digest) {
          answer(id, context, {selected: true, submitted: false, name: file.name, bytes: file.size, sha256: digest});
        });
      }, {once: true});
      element.click();
      return undefined;
    },
    upload_files: function (params) {
      var element = find(params.ref);
      var transfer = new DataTransfer();
      (params.files || []).forEach(function (file) {
        var bytes = Uint8Array.from(atob(file.base64 || ''), function (c) { return c.charCodeAt(0); });
        transfer.items.add(new File([bytes], file.name, {type: file.mime_type || 'application/octet-stream'}));
      });
      element.files = transfer.files;
      element.dispatchEvent(new Event('change', {bubbles: true}));
      return {ok: true, selected: true, submitted: false, count: transfer.files.length};
    }
  };

  window.__priritixAgentBrowser = {
    run: function (id, method, params, context) {
      delete cancelled[id];
      try {
        if (!methods[method]) throw 'browser_method_denied';
        var value = methods[method](params || {}, id, context);
        if (value !== undefined) answer(id, context, value);
      } catch (error) {
        fail(id, context, typeof error === 'string' ? error : 'browser_action_failed');
      }
    },
    stage: function (id, index, chunk) {
      (staged[id] = staged[id] || [])[index] = chunk;
    },
    runStaged: function (id, method, context) {
      var payload = (staged[id] || []).join('');
      delete staged[id];
      this.run(id, method, JSON.parse(payload), context);
    },
    cancel: function (id) {
      cancelled[id] = true;
      delete staged[id];
      delete links[id];
    },
    commitPreparedLinkClick: function (id, token, url, kind, method) {
      var link = links[id];
      if (!link || link.url !== url || link.kind !== kind || link.method !== method) return false;
      delete links[id];
      setTimeout(function () {
        // A form's submission is seen through its submit event, which runs inside the click.
        var submit = null, watch = function (event) { submit = event; };
        window.addEventListener('submit', watch);
        var allowed = link.element.dispatchEvent(new MouseEvent('click', {bubbles: true, cancelable: true}));
        window.removeEventListener('submit', watch);
        var submitted = !!submit && !submit.defaultPrevented;
        post({type: 'priritix.link.dispatched', id: id, token: token, url: url, navigation_kind: kind,
          request_method: method, default_allowed: kind === 'form' ? allowed && submitted : allowed,
          click_prevented: !allowed, submit_prevented: !!submit && submit.defaultPrevented});
      }, 0);
      return true;
    },
    revokeLink: function (id) {
      delete links[id];
    },
    validateCapture: function (screenshotId) {
      var url = captures[screenshotId];
      delete captures[screenshotId];
      return url === location.href;
    }
  };
})();
