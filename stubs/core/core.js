// Stand-in for the product's own node core (the plug-in's "server.js"), which can't be had. A plain script:
// it serves one ValsadexSession over a WebSocket (package `ws`) on localhost:--port, runs the sent file with
// node's vm in a fresh context, and reports what the run did, in the protocol of the plug-in's session package:
// - coverage from node's precise block coverage (inspector); states 1 not run, 2 run, 3 partly run, 4 the line
//   that threw, 5 the error's other stack lines in the file (lines after a frame that threw count as not run);
// - a line's `log` is the text of that line's console calls and shown values, in run order, joined with ", ";
// - show / copy / autoLog / time rewrite single lines of the source (checked with vm.Script to still parse);
//   show and time requests stay until removeLogs; copy (and copyToClipboard) answers with an info notification;
// - ExpressionNode values: one level of props, deeper for the paths asked for by expressionsToEvaluate
//   (sent on the next run); arrays of more than 100 items get "[s..e]" range nodes, filled when asked for;
// - packages for the file are installed in <homeDir>/.valsadex/core, which runs resolve from after the file's
//   own folder; plug-ins (the browser plugin, package jsdom) and muted notification ids are kept there too;
// - profileRun is a plain run: the profiler UI is the browser's devtools, not rebuilt here;
// - licences: it is a licence server that always refuses, and it never reports pro: true.
// TypeScript and ES module syntax are not compiled (single-line `import ... from` is turned into require).
'use strict';
const fs = require('fs'), path = require('path'), vm = require('vm'), util = require('util');
const inspector = require('inspector'), cp = require('child_process'), { createRequire } = require('module');
const { pathToFileURL } = require('url');
const WebSocket = require('ws');

const args = {};
for (const a of process.argv.slice(2)) { const m = /^--([^=]+)=?(.*)$/.exec(a); if (m) args[m[1]] = m[2]; }
const homeDir = args.homeDir || require('os').homedir();
const coreDir = path.join(homeDir, '.valsadex', 'core');
const stateFile = path.join(coreDir, 'state.json');
const state = Object.assign({ plugins: [], muted: [] }, readJson(stateFile));
const browserGlobals = ['window', 'document', 'navigator', 'location', 'localStorage', 'sessionStorage', 'history',
  'alert', 'confirm', 'prompt', 'self', 'screen', 'XMLHttpRequest', 'HTMLElement', 'Element', 'Node', 'Event',
  'CustomEvent', 'DOMParser', 'getComputedStyle', 'requestAnimationFrame'];
const builtinGlobals = new Set(vm.runInContext('Object.getOwnPropertyNames(globalThis)', vm.createContext()));
const contents = {}, requests = [];
let socket, autoLog = false, exprTree = {}, current = null, queue = Promise.resolve();

const coverage = new inspector.Session();
coverage.connect();
coverage.post('Profiler.enable');
coverage.post('Profiler.startPreciseCoverage', { callCount: true, detailed: true });

function readJson(file) { try { return JSON.parse(fs.readFileSync(file, 'utf8')); } catch (e) { return null; } }
function saveState() { fs.mkdirSync(coreDir, { recursive: true }); fs.writeFileSync(stateFile, JSON.stringify(state)); }
function send(type, body) { if (socket) socket.send(JSON.stringify(Object.assign({ type }, body))); }
function escapeHtml(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); }
function notify(type, text, id, allowMuting) {
  if (!state.muted.includes(id)) send('notification', { notification: { type, text, id, allowMuting } });
}
function sendConfig() {
  send('configChanged', { nodeVersion: process.versions.node, autoLog: String(autoLog), enabled: true, pro: false, plugins: state.plugins });
}
function refuseProLicence() {
  notify('warning', "No Valsadex 'Pro' licence was found for this computer. " +
    '<a href="#" class="activate-link">Activate a licence</a>, <a href="#" class="continue-trial-link">continue the trial</a> or ' +
    '<a href="#" class="use-community-link">use the \'Community\' edition</a>.',
    'pro-licence', true);
}

