#!/usr/bin/env python3
"""STAND-IN for the real card service that the app's MykiApi talks to (the api_url string).

Serves, from a JSON data file read again on every request (so that an edit shows at the next
refresh):
  POST /mykis  form fields username, password -> 200 and the account's cards as a JSON array;
               401 "Incorrect password" for an unknown user or a wrong password;
               403 "User disabled" for a disabled account.
  GET  /faqs   -> 200 and the FAQ sections as a JSON array.

Usage: python3 stubs/card_service.py [--port 8642] [--data stubs/card_service_data.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DEFAULT_DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "card_service_data.json")


def make_handler(data_file):
    class Handler(BaseHTTPRequestHandler):
        def load(self):
            with open(data_file, encoding="utf-8") as f:
                return json.load(f)

        def answer(self, status, reason, body=None):
            payload = json.dumps(body).encode("utf-8") if body is not None else b""
            self.send_response(status, reason)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

        def do_POST(self):
            if self.path != "/mykis":
                return self.answer(404, "Not Found")
            length = int(self.headers.get("Content-Length", 0))
            form = parse_qs(self.rfile.read(length).decode("utf-8"))
            username = form.get("username", [""])[0]
            password = form.get("password", [""])[0]
            account = next((a for a in self.load()["accounts"] if a["username"] == username), None)
            if account is None or account["password"] != password:
                return self.answer(401, "Incorrect password")
            if account.get("disabled"):
                return self.answer(403, "User disabled")
            self.answer(200, "OK", account["cards"])

        def do_GET(self):
            if self.path != "/faqs":
                return self.answer(404, "Not Found")
            self.answer(200, "OK", self.load()["faqs"])

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Card service stand-in")
    parser.add_argument("--port", type=int, default=8642)
    parser.add_argument("--data", default=DEFAULT_DATA)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), make_handler(os.path.abspath(args.data)))
    print("card service stand-in on http://localhost:%d, data %s" % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
