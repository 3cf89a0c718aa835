#!/usr/bin/env python3
"""Stand-in for the servers that the app names, which cannot be had here (stubs/hosts maps their names to
127.0.0.1; run it through stubs/serve). One HTTP server on 127.0.0.1:80 serves, by the request's Host:
- www.hikedata.example/getData.php?master=USER&lang=LANG&action=...  (the data server, from data/USER/LANG/):
  getDb (the trails SQLite file, built from trails.sql), checkUpdateDb&dbSize=..&dbTime=yyyyMMddHHmmss
  (1 when the client's file differs from this one, else 0), getImages / getKmzs / getProfiles (zip archives of
  a picture per trail, <id>.kmz per trail from kml/<id>.kml with its icons, <id>.png altitude profile per trail),
  getUpdates&date=..&ids=.. (JSON for JsonDownload: trails created after date, and the given ids it lacks);
- mobile.mapservice.example/tracker/index.php?action=getLastPositions&project_id=ID: GeoJSON of the vehicles in
  data/tracker/ID.json, each moving along its route as time passes;
- media.example/gpxm.php?trailid=ID: data/gpxm/ID.gpxm, and the PNG images that its media name;
- tiles.example, mc1.mapservice.example, tile.openstreetmap.org: a plain PNG for any .../zoom/x/y.png;
- any other file under www/HOST/ (the web pages).
The SQLite files, zips and PNGs are made at start, in memory and in a temporary folder.
"""
import io, json, math, os, re, shutil, signal, sqlite3, struct, sys, tempfile, time, zipfile, zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, WWW = os.path.join(HERE, "data"), os.path.join(HERE, "www")
KML = "{http://www.opengis.net/kml/2.2}"
TILE_HOSTS = ("tiles.example", "mc1.mapservice.example", "tile.openstreetmap.org")