// --- values ---
function typeOf(v) { return v === null ? 'null' : Array.isArray(v) ? 'array' : typeof v; }
function show(v) { return typeof v === 'string' ? JSON.stringify(v) : util.inspect(v, { breakLength: Infinity, compact: true, depth: 1 }); }
function format(values) { return util.formatWithOptions({ breakLength: Infinity, compact: true }, ...values); }
function prop(v, k) { try { return v[k]; } catch (e) { return e; } }
function sub(req, k) { const r = Object.prototype.hasOwnProperty.call(req, k) && req[k]; return r && typeof r === 'object' ? r : null; }
function valueNode(name, v, req, expand) {
  const keys = v !== null && (typeof v === 'object' || typeof v === 'function') ? Object.keys(v) : [];
  const node = { name, value: show(v), type: typeOf(v), hasProps: keys.length > 0 };
  if (expand && keys.length) {
    node.props = Array.isArray(v) && v.length > 100 ? rangeNodes(v, req)
      : keys.map(k => valueNode(k, prop(v, k), sub(req, k) || {}, !!sub(req, k)));
  }
  return node;
}
function rangeNodes(arr, req) {
  const nodes = [];
  for (let s = 0; s < arr.length; s += 100) {
    const e = Math.min(s + 99, arr.length - 1), name = `[${s}..${e}]`, inRange = sub(req, name) || {};
    const node = { name, value: '', type: 'array', hasProps: true, range: true, start: s, end: e };
    const asked = sub(req, name) || req.startIndex === s || Object.keys(req).some(k => /^\d+$/.test(k) && +k >= s && +k <= e) ||
      askedRange(req.ranges, s);
    if (asked) {
      node.props = [];
      for (let i = s; i <= e; i++) { const r = sub(inRange, i) || sub(req, i); node.props.push(valueNode(String(i), arr[i], r || {}, !!r)); }
    }
    nodes.push(node);
  }
  return nodes;
}
// a range request carries the array node with the asked range node marked `props: true`
function askedRange(o, s) {
  return !!o && typeof o === 'object' && ((o.range === true && o.start === s && o.props === true) ||
    Object.values(o).some(x => askedRange(x, s)));
}
function nodeJson(n) {
  const items = (n.props || []).flatMap(p => (p.range ? p.props || [] : [p]));
  if (!items.length) { try { return JSON.parse(n.value); } catch (e) { return n.value; } }
  return n.type === 'array' ? items.map(nodeJson) : Object.fromEntries(items.map(p => [p.name, nodeJson(p)]));
}

