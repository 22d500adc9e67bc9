#!/usr/bin/env python3
# Stand-in for the app's map web service (MyConfig "base_url"), which can't be had here.
# It answers the URLs the app asks by their path and query alone (the host is ignored: the app
# reaches it through the JVM's http.proxyHost/http.proxyPort), computes each answer from data.json
# beside it and the request, and keeps the accounts and photos the app adds in memory.
# Usage: python3 stubs/mapservice.py [PORT]   (0 or none: a free port; the port is printed first)
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
USERS = {}
PHOTOS = {}


def all_points():
	return [dict(p, cat=c) for c in DATA["categories"] for p in c["points"]]


def in_box(lat, lng, box):
	return box[0] <= lng <= box[2] and box[1] <= lat <= box[3]


def boxed(q):
	"""The riders' points and the lines in the asked box (min_x, min_y, max_x, max_y)."""
	box = [float(q[k]) for k in ("min_x", "min_y", "max_x", "max_y")]
	points = [p for p in DATA["my_points"] if in_box(p["lat"], p["lng"], box)]
	lines = [l for l in DATA["lines"] if any(in_box(c[0], c[1], box) for c in l["coords"])]
	return points, lines


def data_fast(q):
	points, lines = boxed(q)
	text = ";".join("%s,%s,%s,admin/icons/%s" % (p["id"], p["lat"], p["lng"], p["icon"]) for p in points)
	text += "\r\n" + ";".join(
		",".join([l["width"], l["color"]] + ["%s,%s" % (c[0], c[1]) for c in l["coords"]]) for l in lines)
	return text


def data_bound(q):
	points, lines = boxed(q)
	step = int(math.ceil(len(points) / float(DATA["max_points"]))) or 1
	return {"sampled": "1" if step > 1 else "0",
		"points": [{"id": p["id"], "lat": p["lat"], "lng": p["lng"], "style": "admin/icons/" + p["icon"]}
			for p in points[::step]],
		"lines": [{"style": l["color"], "width": l["width"], "coords": l["coords"]} for l in lines]}


def data_point(q):
	cats = [c for c in DATA["categories"] if c["id"] == q.get("cat_id")]
	return {"data": [{"id": p["id"], "description": p["description"], "icon": c["icon"], "lat": p["lat"],
		"lng": p["lng"]} for c in cats for p in c["points"]]}


def point_page(q, base):
	kind, _, pid = q.get("id", "").partition(":")
	if kind == "point":
		for p in all_points():
			if p["id"] == pid:
				return "<h1>%s</h1><p>%s</p>" % (p["cat"]["name"], p["description"])
	if kind == "my_point":
		for p in DATA["my_points"]:
			if p["id"] == pid:
				photo = "<img src='%sphotos/%s.jpg'>" % (base, pid) if pid in PHOTOS else ""
				return "<h1>My Point</h1><p>%s</p>%s" % (p["comment"], photo)
	return None


DIRECTIONS = ["north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"]


def routing(q, base):
	"""A straight leg from click to click2, a coordinate about every 25 m, and the tips for it."""
	a = [float(v) for v in q["click"].split(",")]
	b = [float(v) for v in q["click2"].split(",")]
	area = DATA["area"]
	inside = lambda p: area["min_lat"] <= p[0] <= area["max_lat"] and area["min_lng"] <= p[1] <= area["max_lng"]
	if not (inside(a) and inside(b)):
		return {"route": [], "coords": []}
	north = (b[0] - a[0]) * 111320.0
	east = (b[1] - a[1]) * 111320.0 * math.cos(math.radians(a[0]))
	dist = math.hypot(north, east)
	heading = DIRECTIONS[int(round(math.degrees(math.atan2(east, north)) % 360 / 45.0)) % 8]
	n = max(2, int(math.ceil(dist / 25.0)) + 1)
	coords = [[a[0] + (b[0] - a[0]) * i / (n - 1), a[1] + (b[1] - a[1]) * i / (n - 1)] for i in range(n)]
	icon = base + "admin/icons/arrow.png"
	route = [{"icon": icon, "tip": "Head %s for %d meters" % (heading, round(dist)), "index": "0"}]
	if n > 2:
		route.append({"icon": icon, "tip": "Continue %s" % heading, "index": "1-%d" % (n - 2)})
	route.append({"icon": icon, "tip": "You have arrived", "index": str(n - 1)})
	return {"route": route, "coords": coords}


class Handler(BaseHTTPRequestHandler):
	def log_message(self, *args):
		pass

	def answer(self, body, ctype="application/json", code=200):
		if isinstance(body, (dict, list)):
			body = json.dumps(body)
		if isinstance(body, str):
			body = body.encode("utf-8")
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def route(self, upload=None):
		url = urlsplit(self.path)
		q = {k: v[0] for k, v in parse_qs(url.query).items()}
		base = url.path[:url.path.rfind("/") + 1]
		if base.endswith("/admin/"):
			base = base[:-len("admin/")]
		base = "%s://%s%s" % (url.scheme or "http", url.netloc or self.headers.get("Host", ""), base)
		name = url.path.rsplit("/", 1)[-1]
		op = q.get("op")
		if "/admin/icons/" in url.path:
			path = os.path.join(HERE, "icons", os.path.basename(name))
			if os.path.isfile(path):
				return self.answer(open(path, "rb").read(), "image/png")
		elif "/photos/" in url.path and name[:-4] in PHOTOS:
			return self.answer(PHOTOS[name[:-4]], "image/jpeg")
		elif name == "index.php" and q.get("act") == "auto_ecg_load_project":
			if q.get("id") == DATA["project"]["id"]:
				return self.answer(DATA["project"])
		elif name == "ajax.php" and q.get("ss_proj_id", DATA["project"]["id"]) == DATA["project"]["id"]:
			if op == "ecg-data-fast":
				return self.answer(data_fast(q), "text/plain")
			if op == "ecg-data-bound":
				return self.answer(data_bound(q))
			if op == "ecg-data-category":
				return self.answer({"data": [{"id": c["id"], "name": c["name"], "icon": c["icon"]}
					for c in DATA["categories"]]})
			if op == "ecg-data-point":
				return self.answer(data_point(q))
			if op in DATA["pages"]:
				return self.answer(DATA["pages"][op], "text/html")
			if op == "ecg-point-detail" and point_page(q, base) is not None:
				return self.answer(point_page(q, base), "text/html")
			if op == "ecg-routing-mobile":
				return self.answer(routing(q, base))
			if op == "ecg-add-user" and "@" in q.get("email", ""):
				USERS[q["email"]] = {"id": str(len(USERS) + 1), "email": q["email"]}
				return self.answer(USERS[q["email"]])
			if op == "ecg-add-photo" and upload and "@" in q.get("email", ""):
				pid = str(max(int(p["id"]) for p in DATA["my_points"]) + 1)
				point = {"id": pid, "lat": float(q["lat"]), "lng": float(q["lng"]), "icon": "photo.png",
					"comment": q.get("comment", ""), "email": q["email"]}
				DATA["my_points"].append(point)
				PHOTOS[pid] = upload
				return self.answer({k: point[k] for k in ("id", "icon", "lat", "lng")})
		self.answer("not found", "text/plain", 404)

	def do_GET(self):
		self.route()

	def do_POST(self):
		self.route(self.rfile.read(int(self.headers.get("Content-Length", "0"))))


if __name__ == "__main__":
	server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
	print(server.server_address[1], flush=True)
	server.serve_forever()
