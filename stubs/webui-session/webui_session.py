# Stand-in for the CCU WebUI's session service, which the server's SessionVerifier asks whether a session id is alive.
"""Serves HTTP on 127.0.0.1:PORT and prints each request (one line each):
  POST /login          issues a new random session id, printed and returned as the body text
  GET  /session?sid=X  200 "alive" for an issued id, 404 "unknown" otherwise
  POST /logout?sid=X   ends the session (200 "ended", 404 if unknown)
Point the server at it with WebUI.Session.Url=http://127.0.0.1:PORT/session

Usage: python3 webui_session.py --port PORT
"""
import argparse
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sessions = set()


def log(*parts):
    print(*parts, flush=True)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, text):
        body = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        log(self.command, self.path, "->", status, text)

    def target(self):
        url = urlsplit(self.path)
        return url.path, parse_qs(url.query).get("sid", [""])[0]

    def do_GET(self):
        path, sid = self.target()
        if path != "/session":
            self.answer(404, "not found")
        elif sid in sessions:
            self.answer(200, "alive")
        else:
            self.answer(404, "unknown")

    def do_POST(self):
        path, sid = self.target()
        if path == "/login":
            sid = secrets.token_hex(16)
            sessions.add(sid)
            self.answer(200, sid)
        elif path == "/logout" and sid in sessions:
            sessions.discard(sid)
            self.answer(200, "ended")
        else:
            self.answer(404, "unknown")

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log("webui session stand-in ready on port", server.server_address[1])
    server.serve_forever()


if __name__ == "__main__":
    main()
