// Stand-in for the driver app's backend (REST and socket.io), which can't be had here. It serves what the
// position report uses, at util.AppConfig's address (127.0.0.1:8091, API path "api"):
// PUT /api/user/driver?type=updateLatLng logs the body's model with the token and answers it,
// or 401 without an authorization header; socket.io events are logged and relayed to the
// other connected clients, as riders would see the driver move.
const http = require('http');
const { Server } = require('socket.io');

const port = 8091;

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method !== 'PUT' || url.pathname !== '/api/user/driver'
      || url.searchParams.get('type') !== 'updateLatLng') {
    res.writeHead(404).end();
    return;
  }
  if (!req.headers.authorization) {
    res.writeHead(401).end();
    return;
  }
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const { model } = JSON.parse(body);
    console.log(`PUT updateLatLng ${req.headers.authorization} ${JSON.stringify(model)}`);
    res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(model));
  });
});

new Server(server).on('connection', (socket) => {
  socket.onAny((event, ...args) => {
    console.log(`event ${event} ${JSON.stringify(args)}`);
    socket.broadcast.emit(event, ...args);
  });
});

server.listen(port, '127.0.0.1', () => console.log(`listening on ${port}`));
