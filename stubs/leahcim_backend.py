#!/usr/bin/env python3
"""
Plain stand-in for the Leahcim app's own backend: an assistant that chats, relays commands to other
machines (find my phone, speak, lost mode), runs the house alarm, keeps approval requests that need
a signed yes, hands work to a delegate, and signs people in. Written only from the calls the app's
LeahcimClient makes. Everything lives in memory and is lost when the process ends; every answer is
computed from the request and that state. Python 3 standard library only.

    python3 stubs/leahcim_backend.py --port 8765 [--host 127.0.0.1] [--reply-delay 0.3]
                                     [--token T] [--alarm-pin 1234] [--owner-code 123456]
                                     [--missing /send] [--missing /stream]

Control endpoints for tests live under /_stub/ (see the bottom of the route list); they never need
the bearer token.
"""
import argparse, base64, hashlib, hmac, json, math, os, queue, re, secrets, struct, sys, threading, time
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

ARGS = None
lock = threading.RLock()   # guards every piece of state below
clock_offset = 0.0         # moved forward by POST /_stub/advance

APPROVAL_TTL, COMMAND_TTL, KEY_LOCK_TTL = 900, 600, 600
ALARM_TRIES, ALARM_LOCK = 3, 300
RECOVERY_WAIT, RECOVERY_CONFIRM_AGE, RECOVERY_TRIES, RECOVERY_LOCK = 1800, 6 * 3600, 5, 3600
DELEGATE_SESSION = 24 * 3600
ALARM_ACTIONS = {"disarm": "disarmed", "arm_away": "armed_away", "arm_home": "armed_home", "arm_night": "armed_night"}

password = None            # (salt, hash) once /set-password ran
unlock_tokens = set()      # handed out by /unlock and /set-password; a changed password voids them
users = {}                 # username -> {role, salt, hash}
user_tokens = {}           # token -> username
convs = {}                 # id -> {id, title, messages:[{sender,text}], received:[...], updated}
pending_replies = {}       # message_id -> Pending
streams = set()            # one queue per connected /stream
approvals, decided = {}, []
approval_key, key_lock_until = None, 0.0
commands, queues, reports = {}, {}, []   # id -> command; target -> [ids]; reports received
heartbeats, locations = [], []
files = {}                 # name -> {data, kind, mtime}
alarm = {"state": "disarmed", "wrong": 0, "locked_until": 0.0}
dlg = {"enabled": True, "code": None, "session_until": 0.0, "fingerprint": "", "pending_key": "",
       "pending_fp": "", "key": "", "recovery": None, "wrong": 0, "locked_until": 0.0, "fixes": []}

def now():
    return time.time() + clock_offset

class Reply(Exception):
    """Raised by a handler to answer at once with a status and a JSON body."""
    def __init__(self, status, **body):
        self.status, self.body = status, body

class Raw:
    def __init__(self, data, ctype):
        self.data, self.ctype = data, ctype

ROUTES = []

def route(method, pattern, locked=True):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern + r"\Z"), fn, locked))
        return fn
    return deco