def png(w, h, rows, alpha=False):
    """rows: h byte strings of w RGB (or RGBA) pixels."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + r for r in rows)
    head = struct.pack(">IIBBBBB", w, h, 8, 6 if alpha else 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", head) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def plain(w, h, colour, border=None):
    """A picture of one colour with a 2-pixel border of another."""
    px, bx = bytes(colour), bytes(border or colour)
    edge, middle = bx * w, bx * 2 + px * (w - 4) + bx * 2
    return png(w, h, [edge if y < 2 or y >= h - 2 else middle for y in range(h)], len(colour) == 4)


def chart(alts, w, h, sky, ground):
    """The altitudes along a track drawn as a filled profile: sky above, ground below."""
    lo, hi = min(alts), max(alts)
    span = (hi - lo) or 1
    tops = []
    for x in range(w):
        f = x * (len(alts) - 1) / (w - 1)
        i = min(int(f), len(alts) - 2) if len(alts) > 1 else 0
        a = alts[i] + (alts[min(i + 1, len(alts) - 1)] - alts[i]) * (f - i)
        tops.append(int(h - 6 - (a - lo) / span * (h * 0.7)))
    rows = [b"".join(bytes(ground if y >= tops[x] else sky) for x in range(w)) for y in range(h)]
    return png(w, h, rows)


def track(path):
    """(lon, lat, alt) of the LineStrings of a KML file, and the icon hrefs it names."""
    root = ET.parse(path).getroot()
    pts = []
    for c in root.iter(KML + "LineString"):
        for t in c.find(KML + "coordinates").text.split():
            v = [float(n) for n in t.split(",")]
            pts.append((v[0], v[1], v[2] if len(v) > 2 else 0.0))
    return pts, [e.text.strip() for e in root.iter(KML + "href")]


def zipped(files):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in files.items():
            z.writestr(name, data)
    return buf.getvalue()


def build(tmp):
    """Each data set data/MASTER/LANG: its SQLite file and its three archives."""
    sets = {}
    for master in sorted(os.listdir(DATA)):
        for lang in sorted(os.listdir(os.path.join(DATA, master))):
            src = os.path.join(DATA, master, lang)
            if not os.path.isfile(os.path.join(src, "trails.sql")):
                continue
            db = os.path.join(tmp, "%s_%s.sqlite" % (master, lang))
            con = sqlite3.connect(db)
            with open(os.path.join(src, "trails.sql"), encoding="utf-8") as f:
                con.executescript(f.read())
            trails = con.execute("select id_point_interet, picture from Trail").fetchall()
            con.close()
            images, kmzs, profiles = {}, {}, {}
            for tid, picture in trails:
                kml = os.path.join(src, "kml", "%s.kml" % tid)
                pts, hrefs = track(kml)
                alts = [p[2] for p in pts] or [0.0]
                images[picture] = chart(alts, 320, 200, (135, 190, 235), (70, 120, 60))
                profiles["%s.png" % tid] = chart(alts, 480, 160, (255, 255, 255), (90, 160, 90))
                files = {"doc.kml": open(kml, "rb").read()}
                for href in hrefs:
                    files[href] = plain(32, 32, (230, 80, 40), (255, 255, 255))
                kmzs["%s.kmz" % tid] = zipped(files)
            sets[(master, lang)] = {"db": db, "getImages": zipped(images), "getKmzs": zipped(kmzs),
                                    "getProfiles": zipped(profiles)}
    return sets


def media_images():
    """A PNG for each image that a media of a GPXm file names on media.example."""
    found = {}
    for name in os.listdir(os.path.join(DATA, "gpxm")):
        text = open(os.path.join(DATA, "gpxm", name), encoding="utf-8").read()
        for url in re.findall(r"<url>\s*http://media\.example(/\S+\.png)\s*</url>", text):
            found[url] = plain(160, 120, (200, 170, 120), (90, 60, 30))
    return found


def positions(project, now):
    """GeoJSON of the vehicles of a project: each goes along its route and back in its number of minutes."""
    path = os.path.join(DATA, "tracker", "%s.json" % project)
    features = []
    if re.fullmatch(r"\w+", project) and os.path.isfile(path):
        for v in json.load(open(path, encoding="utf-8"))["vehicles"]:
            route = v["route"] + v["route"][-2::-1]
            legs = [math.hypot(b[0] - a[0], b[1] - a[1]) for a, b in zip(route, route[1:])]
            d = (now / (v["minutes"] * 60.0)) % 1.0 * sum(legs)
            i = 0
            while i < len(legs) - 1 and d > legs[i]:
                d -= legs[i]
                i += 1
            f = d / legs[i] if legs[i] else 0.0
            a, b = route[i], route[i + 1]
            features.append({"type": "Feature", "id": v["id"],
                             "geometry": {"type": "Point", "coordinates": [round(a[0] + (b[0] - a[0]) * f, 6),
                                                                           round(a[1] + (b[1] - a[1]) * f, 6)]},
                             "properties": {"color": v["color"], "title": v["title"]}})
    return {"type": "FeatureCollection", "features": features}


def tile(host, path, x, y):
    """A plain tile: base layers opaque in a colour of their own, chequered by x+y; overlays a frame only."""
    seed = zlib.crc32((host + path).encode())
    colour = [150 + (seed >> s) % 90 for s in (0, 8, 16)]
    if host == "mc1.mapservice.example" or "/opr/" in path:
        return plain(256, 256, (0, 0, 0, 0), tuple(c - 120 for c in colour) + (200,))
    if (x + y) % 2:
        colour = [c - 20 for c in colour]
    return plain(256, 256, tuple(colour), tuple(c - 40 for c in colour))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.do_GET()

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        m = re.search(r"/\d+/(\d+)/(\d+)\.png$", url.path)
        if host == "www.hikedata.example" and url.path == "/getData.php":
            self.data(q)
        elif host == "mobile.mapservice.example" and url.path == "/tracker/index.php" \
                and q.get("action") == "getLastPositions":
            self.send(json.dumps(positions(q.get("project_id", ""), time.time())).encode(), "application/json")
        elif host == "media.example" and url.path == "/gpxm.php":
            self.file(os.path.join(DATA, "gpxm"), q.get("trailid", "") + ".gpxm", "application/gpx+xml")
        elif host == "media.example" and url.path in IMAGES:
            self.send(IMAGES[url.path], "image/png")
        elif host in TILE_HOSTS and m:
            self.send(tile(host, url.path[:m.start()], *map(int, m.groups())), "image/png")
        else:
            self.file(os.path.join(WWW, host), url.path.lstrip("/"), None)

    def data(self, q):
        ds = SETS.get((q.get("master"), q.get("lang")))
        action = q.get("action")
        if ds is None:
            return self.send_error(404)
        if action == "getDb":
            self.send(open(ds["db"], "rb").read(), "application/octet-stream")
        elif action == "checkUpdateDb":
            own = os.stat(ds["db"])
            stamp = time.strftime("%Y%m%d%H%M00", time.localtime(own.st_mtime))
            differs = q.get("dbSize") != str(own.st_size) or q.get("dbTime", "") < stamp
            self.send(b"1" if differs else b"0", "text/plain")
        elif action in ("getImages", "getKmzs", "getProfiles"):
            self.send(ds[action], "application/zip")
        elif action == "getUpdates":
            con = sqlite3.connect(ds["db"])
            con.row_factory = sqlite3.Row
            rows = [dict(r) for r in con.execute("select * from Trail where created > ?", (q.get("date", ""),))]
            have = {str(r[0]) for r in con.execute("select id_point_interet from Trail")}
            con.close()
            gone = [i.strip() for i in q.get("ids", "").split(",") if i.strip() and i.strip() not in have]
            self.send(json.dumps({"update": rows, "delete": [",".join(gone)]}).encode(), "application/json")
        else:
            self.send_error(404)

    def file(self, folder, name, kind):
        path = os.path.realpath(os.path.join(folder, name))
        if not path.startswith(os.path.realpath(folder) + os.sep) or not os.path.isfile(path):
            return self.send_error(404)
        if kind is None:
            kind = {".html": "text/html; charset=utf-8", ".png": "image/png"}.get(os.path.splitext(path)[1],
                                                                                 "application/octet-stream")
        self.send(open(path, "rb").read(), kind)

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    TMP = tempfile.mkdtemp(prefix="stubs-")
    try:
        SETS, IMAGES = build(TMP), media_images()
        signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
        server = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
        server.daemon_threads = True
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(TMP, ignore_errors=True)
