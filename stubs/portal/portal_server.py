#!/usr/bin/env python3
"""Stand-in for the school portal (https://www.school-portal.example/public/...) and its API
(ApiConfig.BASE_URL, https://www.api.example/public/...), which these machines cannot reach.

It is an HTTPS proxy on loopback: the app's JVM is pointed at it by settings only
(https.proxyHost/https.proxyPort and a trust store holding the CA that portal.sh makes), it
accepts CONNECT host:443 and terminates TLS itself, then serves, for either host:
  POST /public/register-device   records a device (user, institution_user, token, platform, api, api_token)
  GET  /public/notifications     an institution user's notifications newer than `since`
  POST /public/notifications     the portal's side adds one (institution_user, title, message)
  GET  /public/app-update        the latest published release against `version_code`
  POST /public/app-update        the portal's side publishes a release
Everything is held in memory while it runs.

Usage: portal_server.py PORT CERT_PEM KEY_PEM
"""
import json
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

RELEASE_FIELDS = ("latest_version_name", "package_url", "play_store_url", "title", "message", "release_notes")
RELEASE_NUMBERS = ("min_supported_version_code", "update_priority")


class Portal:
    def __init__(self):
        self.lock = threading.Lock()
        self.devices = {}
        self.notifications = []
        self.release = None

    def register_device(self, form):
        missing = [f for f in ("user", "institution_user", "token", "platform", "api", "api_token") if not form.get(f)]
        if missing:
            return {"status": 0, "message": "Missing field: " + ", ".join(missing) + "."}
        if not (form["user"].isdigit() and form["institution_user"].isdigit()):
            return {"status": 0, "message": "Unknown account."}
        with self.lock:
            self.devices[form["token"]] = form
        return {"status": 1, "message": "Device registered."}

    def list_notifications(self, query):
        institution_user = query.get("institution_user", "")
        if not institution_user or not query.get("api_token"):
            return {"status": 0, "message": "institution_user and api_token are required."}
        since = int(query.get("since") or 0)
        with self.lock:
            items = [n for n in self.notifications if n["institution_user"] == institution_user and n["id"] > since]
        return {"status": 1, "notifications": [{k: n[k] for k in ("id", "title", "message")} for n in items]}

    def add_notification(self, form):
        if not form.get("institution_user") or not form.get("message"):
            return {"status": 0, "message": "institution_user and message are required."}
        with self.lock:
            notification = {
                "id": len(self.notifications) + 1,
                "institution_user": form["institution_user"],
                "title": form.get("title") or "Gramia",
                "message": form["message"],
            }
            self.notifications.append(notification)
        return {"status": 1, "id": notification["id"]}

    def check_update(self, query):
        try:
            version_code = int(query.get("version_code") or 0)
        except ValueError:
            return {"status": 0, "message": "version_code must be a number."}
        with self.lock:
            release = dict(self.release) if self.release else None
        if release is None:
            return {"status": 1, "update_available": False}
        release["update_available"] = release["latest_version_code"] > version_code
        release["status"] = 1
        return release

    def publish_release(self, form):
        try:
            release = {"latest_version_code": int(form["latest_version_code"])}
            for field in RELEASE_NUMBERS:
                release[field] = int(form.get(field) or 0)
        except (KeyError, ValueError):
            return {"status": 0, "message": "latest_version_code is required and codes must be numbers."}
        for field in RELEASE_FIELDS:
            release[field] = form.get(field, "")
        release["force_update"] = form.get("force_update", "").lower() in ("1", "true")
        with self.lock:
            self.release = release
        return {"status": 1, "message": "Release published."}


class PortalHandler(BaseHTTPRequestHandler):
    """Serves the portal's paths over the TLS connection that the proxy handed on."""
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.route("GET", {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8")
        self.route("POST", {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def route(self, method, params):
        portal = self.server.portal
        routes = {
            ("POST", "/public/register-device"): portal.register_device,
            ("GET", "/public/notifications"): portal.list_notifications,
            ("POST", "/public/notifications"): portal.add_notification,
            ("GET", "/public/app-update"): portal.check_update,
            ("POST", "/public/app-update"): portal.publish_release,
        }
        handler = routes.get((method, urlsplit(self.path).path))
        if handler is None:
            self.reply(404, {"status": 0, "message": "Not found."})
        else:
            self.reply(200, handler(params))

    def reply(self, code, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        sys.stderr.write("portal: " + (format % args) + "\n")


class ProxyHandler(BaseHTTPRequestHandler):
    """Accepts CONNECT host:443 and terminates TLS with the stand-in's certificate."""
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        self.send_response(200, "Connection Established")
        self.end_headers()
        try:
            tls = self.server.tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as error:
            self.log_message("TLS handshake failed: %s", error)
        else:
            PortalHandler(tls, self.client_address, self.server)
            tls.close()
        self.close_connection = True

    def log_message(self, format, *args):
        sys.stderr.write("proxy: " + (format % args) + "\n")


def main(port, cert, key):
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), ProxyHandler)
    server.daemon_threads = True
    server.portal = Portal()
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    server.tls.set_alpn_protocols(["http/1.1"])
    server.serve_forever()


if __name__ == "__main__":
    main(*sys.argv[1:4])
