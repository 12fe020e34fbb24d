#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here: not the real server.

HTTPS on this machine (https://localhost:8443/, the host that the app's server_url names), with the
self-signed certificate in localhost.p12 that the app's JVM trusts. It answers from data.json, read
again on every call, so an edit shows at once:
  GET  /vt1_api.php  [{"vt": <data "vt">}], the newest versionCode
  POST /ad2_api.php  <data "ads">, the full-screen ads, for the JSON body {"ad_api": "1"}
  GET  /             the main page, showing the rid it was opened with
  GET  /<name>.png   an image of this folder, such as the ad
What the data can't answer gets an HTTP error. Start: python3 stubs/backend.py [port]
"""
import html
import json
import os
import ssl
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def data():
    with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as file:
        return json.load(file)


class Backend(BaseHTTPRequestHandler):

    def answer(self, status, body, content_type='application/json; charset=utf-8'):
        body = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        image = os.path.join(HERE, os.path.basename(url.path))
        if url.path == '/vt1_api.php':
            version = data().get('vt')
            if not isinstance(version, int):
                return self.answer(500, '{"error": "data.json has no integer vt"}')
            self.answer(200, json.dumps([{'vt': version}]))
        elif url.path == '/':
            rid = parse_qs(url.query).get('rid', [''])[0]
            self.answer(200, '<html><body><h1>Main page</h1><p>rid=%s</p></body></html>' % html.escape(rid),
                        'text/html; charset=utf-8')
        elif url.path.endswith('.png') and os.path.isfile(image):
            with open(image, 'rb') as file:
                self.answer(200, file.read(), 'image/png')
        else:
            self.answer(404, '{"error": "not found"}')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if urlsplit(self.path).path != '/ad2_api.php':
            return self.answer(404, '{"error": "not found"}')
        try:
            asked = json.loads(body)
        except ValueError:
            asked = None
        if asked != {'ad_api': '1'}:
            return self.answer(400, '{"error": "the body must be {\\"ad_api\\": \\"1\\"}"}')
        ads = data().get('ads')
        if not isinstance(ads, list):
            return self.answer(500, '{"error": "data.json has no list ads"}')
        self.answer(200, json.dumps(ads))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    with tempfile.NamedTemporaryFile(suffix='.pem') as pem:
        subprocess.run(['openssl', 'pkcs12', '-in', os.path.join(HERE, 'localhost.p12'), '-nodes',
                        '-passin', 'pass:changeit', '-out', pem.name], check=True, capture_output=True)
        context.load_cert_chain(pem.name)
    server = ThreadingHTTPServer(('127.0.0.1', port), Backend)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('backend stand-in on https://localhost:%d/' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