// --- source rewriting: every rewrite keeps the line count and must still parse ---
function parses(code) { try { new vm.Script(code); return true; } catch (e) { return false; } }
function rewrite(content, file, caps) {
  const lines = content.split('\n').map(l => l
    .replace(/^(\s*)import\s+\*\s+as\s+([\w$]+)\s+from\s+(['"][^'"]+['"])/, '$1const $2 = require($3)')
    .replace(/^(\s*)import\s+(\{[^}]*\}|[\w$]+)\s+from\s+(['"][^'"]+['"])/, (m, s, b, q) => `${s}const ${b.replace(/\s+as\s+/g, ': ')} = require(${q})`)
    .replace(/^(\s*)import\s+(['"][^'"]+['"])/, '$1require($2)'));
  if (!parses(lines.join('\n'))) return lines.join('\n');
  const tried = (edits) => {
    const old = edits.map(([i]) => lines[i]);
    edits.forEach(([i, t]) => { lines[i] = t; });
    if (parses(lines.join('\n'))) return true;
    edits.forEach(([i], j) => { lines[i] = old[j]; });
    return false;
  };
  const wrapLine = (i, id) => {
    const m = /^(\s*)(return\s+|throw\s+)?(.*?)(;?\s*)$/.exec(lines[i]);
    return m[3] && tried([[i, `${m[1]}${m[2] || ''}__vsx(${id},(${m[3]}))${m[4]}`]]);
  };
  const bare = (t) => t.trim().replace(/;$/, ''), touched = new Set();
  const full = (r, l) => r[0] === r[2] && (r[1] === r[3] || bare(l.slice(r[1], r[3])) === bare(l));
  const evals = requests.filter(q => q.path === file);
  // selections inside lines, last first so that earlier columns stay put; of those starting at the same place,
  // the shorter first, and the longer then wraps the text as grown by it (e.g. show and copy of one selection)
  const parts = evals.filter(q => q.action !== 'time' && !full(q.range, lines[q.range[0] - 1] || ''))
    .sort((a, b) => b.range[0] - a.range[0] || b.range[1] - a.range[1] || a.range[3] - b.range[3]);
  const src = lines.slice(), grown = {};
  for (const q of parts) {
    const [l1, c1, l2, c2] = q.range, id = caps.push({ q, line: l1, col: c1 }) - 1;
    if (!lines[l1 - 1] || !lines[l2 - 1]) continue;
    const a = lines[l1 - 1], g = l1 === l2 ? grown[`${l1}:${c1}`] || 0 : 0, name = l1 === l2 ? src[l1 - 1].slice(c1, c2) : 'value';
    caps[id].name = name;
    const edits = l1 === l2 ? [[l1 - 1, `${a.slice(0, c1)}__vsx(${id},(${a.slice(c1, c2 + g)}))${a.slice(c2 + g)}`]]
      : [[l2 - 1, `${lines[l2 - 1].slice(0, c2)}))${lines[l2 - 1].slice(c2)}`], [l1 - 1, `${a.slice(0, c1)}__vsx(${id},(${a.slice(c1)}`]];
    if (tried(edits)) { touched.add(l1 - 1); if (l1 === l2) grown[`${l1}:${c1}`] = g + lines[l1 - 1].length - a.length; }
  }
  for (const q of evals.filter(q => q.action !== 'time' && !parts.includes(q))) {
    const i = q.range[0] - 1, t = lines[i].trim(), id = caps.push({ q, line: i + 1, col: lines[i].search(/\S/) }) - 1;
    const decl = /^(?:const|let|var)\s+([A-Za-z_$][\w$]*)\s*(=|;|$)/.exec(t);
    caps[id].name = decl ? decl[1] : t.replace(/^(return|throw)\s+|;$/g, '');
    if (decl ? tried([[i, `${lines[i]};__vsx(${id},${decl[1]});`]]) : wrapLine(i, id)) touched.add(i);
  }
  if (autoLog) {
    lines.forEach((l, i) => {
      const t = l.trim();
      if (touched.has(i) || !t || /^(const|let|var|if|else|for|while|do|switch|case|default|function|async|class|return|throw|try|catch|finally|import|export|break|continue|console\.|\/\/|\/\*|\*|['"`]|[{}()\]])/.test(t) ||
        !parses(t)) return;
      wrapLine(i, caps.push({ q: { action: 'autoLog' }, line: i + 1, col: l.search(/\S/), name: t.replace(/;$/, '') }) - 1);
    });
  }
  for (const q of evals.filter(q => q.action === 'time')) {
    for (let i = q.range[0] - 1; i <= q.range[2] - 1 && i < lines.length; i++) {
      if (!lines[i].trim() || !parses(lines[i].trim())) continue;
      const id = caps.push({ q, line: i + 1, ms: 0 }) - 1;
      tried([[i, `__vsxT(${id});${lines[i]};__vsxT(${id});`]]);
    }
  }
  return lines.join('\n');
}

// --- runs ---
function framesIn(stack, filename) {
  const re = new RegExp(filename.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + ':(\\d+):(\\d+)', 'g'), out = [];
  for (let m; (m = re.exec(String(stack)));) out.push({ line: +m[1], col: +m[2] - 1 });
  return out;
}
function errorReport(e, file, filename) {
  const isErr = e !== null && typeof e === 'object' && typeof e.stack === 'string';
  const head = isErr && e.name === 'SyntaxError' && e.stack.startsWith(filename + ':') && /^.*:(\d+)\n/.exec(e.stack); // compile error
  const frames = head ? [{ line: +head[1], col: Math.max(0, (e.stack.split('\n')[2] || '').indexOf('^')) }] : isErr ? framesIn(e.stack, filename) : [];
  const err = { message: isErr ? `${e.name}: ${e.message}` : 'Uncaught ' + show(e),
    locations: frames.map(f => ({ file, loc: `${f.line}:${f.col}` })) };
  if (isErr && 'expected' in e && 'actual' in e) Object.assign(err, { expected: util.inspect(e.expected), actual: util.inspect(e.actual) });
  const missing = isErr && /Cannot find module '([^']+)'/.exec(e.message);
  if (missing && !/^(\.|\/|node:)/.test(missing[1])) err.packageToInstall = missing[1].split('/').slice(0, missing[1].startsWith('@') ? 2 : 1).join('/');
  const undef = isErr && /^([\w$]+) is not defined$/.exec(e.message);
  if (undef && browserGlobals.includes(undef[1])) err.globalName = undef[1];
  else if (undef) { try { createRequire(path.join(process.cwd(), 'package.json')).resolve(undef[1]); err.missingModule = undef[1]; } catch (x) { /* not a package */ } }
  return { err, frames, text: isErr ? e.message : err.message };
}

