"""Shared plumbing of the stand-in servers in this folder (not a stand-in itself): a threaded HTTP/1.1
server on 127.0.0.1 with routing, JSON replies and form/multipart reading. Python 3.11 standard library only."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


class Reply(Exception):
    """Raised by a route to answer at once with [status] and [body] (a dict, or bytes)."""

    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


class Handler(BaseHTTPRequestHandler):
    """Routes requests to `routes[(METHOD, path)]`, a function of the handler returning a body, a
    (status, body) pair, or None when it already answered by itself."""
    protocol_version = "HTTP/1.1"
    routes = {}

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def _dispatch(self):
        u = urlsplit(self.path)
        self.route, self.query = u.path, dict(parse_qsl(u.query))
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""
        fn = self.routes.get((self.command, u.path))
        try:
            if fn is None:
                raise Reply(404, self.error(404, "not_found", "No such path: " + u.path))
            r = fn(self)
            if r is None:
                return
            status, body = r if isinstance(r, tuple) else (200, r)
        except Reply as e:
            status, body = e.status, e.body
        self.send(status, body)

    do_GET = do_POST = do_HEAD = _dispatch

    def error(self, status, code, message):
        """The error body of this service; each service overrides it with its own shape."""
        return {"error": code, "message": message}

    def send(self, status, body, ctype=None, headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype or ("text/html; charset=utf-8" if isinstance(body, bytes) else "application/json"))
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def json(self):
        try:
            o = json.loads(self.body or b"{}")
            if isinstance(o, dict):
                return o
        except ValueError:
            pass
        raise Reply(400, self.error(400, "bad_request", "The body is not a JSON object."))

    def form(self):
        """Form fields: str for plain fields, (filename, bytes) for uploaded files."""
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/"):
            return dict(parse_qsl(self.body.decode()))
        boundary = ctype.split("boundary=", 1)[-1].strip('"').encode()
        out = {}
        for part in self.body.split(b"--" + boundary)[1:-1]:
            head, _, data = part[2:].partition(b"\r\n\r\n")
            data = data[:-2] if data.endswith(b"\r\n") else data
            disp = {k.strip().lower(): v.strip().strip('"') for k, _, v in
                    (p.partition("=") for h in head.decode().split("\r\n")
                     if h.lower().startswith("content-disposition") for p in h.split(";"))}
            if "name" in disp:
                out[disp["name"]] = (disp["filename"], data) if "filename" in disp else data.decode()
        return out


def serve(handler, port):
    """Answers on 127.0.0.1:[port] until killed."""
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
