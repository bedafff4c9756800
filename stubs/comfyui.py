#!/usr/bin/env python3
"""
Plain stand-in for a ComfyUI image server (a graph-based renderer), written only from the calls the
app's ComfyUIClient makes. POST /prompt checks the workflow graph (known node types, every link
[node, slot] naming a node in the graph and one of its outputs); the job "renders" after --delay
seconds, and /view then serves a PNG of the EmptyLatentImage size, in one solid colour taken from a
hash of the positive prompt text. State is in memory. Python 3 standard library only.

    python3 stubs/comfyui.py --port 8188 [--host 127.0.0.1] [--delay 1.0]
"""
import argparse, hashlib, json, platform, re, secrets, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Node types this renderer knows, with how many outputs each has (links name one of these slots).
OUTPUTS = {"CheckpointLoaderSimple": 3, "CLIPTextEncode": 1, "EmptyLatentImage": 1, "KSampler": 1,
           "VAEDecode": 1, "SaveImage": 0}
ARGS, STARTED = None, time.time()
lock = threading.RLock()
jobs = {}      # prompt_id -> {queued, graph, outputs}
images = {}    # filename -> (width, height, rgb)
counter = [0]


class Invalid(Exception):
    pass


def is_link(v):
    return isinstance(v, list) and len(v) == 2 and isinstance(v[0], str) and isinstance(v[1], int)


def validate(graph):
    """Returns {node_id: [messages]} for every problem in the graph (empty when it is fine)."""
    errs = {}
    if not isinstance(graph, dict) or not graph:
        raise Invalid("The prompt is not a non-empty graph of nodes.")
    for nid, node in graph.items():
        cls = node.get("class_type") if isinstance(node, dict) else None
        inputs = node.get("inputs") if isinstance(node, dict) else None
        if cls not in OUTPUTS:
            errs.setdefault(nid, []).append(f"Node {nid}: unknown node type {cls!r}.")
            continue
        for name, v in (inputs or {}).items():
            if not is_link(v):
                continue
            src = graph.get(v[0])
            if not isinstance(src, dict):
                errs.setdefault(nid, []).append(
                    f"Node {nid} ({cls}) input '{name}' links to node '{v[0]}', which is not in the graph.")
            elif not 0 <= v[1] < OUTPUTS.get(src.get("class_type"), 0):
                errs.setdefault(nid, []).append(
                    f"Node {nid} ({cls}) input '{name}' links to output {v[1]} of node '{v[0]}', which has no such output.")
        if cls == "EmptyLatentImage":
            w, h = (inputs or {}).get("width"), (inputs or {}).get("height")
            if not all(isinstance(x, int) and 16 <= x <= 8192 for x in (w, h)):
                errs.setdefault(nid, []).append(f"Node {nid}: width and height must be whole numbers from 16 to 8192.")
    for need, why in (("SaveImage", "Prompt has no outputs"), ("EmptyLatentImage", "Prompt has no image size")):
        if not errs and not any(n.get("class_type") == need for n in graph.values()):
            raise Invalid(f"{why}: the graph needs a {need} node.")
    return errs


def follow(graph, nid, *path):
    """Walks input links from node nid along the named inputs; returns the node reached (or None)."""
    for name in path:
        v = (graph.get(nid) or {}).get("inputs", {}).get(name)
        if not is_link(v):
            return None
        nid = v[0]
    return graph.get(nid)


def render(graph):
    """The outputs of every SaveImage node: one image each, sized and coloured from its sampler's inputs."""
    outputs = {}
    for nid, node in graph.items():
        if node["class_type"] != "SaveImage":
            continue
        latent = follow(graph, nid, "images", "samples", "latent_image") or \
            next(n for n in graph.values() if n["class_type"] == "EmptyLatentImage")
        positive = follow(graph, nid, "images", "samples", "positive") or {}
        text = str(positive.get("inputs", {}).get("text", ""))
        rgb = hashlib.sha256(text.encode()).digest()[:3]
        with lock:
            counter[0] += 1
            name = f"{node['inputs'].get('filename_prefix', 'ComfyUI')}_{counter[0]:05d}_.png"
            images[name] = (latent["inputs"]["width"], latent["inputs"]["height"], rgb)
        outputs[nid] = {"images": [{"filename": name, "subfolder": "", "type": "output"}]}
    return outputs


def png(width, height, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = (b"\x00" + rgb * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 6)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    server_version = "ComfyStub/1"

    def log_message(self, *a):
        pass

    def answer(self, status, obj, ctype="application/json"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/system_stats":
            return self.answer(200, {"system": {"os": platform.system(), "python_version": sys.version.split()[0],
                                                "uptime_sec": int(time.time() - STARTED), "jobs": len(jobs)},
                                     "devices": [{"name": "cpu (stand-in)", "type": "cpu"}]})
        m = re.fullmatch(r"/history/([^/]+)", url.path)
        if m:
            with lock:   # empty until the job has had its --delay; rendered once, on the first poll after
                job = jobs.get(m.group(1))
                if job and time.time() - job["queued"] >= ARGS.delay and job["outputs"] is None:
                    job["outputs"] = render(job["graph"])
            if not job or job["outputs"] is None:
                return self.answer(200, {})
            return self.answer(200, {m.group(1): {"prompt": [job["number"], m.group(1), job["graph"], {}, []],
                                                  "outputs": job["outputs"],
                                                  "status": {"status_str": "success", "completed": True}}})
        if url.path == "/view":
            q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            img = images.get(q.get("filename", ""))
            if img is None or q.get("subfolder", "") != "" or q.get("type", "output") != "output":
                return self.answer(404, {"error": {"message": "no such image"}})
            return self.answer(200, png(*img), "image/png")
        self.answer(404, {"error": {"message": f"no such endpoint: GET {url.path}"}})

    def do_POST(self):
        if urlsplit(self.path).path != "/prompt":
            return self.answer(404, {"error": {"message": f"no such endpoint: POST {self.path}"}})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            graph = body.get("prompt")
            errs = validate(graph)
        except (ValueError, AttributeError, Invalid) as e:
            msg = str(e) if isinstance(e, Invalid) else "The body is not a JSON object with a prompt."
            return self.answer(400, {"error": {"type": "invalid_prompt", "message": msg}, "node_errors": {}})
        if errs:
            first = next(iter(errs.values()))[0]
            node_errors = {nid: {"errors": [{"message": m} for m in ms], "class_type": graph[nid].get("class_type") if isinstance(graph[nid], dict) else None}
                           for nid, ms in errs.items()}
            return self.answer(400, {"error": {"type": "prompt_outputs_failed_validation", "message": first},
                                     "node_errors": node_errors})
        pid = secrets.token_hex(16)
        with lock:
            jobs[pid] = {"queued": time.time(), "graph": graph, "outputs": None, "number": len(jobs),
                         "client_id": body.get("client_id", "")}
        self.answer(200, {"prompt_id": pid, "number": jobs[pid]["number"], "node_errors": {}})


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="In-memory stand-in for a ComfyUI server.")
    ap.add_argument("--port", type=int, default=8188)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--delay", type=float, default=1.0, help="seconds before a queued job has outputs")
    ARGS = ap.parse_args()
    srv = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    srv.daemon_threads = True
    print(f"listening on {srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
