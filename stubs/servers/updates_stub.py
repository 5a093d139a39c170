"""Stands in for the update feed (BuildInfo updateUrl, read by the desktop Updater) on 127.0.0.1:8794:
GET /latest.json -> {"version": "1.0.1", "url": <this server>/YVoice-1.0.1.msi}, one version newer than the
run's build.properties (1.0.0), and that installer: a small generated placeholder file, not a real installer.
Run: python3 updates_stub.py [port]"""
import hashlib
import sys

from web import Handler, serve

VERSION = "1.0.1"
NAME = "YVoice-%s.msi" % VERSION
# 64 KiB: a plain header line, then repeatable bytes, so a download can be checked byte for byte.
INSTALLER = (b"YVoice %s installer placeholder (update feed stand-in)\n" % VERSION.encode() +
             b"".join(hashlib.sha256(b"%d" % i).digest() for i in range(2048)))[:65536]


def latest(h):
    return {"version": VERSION, "url": "http://127.0.0.1:%d/%s" % (h.server.server_port, NAME)}


def installer(h):
    h.send(200, INSTALLER, "application/x-msi", [("Content-Disposition", "attachment; filename=" + NAME)])


class Updates(Handler):
    routes = {("GET", "/latest.json"): latest, ("GET", "/" + NAME): installer, ("HEAD", "/" + NAME): installer}


if __name__ == "__main__":
    serve(Updates, int(sys.argv[1]) if len(sys.argv) > 1 else 8794)
