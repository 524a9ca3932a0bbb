#!/usr/bin/env python3
"""Stand-in for the update site https://updates.example, which can't be had here.

Serves DIR/version.json (read on each request; 404 while absent) and the download page over HTTPS
on port 443, with a self-signed certificate for updates.example that it makes at start, together
with DIR/trust.p12 (password changeit) for the JVM's javax.net.ssl.trustStore. DIR/ready appears
once it listens. Usage: update_site.py DIR
"""
import http.server, os, ssl, subprocess, sys

site = sys.argv[1]
os.makedirs(site, exist_ok=True)
key, cert, trust = (os.path.join(site, n) for n in ("key.pem", "cert.pem", "trust.p12"))
if not os.path.exists(trust):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=updates.example",
                    "-addext", "subjectAltName=DNS:updates.example", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "site", "-file", cert, "-storetype", "PKCS12",
                    "-keystore", trust, "-storepass", "changeit"], check=True, capture_output=True)


class Site(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = os.path.join(site, "version.json")
        if self.path == "/version.json" and os.path.exists(path):
            self.answer(200, "application/json", open(path, "rb").read())
        elif self.path == "/download":
            self.answer(200, "text/html", b"<html><body><h1>VelreRa downloads</h1></body></html>")
        else:
            self.answer(404, "text/plain", b"not found")

    def answer(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Site)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
open(os.path.join(site, "ready"), "w").close()
server.serve_forever()
