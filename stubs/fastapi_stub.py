"""Stand-in for the FastAPI inference server of mllink (the real one is an ML image server, not in
this repository). It edits no image: it serves the four endpoints that HttpInferenceClient calls
and copies imagePath to resultPath.

    python3 stubs/fastapi_stub.py [port, default 8000] [--token TOKEN]
"""
import argparse
import json
import os
import shutil
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

POSTS = ("/internal/background/remove", "/internal/background/generate", "/internal/text/remove")


class Handler(BaseHTTPRequestHandler):
    token = ""

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.token and self.headers.get("X-Internal-Token") != self.token:
            self.answer(401, {"code": "UNAUTHORIZED", "message": "invalid X-Internal-Token"})
            return False
        return True

    def do_GET(self):
        if self.path != "/internal/version":
            return self.answer(404, {"code": "NOT_FOUND", "message": self.path})
        if self.authorized():
            self.answer(200, {"name": "mllink-inference-stub", "version": "0.0.0", "provider": "stub"})

    def do_POST(self):
        if self.path not in POSTS:
            return self.answer(404, {"code": "NOT_FOUND", "message": self.path})
        started = time.monotonic()
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if not self.authorized():
            return
        image_path, result_path = req.get("imagePath"), req.get("resultPath")
        if not image_path or not os.path.isfile(image_path):
            return self.answer(400, {"code": "INVALID_IMAGE", "message": "image not found: %s" % image_path})
        os.makedirs(os.path.dirname(result_path) or ".", exist_ok=True)
        shutil.copyfile(image_path, result_path)
        self.answer(200, {"resultImageId": req.get("resultImageId"),
                          "elapsedMs": int((time.monotonic() - started) * 1000),
                          "provider": "stub",
                          "message": "copied " + self.path})


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("port", nargs="?", type=int, default=8000)
    parser.add_argument("--token", default="")
    args = parser.parse_args()
    Handler.token = args.token
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