function makeRequire(filename) {
  const own = createRequire(filename), installed = createRequire(path.join(coreDir, 'package.json'));
  const req = (id) => { try { return own(id); } catch (e) { if (e.code !== 'MODULE_NOT_FOUND') throw e; try { return installed(id); } catch (x) { throw e; } } };
  return Object.assign(req, { resolve: own.resolve, cache: own.cache });
}

function browserContext(sandbox) {
  if (!state.plugins.length) return;
  const { JSDOM } = makeRequire(path.join(process.cwd(), 'index.js'))('jsdom');
  const window = new JSDOM('<!doctype html><html><head></head><body></body></html>', { url: 'http://localhost/' }).window;
  for (const k of Object.getOwnPropertyNames(window)) {
    if (!builtinGlobals.has(k) && !(k in sandbox)) { try { sandbox[k] = window[k]; } catch (e) { /* not readable */ } }
  }
  Object.assign(sandbox, { window, self: window, document: window.document });
}

function run(file) {
  send('busy', {});
  if (current) current.timers.forEach(([clear, h]) => clear(h));
  const filename = path.resolve(process.cwd(), file);
  for (const k of Object.keys(require.cache)) if (k.startsWith(process.cwd()) && !k.includes('node_modules')) delete require.cache[k];
  const content = file in contents ? contents[file] : fs.readFileSync(filename, 'utf8');
  const caps = [], code = rewrite(content, file, caps), codeLines = code.split('\n');
  const r = current = { file, filename, messages: [], logs: {}, timers: [], done: false };
  const record = (type, line, col, text, value, name) => {
    if (current !== r) return;
    const msg = { type, text, file, loc: `${line}:${col}` };
    if (value !== null && typeof value === 'object') {
      const key = `${file}:${line}:${col}`;
      msg.valueBag = { value: valueNode(name || 'value', value, sub(exprTree, key) || {}, true) };
    }
    if (r.done) return send('consoleOutput', { messages: [msg] });
    r.messages.push(msg);
    (r.logs[line] = r.logs[line] || []).push(text);
  };
  const sandbox = { require: makeRequire(filename), module: { exports: {} }, __filename: filename, __dirname: path.dirname(filename), process, Buffer, URL, URLSearchParams, TextEncoder, TextDecoder, queueMicrotask, structuredClone, fetch, clearTimeout, clearInterval, clearImmediate };
  sandbox.exports = sandbox.module.exports;
  sandbox.global = sandbox;
  for (const [set, clear] of [[setTimeout, clearTimeout], [setInterval, clearInterval], [setImmediate, clearImmediate]]) {
    sandbox[set.name] = (...a) => { const h = set(...a); r.timers.push([clear, h]); return h; };
  }
  sandbox.console = Object.assign({}, console);
  for (const type of ['log', 'info', 'warn', 'error', 'dir', 'debug']) {
    sandbox.console[type] = (...values) => {
      const saved = Error.prepareStackTrace, holder = {};
      Error.prepareStackTrace = (e, sites) => sites;
      Error.captureStackTrace(holder, sandbox.console[type]);
      const site = holder.stack.find(s => s.getFileName() === filename);
      Error.prepareStackTrace = saved;
      if (!site) return console[type](...values);
      const text = codeLines[site.getLineNumber() - 1], at = site.getColumnNumber() - 1;
      const arg = /^\w+\((.*)\)\s*;?\s*$/.exec(text.slice(at)), single = arg && !/,/.test(arg[1]) ? arg[1].trim() : null;
      const col = text.lastIndexOf('console', at) >= 0 ? text.lastIndexOf('console', at) : at; // where the call starts
      record(type === 'info' || type === 'debug' ? 'log' : type, site.getLineNumber(), col,
        type === 'dir' ? show(values[0]) : format(values), values.find(v => v !== null && typeof v === 'object'), single);
    };
  }
  let copied;
  sandbox.__vsx = (id, value) => {
    const c = caps[id];
    if (c.q.action === 'copy') { if (copied === undefined) copied = typeof value === 'string' ? value : show(value); }
    else record(c.q.action === 'autoLog' ? 'autoLog' : 'log', c.line, c.col, show(value), value, c.name);
    return value;
  };
  sandbox.__vsxT = (id) => {
    const c = caps[id];
    if (c.t0) { c.ms += Number(process.hrtime.bigint() - c.t0) / 1e6; c.t0 = 0; } else c.t0 = process.hrtime.bigint();
  };
  let error = null, t0 = process.hrtime.bigint();
  try {
    browserContext(sandbox);
    const script = new vm.Script(code, { filename });
    t0 = process.hrtime.bigint();
    script.runInContext(vm.createContext(sandbox));
  } catch (e) { error = errorReport(e, file, filename); }
  const time = String(Math.round(Number(process.hrtime.bigint() - t0) / 1e6));
  coverage.post('Profiler.takePreciseCoverage', (e, res) => {
    const url = pathToFileURL(filename).href;
    const cov = (res ? res.result : []).filter(s => s.url === url && s.functions[0].ranges[0].count > 0).pop();
    for (const c of caps) if (c.q.action === 'time' && c.ms !== undefined) (r.logs[c.line] = r.logs[c.line] || []).push(c.ms.toFixed(2) + 'ms');
    send('documentUpdates', { updates: { [file]: { lines: lineData(code, cov, r.logs, error) } } });
    send('stats', { data: { time, errors: error ? [error.err] : [], messages: r.messages } });
    r.done = true;
    if (copied !== undefined) notify('info', 'Copied: ' + escapeHtml(copied), 'copy');
    for (let i = requests.length - 1; i >= 0; i--) if (requests[i].action === 'copy') requests.splice(i, 1);
  });
}

