#!/usr/bin/env python3
"""Stand-in for the recipe server and the image server, which are not here.

GET /recipes?last_id=N answers the recipes of recipes.json whose id is above N, as a JSON array.
GET /recipes/appadmin/upload/images/NAME answers images/NAME as a PNG.
It listens on port 80 of this machine; the port can be given as the first argument.
hosts (beside this file) points images.example and localhost at this machine for the app's JVM.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
IMAGES = "/recipes/appadmin/upload/images/"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        image = os.path.join(HERE, "images", os.path.basename(url.path))
        if url.path == "/recipes":
            last_id = int(parse_qs(url.query).get("last_id", ["0"])[0])
            with open(os.path.join(HERE, "recipes.json"), encoding="utf-8") as f:
                recipes = [r for r in json.load(f) if r["id"] > last_id]
            self.answer("application/json; charset=utf-8", json.dumps(recipes, ensure_ascii=False).encode("utf-8"))
        elif url.path.startswith(IMAGES) and os.path.isfile(image):
            with open(image, "rb") as f:
                self.answer("image/png", f.read())
        else:
            self.send_error(404)

    def answer(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("", int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler).serve_forever()
