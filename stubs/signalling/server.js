// Stand-in for the hospital's video-call signalling server, not the real thing: a small
// socket.io server that puts the two sides of a call together by token and relays between them.
//
// A client connects with the query that the app's SignallingClient sends (token, client_type,
// platform_type, app_version; the token may also come as auth.token). Clients with the same token
// share a call of at most two sides; a client that joins with the client_type of a side already
// there replaces it (a reconnect). Relayed to the other side:
//   offer_sdp, answer_sdp -> remote_sdp     ice_candidate -> ice_candidate
//   short_message -> short_message          ended -> ended
// Besides, the other side hears peer_joined and peer_left. client_using and rtc_state are kept
// for reading: GET /calls/<token> answers the call's sides with what they sent (JSON);
// GET /health answers {"ok":true}.
//
// Settings: SIGNALLING_PORT (default 3000), SIGNALLING_HOST (default 0.0.0.0).
'use strict';

const http = require('http');
const { Server } = require('socket.io');

const port = parseInt(process.env.SIGNALLING_PORT || '3000', 10);
const host = process.env.SIGNALLING_HOST || '0.0.0.0';
const MAX_SIDES = 2;
const MAX_KEPT = 10;
const MAX_STATES = 200;

// token -> array of side records, newest last; disconnected ones are kept for reading.
const calls = new Map();

function sidesOf(token) {
  if (!calls.has(token)) calls.set(token, []);
  return calls.get(token);
}

function log(...args) {
  console.log(new Date().toISOString(), ...args);
}

function sendJson(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const httpServer = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'GET' && url.pathname === '/health') {
    sendJson(res, 200, { ok: true });
    return;
  }
  const match = url.pathname.match(/^\/calls\/([^/]+)$/);
  if (req.method === 'GET' && match) {
    const token = decodeURIComponent(match[1]);
    if (!calls.has(token)) {
      sendJson(res, 404, { error: 'no such call' });
      return;
    }
    sendJson(res, 200, {
      token,
      sides: calls.get(token).map(side => ({
        id: side.id,
        client_type: side.client_type,
        platform_type: side.platform_type,
        app_version: side.app_version,
        connected: side.connected,
        client_using: side.client_using,
        rtc_states: side.rtc_states,
      })),
    });
    return;
  }
  sendJson(res, 404, { error: 'not found' });
});

const io = new Server(httpServer, { cors: { origin: '*' } });

function param(socket, name) {
  const fromQuery = socket.handshake.query[name];
  if (typeof fromQuery === 'string' && fromQuery !== '') return fromQuery;
  const fromAuth = socket.handshake.auth && socket.handshake.auth[name];
  return typeof fromAuth === 'string' && fromAuth !== '' ? fromAuth : undefined;
}

io.use((socket, next) => {
  const token = param(socket, 'token');
  if (!token || token === 'null') {
    next(new Error('token required'));
    return;
  }
  const clientType = param(socket, 'client_type') || 'unknown';
  const live = sidesOf(token).filter(side => side.connected);
  for (const old of live.filter(side => side.client_type === clientType)) {
    log('replacing', clientType, old.id, 'in call', token);
    old.connected = false;
    const oldSocket = io.sockets.sockets.get(old.id);
    if (oldSocket) oldSocket.disconnect(true);
  }
  if (live.filter(side => side.connected).length >= MAX_SIDES) {
    next(new Error('call is full'));
    return;
  }
  next();
});

io.on('connection', socket => {
  const token = param(socket, 'token');
  const side = {
    id: socket.id,
    client_type: param(socket, 'client_type') || 'unknown',
    platform_type: param(socket, 'platform_type') || '',
    app_version: param(socket, 'app_version') || '',
    connected: true,
    client_using: null,
    rtc_states: [],
  };
  const sides = sidesOf(token);
  sides.push(side);
  while (sides.length > MAX_KEPT) {
    const gone = sides.findIndex(s => !s.connected);
    if (gone < 0) break;
    sides.splice(gone, 1);
  }
  socket.join(token);
  log('joined', side.client_type, socket.id, 'call', token);
  socket.to(token).emit('peer_joined', {
    client_type: side.client_type,
    platform_type: side.platform_type,
    app_version: side.app_version,
  });

  const relay = (from, to) => socket.on(from, data => {
    log(from, '->', to, 'call', token, 'from', side.client_type);
    socket.to(token).emit(to, data);
  });
  relay('offer_sdp', 'remote_sdp');
  relay('answer_sdp', 'remote_sdp');
  relay('ice_candidate', 'ice_candidate');
  relay('short_message', 'short_message');
  relay('ended', 'ended');

  socket.on('client_using', data => {
    side.client_using = data;
    log('client_using', 'call', token, JSON.stringify(data));
  });
  socket.on('rtc_state', state => {
    side.rtc_states.push(state);
    if (side.rtc_states.length > MAX_STATES) side.rtc_states.shift();
  });

  socket.on('disconnect', reason => {
    side.connected = false;
    log('left', side.client_type, socket.id, 'call', token, reason);
    socket.to(token).emit('peer_left', { client_type: side.client_type });
  });
});

httpServer.listen(port, host, () => {
  log(`signalling stand-in listening on ${host}:${port}`);
});

function shutdown() {
  io.close();
  httpServer.close(() => process.exit(0));
  setTimeout(() => process.exit(0), 1000).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);
