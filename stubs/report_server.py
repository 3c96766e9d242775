#!/usr/bin/env python3
# Stands in for the library's report server (crash reports and events), for local runs only.
# Usage: python3 stubs/report_server.py [PORT=8099] [LOGFILE=stubs/received.log]
# Listens on 127.0.0.1. POST /api/v1/reports/crash and /api/v1/events: 200 for a JSON body,
# 400 otherwise; any other path: 404. Each accepted request is printed and appended to LOGFILE
# as two lines: the path, then the body.
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PATHS = ("/api/v1/reports/crash", "/api/v1/events")
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
LOG = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "received.log")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if self.path.split("?")[0] not in PATHS:
            return self.answer(404)
        try:
            json.loads(body)
        except ValueError:
            return self.answer(400)
        text = self.path + "\n" + body.replace("\n", " ") + "\n"
        print(text, end="", flush=True)
        with open(LOG, "a") as f:
            f.write(text)
            f.flush()
        self.answer(200)

    def answer(self, code):
        self.send_response(code)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    print("report server stand-in on 127.0.0.1:%d, logging to %s" % (PORT, LOG), flush=True)
    HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