function lineData(code, cov, logs, error) {
  const starts = [0];
  for (let i = 0; i < code.length; i++) if (code[i] === '\n') starts.push(i + 1);
  const count = new Int32Array(code.length).fill(cov ? 0 : -1), owner = new Int32Array(code.length).fill(-1);
  const ranges = cov ? cov.functions.flatMap(f => f.ranges).sort((a, b) => (b.endOffset - b.startOffset) - (a.endOffset - a.startOffset)) : [];
  ranges.forEach((r, i) => { for (let o = r.startOffset; o < Math.min(r.endOffset, code.length); o++) { count[o] = r.count; owner[o] = i; } });
  const frames = error ? error.frames : [];
  for (const f of frames) { // what follows a throwing call in its block did not run
    const o = starts[f.line - 1] + f.col, own = owner[o];
    if (f.line < starts.length && own >= 0) for (let p = starts[f.line]; p < code.length; p++) if (owner[p] === own) count[p] = 0;
  }
  const out = [];
  for (let i = 0; i < starts.length; i++) {
    const num = i + 1, text = code.slice(starts[i], i + 1 < starts.length ? starts[i + 1] - 1 : code.length), t = text.trim();
    const src = frames.length && frames[0].line === num, onPath = frames.some((f, j) => j > 0 && f.line === num);
    const hasCode = t && !/^(\/\/|\/\*|\*)/.test(t) && !/^[\])};,]+$/.test(t);
    if (!hasCode && !logs[num] && !src && !onPath) continue;
    let run = 0, notRun = 0;
    for (let o = starts[i]; o < starts[i] + text.length; o++) if (/\S/.test(code[o]) && count[o] >= 0) count[o] > 0 ? run++ : notRun++;
    const line = { num, state: src ? 4 : onPath ? 5 : notRun && run ? 3 : run ? 2 : 1, log: (logs[num] || []).join(', '), err: src ? error.text : '' };
    if (src || onPath) line.meta = { errorInfo: { errorSource: src, errorPath: onPath } };
    out.push(line);
  }
  return out;
}

