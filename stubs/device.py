# Stand-in for a serial-screen device (the device itself is not rebuilt); python3 standard library only.
# Usage: python3 stubs/device.py <port> [slots]  -> listens on 127.0.0.1:<port>, prints "ready" once listening.
# Keeps in memory, per slot (numbered from 1, default 4), the uploaded .eap package and the project password.
#   GET  /storage                                     -> {"slotCount": n, "slots": [{"slot", "used", "id", "name", "version"}]}
#   POST /upload?slot=&clearStorage=&password=  body: the .eap bytes -> 200 {"slot": n}; a package it cannot open -> 400
#   GET  /download?slot=&password=                    -> the source.zip held in the package; empty slot 404, wrong password 403
import io
import json
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

EAP_PASSWORD = b"1VF$+4(>Ey"
slots = {}  # slot number -> {"eap": bytes, "password": str, "project": dict}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url, query = self.parse()
        if url == "/storage":
            report = []
            for n in range(1, SLOT_COUNT + 1):
                entry = {"slot": n, "used": n in slots}
                if n in slots:
                    project = slots[n]["project"]
                    entry.update({k: project.get(k) for k in ("id", "name", "version")})
                report.append(entry)
            return self.answer(200, json.dumps({"slotCount": SLOT_COUNT, "slots": report}).encode(), "application/json")
        if url == "/download":
            held = slots.get(self.slot(query))
            if held is None:
                return self.answer(404, b"empty slot")
            if query.get("password", "") != held["password"]:
                return self.answer(403, b"wrong password")
            with zipfile.ZipFile(io.BytesIO(held["eap"])) as eap:
                return self.answer(200, eap.read("source.zip", pwd=EAP_PASSWORD), "application/zip")
        self.answer(404, b"not found")

    def do_POST(self):
        url, query = self.parse()
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if url != "/upload":
            return self.answer(404, b"not found")
        slot = self.slot(query)
        if slot is None:
            return self.answer(400, b"bad slot")
        try:
            with zipfile.ZipFile(io.BytesIO(body)) as eap:
                project = json.loads(eap.read("project", pwd=EAP_PASSWORD))
                eap.getinfo("source.zip")
        except (zipfile.BadZipFile, KeyError, RuntimeError, ValueError) as e:
            return self.answer(400, ("bad package: %s" % e).encode())
        if query.get("clearStorage") == "true":
            slots.clear()
        slots[slot] = {"eap": body, "password": query.get("password", ""), "project": project}
        self.answer(200, json.dumps({"slot": slot}).encode(), "application/json")

    def parse(self):
        url = urlparse(self.path)
        return url.path, {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}

    def slot(self, query):
        try:
            n = int(query.get("slot", ""))
        except ValueError:
            return None
        return n if 1 <= n <= SLOT_COUNT else None

    def answer(self, code, data, content_type="text/plain"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        print("%s %s %s" % (self.command, urlparse(self.path).path, args[1] if len(args) > 1 else ""), flush=True)


if __name__ == "__main__":
    SLOT_COUNT = int(sys.argv[2]) if len(sys.argv) > 2 else 4
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("ready", flush=True)
    server.serve_forever()
