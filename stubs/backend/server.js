// Stand-in for the engagement SDK's backend, not the real thing: a plain HTTP server (node's
// built-in http module only) that answers the SDK's calls from the campaigns in campaigns.json
// beside it (read anew on every request, so edits take effect at once).
//
// Routes live in routes/*.js: each module exports an array of
//   { method: 'GET' | 'POST', path: RegExp (matched against the URL path), handler }
// where handler(req, match, data) returns { status, body } (body is sent as JSON) and req carries
// query (URLSearchParams), headers and json (the parsed request body, or null). Every file in
// routes/ is loaded in name order, so a new feature adds its own file and its own key in
// campaigns.json.
//
// Port: env BACKEND_PORT, default 8090. Start: node stubs/backend/server.js
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');

const DATA_FILE = process.env.BACKEND_DATA || path.join(__dirname, 'campaigns.json');
const ROUTES_DIR = path.join(__dirname, 'routes');

function loadRoutes() {
  return fs.readdirSync(ROUTES_DIR)
    .filter((name) => name.endsWith('.js'))
    .sort()
    .flatMap((name) => require(path.join(ROUTES_DIR, name)));
}

function loadData() {
  return JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
}

function send(res, status, body) {
  const text = JSON.stringify(body === undefined ? {} : body);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

function createServer(routes) {
  return http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => {
      const url = new URL(req.url, 'http://localhost');
      const text = Buffer.concat(chunks).toString('utf8');
      let json = null;
      if (text.length > 0) {
        try {
          json = JSON.parse(text);
        } catch (e) {
          return send(res, 400, { description: 'Request body is not JSON' });
        }
      }
      const request = { method: req.method, query: url.searchParams, headers: req.headers, json };
      for (const route of routes) {
        const match = route.method === req.method && url.pathname.match(route.path);
        if (match) {
          try {
            const answer = route.handler(request, match, loadData());
            console.log(`${req.method} ${url.pathname} -> ${answer.status}`);
            return send(res, answer.status, answer.body);
          } catch (e) {
            console.error(e);
            return send(res, 500, { description: String(e.message || e) });
          }
        }
      }
      console.log(`${req.method} ${url.pathname} -> 404 (no route)`);
      send(res, 404, { description: `No route for ${req.method} ${url.pathname}` });
    });
  });
}

if (require.main === module) {
  const port = Number(process.env.BACKEND_PORT || 8090);
  createServer(loadRoutes()).listen(port, '127.0.0.1', () => {
    console.log(`engagement backend stand-in on http://127.0.0.1:${port}`);
  });
}

module.exports = { createServer, loadRoutes };