function install(pkg, file) {
  const dir = pkg.local ? process.cwd() : coreDir;
  send('busy', {});
  fs.mkdirSync(dir, { recursive: true });
  if (!fs.existsSync(path.join(dir, 'package.json'))) fs.writeFileSync(path.join(dir, 'package.json'), '{"private": true}\n');
  return new Promise((resolve) => {
    cp.execFile('npm', ['install', pkg.name], { cwd: dir }, (e, stdout, stderr) => {
      if (e) {
        send('stats', { data: { time: '', errors: [{ message: `npm install ${pkg.name} failed: ${String(stderr || e.message).trim()}`, locations: [] }], messages: [] } });
        return resolve(false);
      }
      if (pkg.plugin && !state.plugins.includes(pkg.plugin.name || pkg.name)) { state.plugins.push(pkg.plugin.name || pkg.name); saveState(); sendConfig(); }
      resolve(true);
    });
  }).then(ok => ok && run(file));
}

function handle(msg) {
  switch (msg.type) {
    case 'fileChangedInEditor': contents[msg.path] = msg.content; return run(msg.path);
    case 'runTests': {
      const q = msg.request || {};
      if (q.installPackage) return install(q.installPackage, q.file);
      return run(q.file);
    }
    case 'evaluateExpressionInEditor': {
      contents[msg.path] = msg.content;
      for (const range of Array.isArray(msg.range) ? [msg.range] : msg.range.ranges) {
        if (!requests.some(q => q.path === msg.path && q.action === msg.action && String(q.range) === String(range))) requests.push({ path: msg.path, range, action: msg.action });
      }
      return run(msg.path);
    }
    case 'removeLogs': {
      const line = msg.data && msg.data.line;
      for (let i = requests.length - 1; i >= 0; i--) if (line == null || requests[i].range[0] === line) requests.splice(i, 1);
      return current && run(current.file);
    }
    case 'toggleAutoLog': autoLog = !autoLog; sendConfig(); return current && run(current.file);
    case 'expressionsToEvaluate': exprTree = (msg.request && msg.request.expressionsToEvaluate) || {}; return;
    case 'copyToClipboard': {
      const d = msg.request && msg.request.data;
      return notify('info', 'Copied: ' + escapeHtml(typeof d === 'string' ? d : JSON.stringify(nodeJson(d), null, 2)), 'copy');
    }
    case 'continueTrial': return refuseProLicence();
    case 'muteNotification': if (!state.muted.includes(msg.request)) { state.muted.push(msg.request); saveState(); } return;
    case 'stop': socket.close(); return process.exit(0);
    default: return; // fileOpenedInEditor: nothing to do until the file is sent
  }
}

// errors thrown later by a run's timers and promises go to the console output of that run
for (const event of ['uncaughtException', 'unhandledRejection']) {
  process.on(event, (e) => {
    if (!current || !current.done) return process.stderr.write(util.inspect(e) + '\n');
    const { err, frames } = errorReport(e, current.file, current.filename), f = frames[0] || { line: 0, col: 0 };
    send('consoleOutput', { messages: [{ type: 'error', text: err.message, file: current.file, loc: `${f.line}:${f.col}` }] });
  });
}

const server = new WebSocket.Server({ host: 'localhost', port: +args.port }, () => console.log('valsadex.js started'));
server.on('connection', (ws) => {
  socket = ws;
  send('live', {});
  sendConfig();
  if (args.ol === 'true') notify('error', 'The Valsadex licence could not be verified: the licence server refused it.', 'licence-check');
  else if ((readJson(path.join(homeDir, '.valsadex', 'config.json')) || {}).pro === true) refuseProLicence();
  ws.on('close', () => process.exit(0));
  ws.on('message', (data) => {
    const msg = JSON.parse(String(data));
    queue = queue.then(() => handle(msg)).catch(e => process.stderr.write(util.inspect(e) + '\n'));
  });
});