def hash_pw(pw, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", pw.encode(), salt, 20_000)

def pw_ok(stored, pw):
    return stored is not None and hmac.compare_digest(hash_pw(pw, stored[0])[1], stored[1])

def fingerprint(text):
    h = hashlib.sha256(text.encode()).hexdigest()[:16].upper()
    return " ".join(h[i:i + 4] for i in range(0, 16, 4))

def norm_fp(fp):
    return re.sub(r"[^0-9A-F]", "", str(fp).upper())

def six_digits():
    return f"{secrets.randbelow(10**6):06d}"

def need(body, *keys):
    """The named string fields of a JSON body, each required to be non-blank."""
    vals = [str(body.get(k) or "").strip() for k in keys]
    missing = [k for k, v in zip(keys, vals) if not v]
    if missing:
        raise Reply(400, detail="missing " + ", ".join(missing))
    return vals if len(vals) > 1 else vals[0]

def require_admin(req, what):
    name = user_tokens.get(req.headers.get("X-User-Token", ""))
    if name not in users or users[name]["role"] != "admin":
        raise Reply(403, detail=f"Only the admin can {what}. Log in as the admin under Account.")
    return name

# ---------------------------------------------------------------- health, lock, accounts

@route("GET", "/health")
def health(req):
    return {"status": "ok", "auth_configured": password is not None, "accounts_configured": bool(users)}

@route("POST", "/unlock")
def unlock(req):
    if password is None:
        raise Reply(409, detail="no password is set yet; use /set-password")
    if not pw_ok(password, str(req.body.get("passphrase", ""))):
        raise Reply(401, detail="wrong passphrase")
    return new_unlock_token()

def new_unlock_token():   # nothing is gated on having one, but a token not handed out is refused
    tok = secrets.token_urlsafe(24)
    unlock_tokens.add(tok)
    return {"unlock_token": tok}

@route("POST", "/set-password")
def set_password(req):
    global password
    new = need(req.body, "passphrase")
    if password is not None and not pw_ok(password, str(req.body.get("current") or "")):
        raise Reply(401, detail="the current password does not match")
    password = hash_pw(new)
    unlock_tokens.clear()
    return new_unlock_token()

def login_reply(name):
    tok = secrets.token_urlsafe(24)
    user_tokens[tok] = name
    return {"username": name, "role": users[name]["role"], "token": tok}

def add_user(name, pw, role):
    if name in users:
        raise Reply(409, detail=f"user {name} already exists")
    salt, h = hash_pw(pw)
    users[name] = {"role": role, "salt": salt, "hash": h}

@route("POST", "/auth/bootstrap")
def bootstrap(req):
    if users:
        raise Reply(409, detail="accounts already exist; log in instead")
    name, pw = need(req.body, "username", "password")
    add_user(name, pw, "admin")
    return login_reply(name)

@route("POST", "/auth/login")
def login(req):
    name, pw = need(req.body, "username", "password")
    u = users.get(name)
    if not u or not pw_ok((u["salt"], u["hash"]), pw):
        raise Reply(401, detail="wrong username or password")
    return login_reply(name)

@route("GET", "/auth/users")
def list_users(req):
    require_admin(req, "list accounts")
    return {"users": [{"username": n, "role": u["role"]} for n, u in sorted(users.items())]}

@route("POST", "/auth/users")
def create_user(req):
    require_admin(req, "create accounts")
    name, pw = need(req.body, "username", "password")
    add_user(name, pw, str(req.body.get("role") or "user"))
    return {"username": name, "role": users[name]["role"]}

@route("POST", "/auth/users/delete")
def delete_user(req):
    me = require_admin(req, "delete accounts")
    name = need(req.body, "username")
    if name == me:
        raise Reply(400, detail="you cannot delete your own account")
    if users.pop(name, None) is None:
        raise Reply(404, detail=f"no user {name}")
    for t in [t for t, n in user_tokens.items() if n == name]:
        del user_tokens[t]
    return {"deleted": name}

# ---------------------------------------------------------------- conversations and chat

def conv(cid, title=None):
    if cid not in convs:
        convs[cid] = {"id": cid, "title": title or f"Chat {cid}", "messages": [], "received": [], "updated": now()}
    return convs[cid]

@route("GET", "/conversations")
def list_convs(req):
    ordered = sorted(convs.values(), key=lambda c: -c["updated"])
    return {"conversations": [{"id": c["id"], "title": c["title"], "restricted": False} for c in ordered]}

@route("POST", "/conversations")
def new_conv(req):
    c = conv(secrets.token_hex(6), str(req.body.get("title") or "").strip() or "New chat")
    return {"conversation": {"id": c["id"], "title": c["title"]}}

@route("POST", "/conversations/title")
def set_title(req):
    cid, title = need(req.body, "conversation_id", "title")
    c = conv(cid)
    c["title"], c["updated"] = title, now()
    return {"conversation": {"id": cid, "title": title}}

@route("GET", "/export")
def export(req):
    return {"chats": [{"id": c["id"], "title": c["title"], "messages": c["messages"]} for c in convs.values()]}

class Pending:
    def __init__(self, body, streamed):
        self.id = secrets.token_hex(8)
        self.cid = need(body, "conversation_id")
        self.text = str(body.get("message") or "")
        imgs = body.get("images") or ([{"data": body["image_base64"]}] if body.get("image_base64") else [])
        try:
            self.image_bytes = [len(base64.b64decode(str(i.get("data", "") if isinstance(i, dict) else i)))
                                for i in imgs]
        except ValueError:
            raise Reply(400, detail="an image is not valid base64")
        self.streamed, self.stop = streamed, threading.Event()
        c = conv(self.cid)
        c["messages"].append({"sender": "USER", "text": self.text})
        c["received"].append({"message_id": self.id, "via": "/send" if streamed else "/chat", "text": self.text, "images": len(imgs),
                              "image_bytes": self.image_bytes, "at": now()})
        c["updated"] = now()
        pending_replies[self.id] = self

    def run(self):
        """Waits the reply delay (cut short by /stop), then settles and, if streamed, broadcasts."""
        stopped = self.stop.wait(ARGS.reply_delay)
        with lock:
            pending_replies.pop(self.id, None)
            if stopped:
                ev = {"type": "stopped", "message_id": self.id}
            elif not self.text.strip() and not self.image_bytes:
                ev = {"type": "error", "message_id": self.id, "detail": "The message was empty; nothing to answer."}
            else:
                n = len(self.image_bytes)
                answer = f"You said: {self.text}" + (f" [{n} image(s)]" if n else "")
                c = conv(self.cid)
                c["messages"].append({"sender": "ASSISTANT", "text": answer})
                c["updated"] = now()
                ev = {"type": "reply", "message_id": self.id, "conversation_id": self.cid, "answer": answer}
            if self.streamed:
                for q in streams:
                    q.put(ev)
        return ev

@route("POST", "/send")
def send(req):
    p = Pending(req.body, streamed=True)
    threading.Thread(target=p.run, daemon=True).start()
    return {"message_id": p.id}

@route("POST", "/chat", locked=False)
def chat(req):
    with lock:
        p = Pending(req.body, streamed=False)
    ev = p.run()
    if ev["type"] == "error":
        raise Reply(400, detail=ev["detail"])
    return {"answer": ev.get("answer", ""), "conversation_id": p.cid,
            "status": "stopped" if ev["type"] == "stopped" else "completed"}

@route("POST", "/stop")
def stop(req):
    cid = need(req.body, "conversation_id")
    hits = [p for p in pending_replies.values() if p.cid == cid]
    for p in hits:
        p.stop.set()
    return {"conversation_id": cid, "stopped": len(hits)}

@route("GET", "/stream", locked=False)
def stream(req):
    q = queue.Queue()
    with lock:
        streams.add(q)
    h = req
    try:
        h.send_response(200)
        h.send_header("Content-Type", "text/event-stream")
        h.send_header("Cache-Control", "no-cache")
        h.end_headers()
        h.wfile.write(b": connected\n\n")
        while True:
            try:
                frame = "data: " + json.dumps(q.get(timeout=2)) + "\n\n"
            except queue.Empty:
                frame = ": ping\n\n"
            h.wfile.write(frame.encode())
            h.wfile.flush()
    except OSError:
        pass
    finally:
        with lock:
            streams.discard(q)
    return None

# ---------------------------------------------------------------- approvals

def live_approvals():
    for aid in [a for a, r in approvals.items() if r["expires_at"] < now()]:
        decided.append({**approvals.pop(aid), "decision": "expired", "at": now()})
    return list(approvals.values())

@route("GET", "/approvals")
def pending_approvals(req):
    return {"pending": live_approvals()}

def take_approval(aid):
    live_approvals()
    if aid not in approvals:
        raise Reply(404, detail=f"no pending approval {aid}")
    return approvals.pop(aid)

# SHA256withECDSA on P-256 (its domain parameters from SEC 2), checked with plain integer arithmetic.
P256_P = 0xffffffff00000001000000000000000000000000ffffffffffffffffffffffff
P256_B = 0x5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b
P256_N = 0xffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551
P256_G = (0x6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296,
          0x4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5)

def der(b, i=0):
    """One DER element at b[i]: (tag, content, index after it)."""
    tag, n, i = b[i], b[i + 1], i + 2
    if n & 0x80:
        n, i = int.from_bytes(b[i:i + (n & 0x7f)], "big"), i + (n & 0x7f)
    return tag, b[i:i + n], i + n

def point_add(a, b):
    if a is None or b is None:
        return a or b
    if a[0] == b[0] and (a[1] + b[1]) % P256_P == 0:
        return None
    if a == b:
        m = (3 * a[0] * a[0] - 3) * pow(2 * a[1], -1, P256_P)
    else:
        m = (b[1] - a[1]) * pow(b[0] - a[0], -1, P256_P)
    x = (m * m - a[0] - b[0]) % P256_P
    return x, (m * (a[0] - x) - a[1]) % P256_P

def point_mul(k, pt):
    out = None
    while k:
        if k & 1:
            out = point_add(out, pt)
        pt, k = point_add(pt, pt), k >> 1
    return out

def signature_ok(pem, message, sig):
    """True when the DER signature sig is pem's P-256 key's ECDSA signature over SHA-256(message)."""
    try:
        spki = der(base64.b64decode("".join(l for l in pem.splitlines() if not l.startswith("-----"))))[1]
        bits = der(spki, der(spki)[2])[1]   # the BIT STRING after the algorithm: 0, then 04 || X || Y
        if bits[:2] != b"\x00\x04" or len(bits) != 66:
            return False
        q = int.from_bytes(bits[2:34], "big"), int.from_bytes(bits[34:], "big")
        if (q[1] ** 2 - q[0] ** 3 + 3 * q[0] - P256_B) % P256_P:
            return False
        body = der(sig)[1]
        _, r, i = der(body)
        r, s = int.from_bytes(r, "big"), int.from_bytes(der(body, i)[1], "big")
        if not (0 < r < P256_N and 0 < s < P256_N):
            return False
        w = pow(s, -1, P256_N)
        e = int.from_bytes(hashlib.sha256(message).digest(), "big")
        x = point_add(point_mul(e * w % P256_N, P256_G), point_mul(r * w % P256_N, q))
        return x is not None and x[0] % P256_N == r
    except (ValueError, IndexError):
        return False

@route("POST", "/approvals/([^/]+)/approve")
def approve(req, aid):
    # The owner's registered key, and the delegate's confirmed key while the delegate is active.
    keys = [k for k in ((approval_key or {}).get("public_key"), dlg_status()["active"] and dlg["key"]) if k]
    if not keys:
        raise Reply(400, detail="no approval key is registered")
    sig = "".join(str(req.body.get("signature") or "").split())   # Android's Base64.DEFAULT wraps lines
    try:
        raw = base64.b64decode(sig, validate=True)
    except ValueError:
        raw = b""
    if not raw:
        raise Reply(400, detail="signature missing or not base64")
    live_approvals()
    if aid in approvals and not any(signature_ok(k, approvals[aid]["nonce"].encode(), raw) for k in keys):
        raise Reply(403, detail="the signature does not verify over this request's nonce with a registered key")
    r = take_approval(aid)
    decided.append({**r, "decision": "approved", "signature": sig, "at": now()})
    return {"id": aid, "decision": "approved"}

@route("POST", "/approvals/([^/]+)/deny")
def deny(req, aid):
    decided.append({**take_approval(aid), "decision": "denied", "at": now()})
    return {"id": aid, "decision": "denied"}

@route("POST", "/approvals/register-key")
def register_key(req):
    global approval_key
    pem = need(req.body, "public_key")
    approval_key = {"public_key": pem, "status": str(req.body.get("status") or ""),
                    "fingerprint": fingerprint(pem), "at": now()}
    return {"fingerprint": approval_key["fingerprint"], "status": approval_key["status"]}

@route("POST", "/approvals/lock-key")
def lock_key(req):
    global key_lock_until
    key_lock_until = now() + KEY_LOCK_TTL
    return {"lock_ttl_sec": KEY_LOCK_TTL}

# ---------------------------------------------------------------- delegate
# The admin mints a single-use 6-digit code (new-code). The delegate's phone registers with it
# (a session of DELEGATE_SESSION s: active, seconds_left) or, as a recovery, starts a wait
# (recovery-start): approvals turn on after RECOVERY_WAIT s, and the recovery stays pending until the
# owner finishes it with the 2FA code (early-confirm any time, confirm-recovery from 6 h on).
# request-key / confirm-key register the delegate's approval key by its fingerprint.

def dlg_status():
    d, t = dlg, now()
    rec = d["recovery"]
    age = int(t - rec["started"]) if rec else 0
    wait = max(0, RECOVERY_WAIT - age) if rec else 0
    session = max(0, int(d["session_until"] - t))
    return {"active": session > 0 or bool(rec and wait == 0), "seconds_left": session,
            "recovery_wait_left": wait, "recovery_pending": rec is not None, "code_set": d["code"] is not None,
            "key_registered": bool(d["key"]), "pending_key_fingerprint": d["pending_fp"],
            "recovery_fingerprint": rec["fingerprint"] if rec else "", "recovery_age_sec": age}

def start_session(fp):
    dlg.update(session_until=now() + DELEGATE_SESSION, fingerprint=fp, recovery=None)

def owner_code_ok(body):
    if not hmac.compare_digest(str(body.get("code") or "").strip(), ARGS.owner_code):
        raise Reply(400, detail="wrong 2FA code")

@route("GET", "/delegate/status")
def delegate_status(req):
    return dlg_status()

@route("POST", "/delegate/(enable|disable)")
def delegate_switch(req, which):
    require_admin(req, "switch delegation")
    dlg["enabled"] = which == "enable"
    if which == "disable":   # switching off ends the session, cancels a recovery and any unused code
        dlg.update(session_until=0.0, recovery=None, code=None)
    return dlg_status()

@route("POST", "/delegate/new-code")
def delegate_new_code(req):
    require_admin(req, "make delegate codes")
    dlg["code"] = six_digits()   # single use; replaces any earlier unused one
    return {"code": dlg["code"]}

@route("POST", "/delegate/register")
def delegate_register(req):
    code = need(req.body, "code")
    if not dlg["enabled"]:
        raise Reply(403, detail="delegation is switched off")
    if dlg["code"] is None or not hmac.compare_digest(code, dlg["code"]):
        raise Reply(400, detail="that code is wrong or already used")
    dlg["code"] = None
    start_session(fingerprint(dlg["key"] or dlg["pending_key"] or f"delegate|{code}|{now()}"))
    return dlg_status()

@route("POST", "/delegate/revoke")
def delegate_revoke(req):
    dlg.update(session_until=0.0, recovery=None)
    return dlg_status()

@route("POST", "/delegate/request-key")
def delegate_request_key(req):
    pem = need(req.body, "public_key")
    dlg.update(pending_key=pem, pending_fp=fingerprint(pem))
    return {"fingerprint": dlg["pending_fp"]}

@route("POST", "/delegate/confirm-key")
def delegate_confirm_key(req):
    fp = need(req.body, "fingerprint")
    if not dlg["pending_fp"]:
        raise Reply(409, detail="no key is waiting for confirmation")
    if norm_fp(fp) != norm_fp(dlg["pending_fp"]):
        raise Reply(400, detail="that fingerprint does not match the waiting key")
    dlg.update(key=dlg["pending_key"], pending_key="", pending_fp="")
    return dlg_status()

@route("POST", "/delegate/recovery-start")
def delegate_recovery_start(req):
    if dlg["locked_until"] > now():
        raise Reply(429, error="locked", locked_seconds=int(dlg["locked_until"] - now()))
    code = str(req.body.get("code") or "").strip()
    if dlg["enabled"] and dlg["code"] and hmac.compare_digest(code, dlg["code"]):
        fp = fingerprint(dlg["pending_key"] or dlg["key"] or f"recovery|{code}|{now()}")
        dlg.update(code=None, wrong=0, recovery={"started": now(), "fingerprint": fp})
        return dlg_status()
    dlg["wrong"] += 1
    if dlg["wrong"] >= RECOVERY_TRIES:
        dlg.update(wrong=0, locked_until=now() + RECOVERY_LOCK)
        raise Reply(429, error="locked", locked_seconds=RECOVERY_LOCK)
    raise Reply(400, error="wrong", tries_left=RECOVERY_TRIES - dlg["wrong"])

@route("GET", "/delegate/fingerprint")
def delegate_fingerprint(req):
    if not dlg_status()["active"]:
        raise Reply(409, detail="this phone is not registered as the delegate")
    return {"fingerprint": (dlg["recovery"] or {}).get("fingerprint") or dlg["fingerprint"]}

@route("POST", "/delegate/(confirm-recovery|early-confirm)")
def delegate_finish_recovery(req, which):
    """Both finish a pending recovery with the owner's 2FA code; confirm-recovery only from 6 h on."""
    rec = dlg["recovery"]
    if rec is None:
        raise Reply(409, detail="no recovery is in progress")
    age = now() - rec["started"]
    if which == "confirm-recovery" and age < RECOVERY_CONFIRM_AGE:
        raise Reply(409, detail=f"too early: this can be confirmed in {int(RECOVERY_CONFIRM_AGE - age)} s")
    owner_code_ok(req.body)
    start_session(rec["fingerprint"])
    return dlg_status()

@route("POST", "/delegate/(approve|withdraw)-fix")
def delegate_fix(req, which):
    fp = norm_fp(need(req.body, "fingerprint"))
    if not fp:
        raise Reply(400, detail="a fingerprint is hex digits")
    owner_code_ok(req.body)
    if which == "approve":
        dlg["fixes"] = sorted(set(dlg["fixes"]) | {fp})
    elif fp in dlg["fixes"]:
        dlg["fixes"].remove(fp)
    else:
        raise Reply(404, detail="no approved fix for that fingerprint")
    return {"approved_fixes": dlg["fixes"]}

# ---------------------------------------------------------------- commands, heartbeat, location

def queue_command(body):
    action = need(body, "action")
    target = str(body.get("target") or "phone")
    cmd = {"id": secrets.token_hex(6), "action": action, "message": str(body.get("message") or ""),
           "from_device": str(body.get("from_device") or ""), "target": target, "expires_at": now() + COMMAND_TTL}
    commands[cmd["id"]] = cmd
    queues.setdefault(target, []).append(cmd["id"])
    return {"id": cmd["id"], "target": target, "expires_at": cmd["expires_at"]}

@route("POST", "/commands")
def post_command(req):
    return queue_command(req.body)

@route("POST", "/commands/collect")
def collect(req):
    ids = queues.pop(str(req.body.get("target") or "phone"), [])
    out = [commands[i] for i in ids if commands[i]["expires_at"] >= now()]
    return {"commands": [{k: c[k] for k in ("id", "action", "message", "from_device", "expires_at")} for c in out]}

@route("POST", "/commands/([^/]+)/report")
def report(req, cid):
    if cid not in commands:
        raise Reply(404, detail=f"no command {cid}")
    c = commands[cid]
    reports.append({"id": cid, "action": c["action"], "target": c["target"], "ok": bool(req.body.get("ok")),
                    "detail": str(req.body.get("detail") or ""), "at": now()})
    return {"id": cid, "stored": True}

@route("POST", "/heartbeat")
def heartbeat(req):
    need(req.body, "device")
    heartbeats.append({**req.body, "received_at": now()})
    del heartbeats[:-500]
    return {"ok": True}

@route("POST", "/location")
def post_location(req):
    if not req.body:
        raise Reply(400, detail="empty location report")
    locations.append({**req.body, "received_at": now()})
    del locations[:-500]
    return {"ok": True, "count": len(locations)}

@route("GET", "/location")
def get_locations(req):
    return {"reports": locations}

# ---------------------------------------------------------------- alarm

def alarm_view(**extra):
    left = max(0, math.ceil(alarm["locked_until"] - now()))
    return {"state": alarm["state"], "locked_seconds": left, **extra}

@route("GET", "/alarm")
def get_alarm(req):
    return alarm_view()

@route("POST", "/alarm")
def post_alarm(req):
    action, code = str(req.body.get("action") or ""), str(req.body.get("code") or "")
    if action not in ALARM_ACTIONS:
        raise Reply(400, **alarm_view(error="unknown_action"))
    if alarm_view()["locked_seconds"] > 0:
        raise Reply(423, **alarm_view(error="locked"))
    if not code.isdigit():
        raise Reply(400, **alarm_view(error="invalid_code_format"))
    if not hmac.compare_digest(code, ARGS.alarm_pin):
        alarm["wrong"] += 1
        if alarm["wrong"] >= ALARM_TRIES:
            alarm.update(wrong=0, locked_until=now() + ALARM_LOCK)
            raise Reply(423, **alarm_view(error="locked"))
        raise Reply(403, **alarm_view(error="wrong_code", tries_left=ALARM_TRIES - alarm["wrong"]))
    alarm.update(wrong=0, state=ALARM_ACTIONS[action])
    return alarm_view()

# ---------------------------------------------------------------- files, speech

def multipart(req):
    m = re.search(r'boundary="?([^";]+)"?', req.headers.get("Content-Type", ""))
    if not m:
        raise Reply(400, detail="expected multipart/form-data")
    parts = {}
    for chunk in req.raw.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            parts[name.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
    return parts

@route("GET", "/files")
def list_files(req):
    return {"files": [{"name": n, "size": len(f["data"]), "mtime": f["mtime"]} for n, f in sorted(files.items())]}

@route("POST", "/upload")
def upload(req):
    p = multipart(req)
    name = os.path.basename(p.get("filename", b"").decode(errors="replace").strip().replace("\\", "/"))
    if not name or "file" not in p:
        raise Reply(400, detail="need a filename field and a file part")
    kind = p.get("kind", b"").decode(errors="replace").strip() or "file"
    files[name] = {"data": p["file"], "kind": kind, "mtime": int(now())}
    return {"answer": f"Stored the {kind} {name} ({len(p['file'])} bytes).", "name": name}

def wav_seconds(b):
    if len(b) < 12 or b[:4] != b"RIFF" or b[8:12] != b"WAVE":
        raise Reply(400, detail="the file is not a WAV")
    pos, byte_rate, data_len = 12, 0, None
    while pos + 8 <= len(b):
        cid, size = b[pos:pos + 4], struct.unpack("<I", b[pos + 4:pos + 8])[0]
        if cid == b"fmt " and size >= 16:
            byte_rate = struct.unpack("<HHII", b[pos + 8:pos + 20])[3]
        elif cid == b"data":
            data_len = min(size, len(b) - pos - 8)
        pos += 8 + size + (size & 1)
    if not byte_rate or data_len is None:
        raise Reply(400, detail="the WAV has no fmt or data chunk")
    return data_len / byte_rate

@route("POST", "/transcribe")
def transcribe(req):
    audio = multipart(req).get("file")
    if audio is None:
        raise Reply(400, detail="no file part")
    return {"text": f"heard {wav_seconds(audio):.1f} seconds of audio"}

def speech_wav(text, rate=16000):
    """60 ms of tone per character (pitch from the character; silence for spaces), 16-bit mono."""
    pcm, n = array("h"), int(rate * 0.06)
    for ch in text:
        f = 0 if ch.isspace() else 160 + (ord(ch) % 48) * 10
        pcm.extend(int(5000 * math.sin(2 * math.pi * f * i / rate)) for i in range(n))
    if sys.byteorder == "big":
        pcm.byteswap()
    data = pcm.tobytes()
    return struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(data), b"WAVE", b"fmt ", 16, 1, 1,
                       rate, rate * 2, 2, 16, b"data", len(data)) + data

@route("POST", "/speak")
def speak(req):
    return Raw(speech_wav(need(req.body, "text")[:2000]), "audio/wav")

# ---------------------------------------------------------------- /_stub/ control endpoints

@route("POST", "/_stub/approvals")
def stub_add_approval(req):
    r = {"id": secrets.token_hex(6), "nonce": secrets.token_hex(16), "kind": str(req.body.get("kind") or "edit"),
         "summary": str(req.body.get("summary") or ""), "detail": str(req.body.get("detail") or ""),
         "expires_at": now() + float(req.body.get("ttl_sec") or APPROVAL_TTL)}
    approvals[r["id"]] = r
    return r

@route("GET", "/_stub/approvals")
def stub_approvals(req):
    return {"pending": live_approvals(), "decided": decided}

@route("POST", "/_stub/commands")
def stub_command(req):
    return queue_command(req.body)

@route("GET", "/_stub/(reports|heartbeats|locations)")
def stub_list(req, which):
    return {which: {"reports": reports, "heartbeats": heartbeats, "locations": locations}[which]}

@route("GET", "/_stub/messages")
def stub_messages(req):
    return {"conversations": {c["id"]: c["received"] for c in convs.values()}}

@route("GET", "/_stub/state")
def stub_state(req):
    return {"now": now(), "clock_offset": clock_offset, "password_set": password is not None,
            "accounts": [{"username": n, "role": u["role"]} for n, u in sorted(users.items())],
            "alarm": {**alarm_view(), "tries_left": ALARM_TRIES - alarm["wrong"], "pin": ARGS.alarm_pin},
            "delegate": {**dlg_status(), "enabled": dlg["enabled"], "unused_code": dlg["code"],
                         "fingerprint": dlg["fingerprint"], "approved_fixes": dlg["fixes"],
                         "recovery_locked_seconds": max(0, int(dlg["locked_until"] - now()))},
            "owner_code": ARGS.owner_code, "approval_key": approval_key,
            "key_lock_left": max(0, int(key_lock_until - now())),
            "queued_commands": {t: len(ids) for t, ids in queues.items() if ids},
            "files": sorted(files), "streams": len(streams), "pending_replies": len(pending_replies)}

@route("POST", "/_stub/advance")
def stub_advance(req):
    global clock_offset
    clock_offset += float(req.body.get("seconds") or 0)
    return {"clock_offset": clock_offset, "now": now()}

# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    server_version = "LeahcimStub/1"

    def log_message(self, *a):
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def read_raw(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def answer(self, status, obj):
        if isinstance(obj, Raw):
            data, ctype = obj.data, obj.ctype
        else:
            data, ctype = json.dumps(obj).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self, method):
        path = urlsplit(self.path).path.rstrip("/") or "/"
        try:
            if ARGS.token and path != "/health" and not path.startswith("/_stub/"):
                got = self.headers.get("Authorization", "")
                if not hmac.compare_digest(got.encode(), f"Bearer {ARGS.token}".encode()):
                    raise Reply(401, detail="missing or wrong bearer token")
            tok = self.headers.get("X-Unlock-Token")
            if tok and tok not in unlock_tokens and path not in ("/health", "/unlock", "/set-password") \
                    and not path.startswith("/_stub/"):
                raise Reply(401, detail="unknown unlock token: unlock again")
            for m, rx, fn, locked in ROUTES:
                hit = rx.match(path)
                if hit and m == method and path not in ARGS.missing:
                    break
            else:
                raise Reply(404, detail=f"no such endpoint: {method} {path}")
            self.raw = self.read_raw() if method == "POST" else b""
            self.body = {}
            if self.raw and "multipart" not in self.headers.get("Content-Type", ""):
                try:
                    self.body = json.loads(self.raw)
                except ValueError:
                    raise Reply(400, detail="the body is not JSON")
                if not isinstance(self.body, dict):
                    raise Reply(400, detail="the body must be a JSON object")
            if locked:
                with lock:
                    out = fn(self, *hit.groups())
            else:
                out = fn(self, *hit.groups())
            if out is not None:
                self.answer(200, out)
        except Reply as r:
            self.answer(r.status, r.body)
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # a stub bug: say so instead of hanging up
            print(f"error on {method} {path}: {e!r}", file=sys.stderr, flush=True)
            self.answer(500, {"detail": f"stub error: {e!r}"})

def main():
    global ARGS
    ap = argparse.ArgumentParser(description="In-memory stand-in for the Leahcim backend.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--reply-delay", type=float, default=0.3, help="seconds before a chat reply")
    ap.add_argument("--token", default="", help="require 'Authorization: Bearer TOKEN' (not on /health, /_stub/)")
    ap.add_argument("--alarm-pin", default="1234")
    ap.add_argument("--missing", action="append", default=[], metavar="PATH",
                    help="answer 404 on PATH, as an older server would (e.g. /send, /stream)")
    ap.add_argument("--owner-code", default=six_digits(), help="the owner's 2FA code (default: random)")
    ARGS = ap.parse_args()
    srv = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    srv.daemon_threads = True
    print(f"listening on {srv.server_address[1]}", flush=True)
    print(f"owner 2FA code {ARGS.owner_code}, alarm PIN {ARGS.alarm_pin}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
