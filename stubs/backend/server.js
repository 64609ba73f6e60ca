// Stand-in for the driver app's backend (REST and socket.io), which can't be had here. It serves what the
// position report uses, on 127.0.0.1 (PORT, default 8091, under API_PATH, default "api"):
// PUT /<apiPath>/user/driver?type=updateLatLng stores the body's model as that driver's last position and
// answers it, or 401 without an authorization header; socket.io events are logged and relayed to the
// other connected clients, as riders would see the driver move.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 8091);
const apiPath = process.env.API_PATH || 'api';
const positions = {};

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method !== 'PUT' || url.pathname !== `/${apiPath}/user/driver`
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
    let model;
    try {
      model = JSON.parse(body).model;
    } catch (e) {
      res.writeHead(400).end();
      return;
    }
    positions[model.id] = model;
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
