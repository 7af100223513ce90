#!/usr/bin/env python3
"""Stand-ins for the maker's update server and licence server, which can't be had here.

update server (https://updates.example, on 127.0.0.2:443):
    GET /download/kiosk/info  {"available", "version"} of the kiosk file hosted in --files, the
                              version read from its name (...-Kiosk-X.Y.Z.apk)
    GET /download/kiosk       that file
licence server (https://license.example, on 127.0.0.3:443):
    POST /api/v1/activate, /api/v1/check  always refuse, with an error that the app shows

stubs/hosts maps the two names to these addresses. A self-signed certificate for both names and a
PKCS12 trust store holding it (password melratro) are made in --dir when missing; the JVM is
pointed at them with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12
-Djavax.net.ssl.trustStorePassword=melratro. Runs as root (port 443).

Run: python3 stubs/servers.py --dir target/stubs --files stubs/updates
"""
import argparse
import json
import os
import re
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NAMES = {"updates.example": "127.0.0.2", "license.example": "127.0.0.3"}
KIOSK_FILE = re.compile(r"-Kiosk-(\d+(?:\.\d+)*)\.apk$")


def make_certificate(folder):
    os.makedirs(folder, exist_ok=True)
    cert, key, trust = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    if not os.path.exists(trust):
        san = ",".join("DNS:" + n for n in NAMES)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=updates.example", "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-ins", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "melratro"],
                       check=True, capture_output=True)
    return cert, key


class Handler(BaseHTTPRequestHandler):
    files = "."

    def log_message(self, *args):
        pass

    def send(self, status, data, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def kiosk_file(self):
        """The hosted kiosk file, the newest version first; None when nothing is hosted."""
        apks = [f for f in os.listdir(self.files) if f.endswith(".apk")] if os.path.isdir(self.files) else []
        if not apks:
            return None, ""
        def version(f):
            m = KIOSK_FILE.search(f)
            return tuple(int(p) for p in m.group(1).split(".")) if m else ()
        best = max(apks, key=version)
        m = KIOSK_FILE.search(best)
        return os.path.join(self.files, best), m.group(1) if m else ""

    def do_GET(self):
        path, version = self.kiosk_file()
        if self.path == "/download/kiosk/info":
            self.send(200, json.dumps({"available": path is not None, "version": version}).encode())
        elif self.path == "/download/kiosk" and path:
            with open(path, "rb") as f:
                self.send(200, f.read(), "application/vnd.android.package-archive")
        else:
            self.send(404, b'{"error": "not found"}')

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path in ("/api/v1/activate", "/api/v1/check"):
            print("Licence request refused: " + self.path, flush=True)
            self.send(200, json.dumps({"ok": False, "error": "License refused: this stand-in license server "
                                       "issues no licenses."}).encode())
        else:
            self.send(404, b'{"error": "not found"}')


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--dir", default="target/stubs", help="where the certificate and trust store go")
    ap.add_argument("--files", default="stubs/updates", help="the folder of hosted kiosk files")
    args = ap.parse_args()
    cert, key = make_certificate(args.dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    Handler.files = args.files
    for name, address in NAMES.items():
        server = ThreadingHTTPServer((address, 443), Handler)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        threading.Thread(target=server.serve_forever, daemon=True).start()
        print("%s stand-in at https://%s (%s:443)" % (name.split(".")[0], name, address), flush=True)
    print("Stand-ins ready; they stop at the end of their input (Ctrl-D)", flush=True)
    sys.stdin.read()


if __name__ == "__main__":
    main()
