// Test data: a scripted stand-in for the core, for tests of the rules that the plug-in's session and panel
// follow. It keeps the core's startup contract (--port=N, prints "valsadex.js started", a WebSocket server
// on localhost) and answers from script.json in its work directory (the project folder):
//   {"liveDelay": ms, "connect": [msg...], "on": {"<type>": [[msg...] for the 1st received, [msg...] 2nd, ...]}}
// "connect" is sent on connection after liveDelay. A msg is a message to send, {"wait": ms} (a pause) or
// {"stderr": "text"} (a line on stderr). Every received message is appended to received.log (one JSON a
// line), every sent one as {"sent": "<type>"} and a connection as {"connected": true}, so tests can check
// what came in and in which order.
'use strict';
const fs = require('fs'), path = require('path');
const WebSocket = require(path.resolve(__dirname, '../../../stubs/core/node_modules/ws'));

const port = +process.argv.find(a => a.startsWith('--port=')).slice(7);
const script = JSON.parse(fs.readFileSync('script.json', 'utf8'));
const counts = {};
let queue = Promise.resolve();

function log(line) { fs.appendFileSync('received.log', line + '\n'); }
function sleep(ms) { return new Promise(resolve => setTimeout(resolve, ms)); }

async function play(ws, msgs) {
  for (const msg of msgs || []) {
    if (msg.wait) await sleep(msg.wait);
    else if (msg.stderr) process.stderr.write(msg.stderr + '\n');
    else {
      log(JSON.stringify({ sent: msg.type }));
      ws.send(JSON.stringify(msg));
    }
  }
}

const server = new WebSocket.Server({ host: 'localhost', port }, () => console.log('valsadex.js started'));
server.on('connection', (ws) => {
  log('{"connected": true}');
  queue = queue.then(() => sleep(script.liveDelay || 0)).then(() => play(ws, script.connect));
  ws.on('message', (data) => {
    const text = String(data), type = JSON.parse(text).type;
    log(text);
    if (type === 'stop') process.exit(0);
    const n = counts[type] = (counts[type] || 0) + 1;
    queue = queue.then(() => play(ws, ((script.on || {})[type] || [])[n - 1]));
  });
});
