"""Stand-in backend for running the app locally: not the real service.
Sign-in and the SmartWay assistant are plain stand-ins.

Start it from the repository root:

    python3 stubs/server.py --port 8765

It listens on 127.0.0.1 only, keeps all state in memory (lost on exit) and
reads its sample content from stubs/data.json (or --data PATH). Email
verification codes are printed to the log instead of being mailed.
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = {}
LOCK = threading.Lock()
USERS = {}          # user id -> user record
SESSIONS = {}       # sid -> user id
PROGRESS = {}       # (user id, subject, set number) -> progress record
CONVERSATIONS = {}  # user id -> {conversation id -> conversation}
CRASH_REPORTS = []


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def log(line):
    print(line, file=sys.stderr, flush=True)


def now_ms():
    return int(time.time() * 1000)


def words_of(text, min_len=1):
    return [w for w in re.findall(r"[a-z0-9]+", text.lower()) if len(w) >= min_len]


def strip_tags(html):
    return re.sub(r"<[^>]+>", " ", html)


def text_field(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else ""


def stroke_count(drawing):
    """Number of strokes in a drawing, or None if it is empty or malformed."""
    strokes = drawing.get("strokes") if isinstance(drawing, dict) else None
    if not isinstance(strokes, list) or not strokes:
        return None
    for stroke in strokes:
        if not isinstance(stroke, list) or len(stroke) < 2:
            return None
    return len(strokes)


def tier_of(user):
    tier = 1
    if user["email_verified_at"]:
        tier = 2
    if user["id"] in DATA.get("tier3_verified_users", []):
        tier = 3
    return tier  # tier 4 is never approved by this stand-in


# ---------------------------------------------------------------- identity

def register(req, body):
    user_id = text_field(body, "userId")
    count = stroke_count(body.get("drawing"))
    index = body.get("sampleIndex")
    if not user_id:
        raise ApiError(400, "User id is required")
    if not isinstance(index, int) or index < 0:
        raise ApiError(400, "Invalid sample index")
    if count is None:
        raise ApiError(400, "Drawing is empty")
    if index == 0:
        if user_id in USERS:
            raise ApiError(400, "User already exists")
        user = USERS[user_id] = {
            "id": user_id, "uuid": secrets.token_hex(16), "samples": {},
            "created_ms": now_ms(), "email": "", "email_verified_at": 0,
            "pending": None, "tier4": None,
        }
    else:
        user = USERS.get(user_id)
        if user is None or body.get("uuid") != user["uuid"]:
            raise ApiError(400, "Unknown registration: send the uuid from sample 0")
    user["samples"][index] = count
    return {"ok": True, "uuid": user["uuid"]}


def sign_in(req, body):
    user = USERS.get(text_field(body, "userId"))
    if user is None or 0 not in user["samples"]:
        raise ApiError(401, "Unknown user")
    if stroke_count(body.get("drawing")) != user["samples"][0]:
        raise ApiError(401, "Pattern does not match")
    sid = secrets.token_urlsafe(24)
    SESSIONS[sid] = user["id"]
    req.set_cookie = "sid=%s; Path=/" % sid
    return {"ok": True, "uuidHash": hashlib.sha256(user["uuid"].encode()).hexdigest()}


def session_info(req, body):
    user = req.user()
    if user is None:
        return {"authenticated": False}
    return {"authenticated": True, "user": {
        "uuid": user["uuid"], "id": user["id"], "fullname": user["id"],
        "email": user["email"], "tier": tier_of(user)}}


def sign_out(req, body):
    SESSIONS.pop(req.sid(), None)
    req.set_cookie = "sid=; Path=/; Max-Age=0"
    return {"ok": True}


def tiers(req, body):
    user = req.need_user()
    tier3 = user["id"] in DATA.get("tier3_verified_users", [])
    t4 = user["tier4"] or {}
    return {"ok": True, "uuid": user["uuid"], "fullname": user["id"], "tier": tier_of(user),
            "profile": {
                "tier_2": {"email": user["email"], "verified": bool(user["email_verified_at"]),
                           "verified_at": user["email_verified_at"]},
                "tier_3": {"verified": tier3, "verified_at": user["created_ms"] if tier3 else 0,
                           "consent_given": tier3},
                "tier_4": {"status": t4.get("status", "none"), "id_type": t4.get("id_type", ""),
                           "id_number": t4.get("id_number", ""), "note": t4.get("note", "")}}}


def email_send(req, body):
    user = req.need_user()
    email = text_field(body, "email")
    if "@" not in email:
        raise ApiError(400, "Enter a valid email address")
    code = "%06d" % secrets.randbelow(1000000)
    user["pending"] = {"email": email, "code": code}
    log("[mail] code for %s <%s>: %s" % (user["id"], email, code))
    return {"ok": True, "message": "Verification code sent to %s" % email}


def email_verify(req, body):
    user = req.need_user()
    pending = user["pending"]
    if not pending:
        raise ApiError(400, "No verification code pending; request a new one")
    if str(body.get("code", "")).strip() != pending["code"]:
        raise ApiError(400, "Invalid verification code")
    user["email"], user["email_verified_at"], user["pending"] = pending["email"], now_ms(), None
    return {"ok": True, "message": "Email verified"}


def id_submit(req, body):
    user = req.need_user()
    if user["id"] not in DATA.get("tier3_verified_users", []):
        raise ApiError(403, "Verify tier 3 first")
    id_type, id_number = text_field(body, "idType"), text_field(body, "idNumber")
    if not id_type or not id_number:
        raise ApiError(400, "ID type and number are required")
    if body.get("consent") is not True:
        raise ApiError(400, "Consent is required")
    front = body.get("front")
    if not isinstance(front, str) or not front.startswith("data:"):
        raise ApiError(400, "Front image is required (data: URL)")
    user["tier4"] = {"status": "pending", "id_type": id_type, "id_number": id_number,
                     "note": "", "front": front, "back": body.get("back") or ""}
    return {"ok": True, "message": "ID submitted for review"}


# ---------------------------------------------------------------- blogs

LIST_FIELDS = ("id", "title", "excerpt", "author", "image", "created",
               "read_time", "views", "categories", "tags")


def summary(post):
    return {k: post.get(k) for k in LIST_FIELDS}


def posts():
    return sorted(DATA["blogs"], key=lambda p: p["created"], reverse=True)


def blog_list(req, body):
    category = req.arg("category").lower()
    limit = req.int_arg("limit", 50)
    found = [summary(p) for p in posts()
             if not category or category in [c.lower() for c in p["categories"]]]
    return {"articles": found[:max(limit, 0)]}


def blog_categories(req, body):
    names = sorted({c for p in DATA["blogs"] for c in p["categories"]}, key=str.lower)
    return {"categories": [{"name": n} for n in names]}


def blog_search(req, body):
    terms = words_of(req.arg("q"))
    if not terms:
        raise ApiError(400, "Search text is required")
    results = []
    for p in posts():
        text = " ".join([p["title"], p["excerpt"], strip_tags(p["content_html"])] + p["tags"]).lower()
        if all(t in text for t in terms):
            results.append(summary(p))
    return {"results": results}


def blog_detail(req, body, blog_id):
    for p in DATA["blogs"]:
        if p["id"] == blog_id:
            return dict(summary(p), content_html=p["content_html"])
    raise ApiError(404, "Article not found")


# ---------------------------------------------------------------- exam

def subject_by_id(subject_id):
    for s in DATA["exam"]:
        if s["id"] == subject_id:
            return s
    raise ApiError(404, "Subject not found")


def set_of(subject, number):
    if not isinstance(number, int) or not 1 <= number <= len(subject["sets"]):
        raise ApiError(404, "Set not found")
    return subject["sets"][number - 1]


def exam_subjects(req, body):
    out = []
    for s in DATA["exam"]:
        qs = [q for st in s["sets"] for q in st]
        out.append({"id": s["id"], "title": s["title"], "total_questions": len(qs),
                    "total_sets": len(s["sets"]), "verified_count": sum(q["verified"] for q in qs),
                    "description": s["description"]})
    return {"subjects": out}


def exam_manifest(req, body):
    return {"manifest": {s["id"]: {
        "title": s["title"], "total_questions": sum(len(st) for st in s["sets"]),
        "sets": [{"total": len(st), "verified": sum(q["verified"] for q in st)} for st in s["sets"]],
    } for s in DATA["exam"]}}


def exam_questions(req, body):
    subject = subject_by_id(req.arg("subject"))
    number = req.int_arg("set", None)
    if number is None and req.arg("set") == "":
        numbers = range(1, len(subject["sets"]) + 1)  # no set given: all sets
    else:
        set_of(subject, number)
        numbers = [number]
    questions = [dict(q, set=n) for n in numbers for q in subject["sets"][n - 1]]
    limit = req.int_arg("limit", None)
    if limit is not None:
        questions = questions[:max(limit, 0)]
    keys = ("id", "set", "question", "options", "correct", "verified")
    return {"questions": [{k: q[k] for k in keys} for q in questions]}


def progress_get(req, body):
    user = req.need_user()
    subject = req.arg("subject")
    rows = [dict(rec) for (uid, subj, _), rec in sorted(PROGRESS.items())
            if uid == user["id"] and (not subject or subj == subject)]
    return {"progress": rows}


def progress_post(req, body):
    user = req.need_user()
    subject = subject_by_id(body.get("subject"))
    number = body.get("set")
    if isinstance(number, str) and number.isdigit():
        number = int(number)
    questions = set_of(subject, number)
    chosen = {}
    for a in body.get("answers") or []:
        if isinstance(a, dict):
            chosen[a.get("qid")] = a.get("selected")
    correct = sum(1 for q in questions if q["id"] in chosen and chosen[q["id"]] == q["correct"])
    total = len(questions)
    score = round(100 * correct / total) if total else 0
    key = (user["id"], subject["id"], number)
    rec = PROGRESS.setdefault(key, {"subject": subject["id"], "set": number,
                                    "best_score": 0, "attempts_count": 0, "last_attempt": ""})
    rec["best_score"] = max(rec["best_score"], score)
    rec["attempts_count"] += 1
    rec["last_attempt"] = datetime.now(timezone.utc).isoformat(timespec="seconds")
    return {"success": True, "score": score, "correct": correct, "total": total,
            "best_score": rec["best_score"]}


# ---------------------------------------------------------------- smartway

def stand_in_reply(message):
    """A plain stand-in for the AI assistant: match the message's words against references."""
    msg_words = list(dict.fromkeys(words_of(message, 4)))
    echo = " ".join(message.split())
    echo = echo if len(echo) <= 60 else echo[:57].rstrip() + "..."
    matched, refs = [], []
    for ref in DATA["references"]:
        ref_words = set(words_of(ref["title"], 4)) | {k.lower() for k in ref["keywords"]}
        hits = [w for w in msg_words if w in ref_words]
        if hits:
            refs.append(ref)
            matched += [w for w in hits if w not in matched]
    if not refs:
        quoted = ", ".join("**%s**" % w for w in msg_words) or "**%s**" % echo
        text = ("## %s\n\nI found no references about %s in the local stand-in library.\n\n"
                "_This is the offline stand-in assistant; try other keywords._\n" % (echo, quoted))
        return text, []
    citations = [{"num": i, "title": r["title"], "pmid": r["pmid"], "year": r["year"],
                  "authors": r["authors"]} for i, r in enumerate(refs, 1)]
    lines = ["## %s" % echo, "",
             "You asked about %s." % ", ".join("**%s**" % w for w in matched), "",
             "Relevant references:", ""]
    lines += ["- %s (%s, %s) [%d]" % (c["title"], c["authors"], c["year"], c["num"]) for c in citations]
    lines += ["", "_Stand-in assistant: this lists matching references, it is not advice._"]
    return "\n".join(lines) + "\n", citations


def conversation_of(user, conv_id):
    conv = CONVERSATIONS.get(user["id"], {}).get(conv_id)
    if conv is None:
        raise ApiError(404, "Conversation not found")
    return conv


def sw_list(req, body):
    user = req.need_user()
    convs = sorted(CONVERSATIONS.get(user["id"], {}).values(), key=lambda c: c["updated"], reverse=True)
    return {"conversations": [{
        "id": c["id"], "title": c["title"], "updated": c["updated"],
        "message_count": len(c["messages"]),
        "last_message": c["messages"][-1]["content"][:120] if c["messages"] else ""} for c in convs]}


def sw_open(req, body, conv_id):
    conv = conversation_of(req.need_user(), conv_id)
    return {"title": conv["title"], "messages": conv["messages"]}


def sw_delete(req, body, conv_id):
    user = req.need_user()
    conversation_of(user, conv_id)
    del CONVERSATIONS[user["id"]][conv_id]
    return {"ok": True}


def sw_message(req, body):
    user = req.need_user()
    message = text_field(body, "message")
    if not message:
        raise ApiError(400, "Message is required")
    conv_id = body.get("conversation_id")
    if conv_id:
        conv = conversation_of(user, conv_id)
    else:
        title = " ".join(message.split())
        title = title if len(title) <= 40 else title[:40].rstrip() + "..."
        conv = {"id": secrets.token_hex(8), "title": title, "updated": now_ms(), "messages": []}
        CONVERSATIONS.setdefault(user["id"], {})[conv["id"]] = conv
    response, citations = stand_in_reply(message)
    conv["messages"].append({"role": "user", "content": message, "citations": []})
    conv["messages"].append({"role": "assistant", "content": response, "citations": citations})
    conv["updated"] = now_ms()
    return {"response": response, "citations": citations,
            "conversation_id": conv["id"], "title": conv["title"]}


# ---------------------------------------------------------------- crash reports

def crash_report(req, body):
    report = text_field(body, "report")
    if not report:
        raise ApiError(400, "Report is empty")
    CRASH_REPORTS.append({"received": datetime.now(timezone.utc).isoformat(timespec="seconds"),
                          "report": report})
    log("[crash] report #%d received: %s" % (len(CRASH_REPORTS), report.splitlines()[0][:100]))
    return {"ok": True}


def crash_list(req, body):
    return {"reports": CRASH_REPORTS}


# ---------------------------------------------------------------- routing

ROUTES = [
    ("POST", r"/identity/register", register),
    ("POST", r"/auth/session", sign_in),
    ("GET", r"/auth/session", session_info),
    ("DELETE", r"/auth/session", sign_out),
    ("GET", r"/identity/tiers", tiers),
    ("POST", r"/identity/email/send", email_send),
    ("POST", r"/identity/email/verify", email_verify),
    ("POST", r"/identity/id/submit", id_submit),
    ("GET", r"/blogs", blog_list),
    ("GET", r"/blogs/categories", blog_categories),
    ("GET", r"/blogs/search", blog_search),
    ("GET", r"/blogs/([^/]+)", blog_detail),
    ("GET", r"/exam/subjects", exam_subjects),
    ("GET", r"/exam/manifest", exam_manifest),
    ("GET", r"/exam/questions", exam_questions),
    ("GET", r"/exam/progress", progress_get),
    ("POST", r"/exam/progress", progress_post),
    ("GET", r"/smartway/conversations", sw_list),
    ("GET", r"/smartway/conversations/([^/]+)", sw_open),
    ("DELETE", r"/smartway/conversations/([^/]+)", sw_delete),
    ("POST", r"/smartway/message", sw_message),
    ("POST", r"/crash/report", crash_report),
    ("GET", r"/crash/reports", crash_list),
]


class Handler(BaseHTTPRequestHandler):
    server_version = "ZaltalinStandIn/1.0"

    def do_GET(self):
        self.handle_api()

    do_POST = do_DELETE = do_PUT = do_PATCH = do_GET

    def arg(self, name):
        return self.query.get(name, [""])[0].strip()

    def int_arg(self, name, default):
        try:
            return int(self.arg(name))
        except ValueError:
            return default

    def sid(self):
        for part in self.headers.get("Cookie", "").split(";"):
            key, _, value = part.strip().partition("=")
            if key == "sid" and value:
                return value
        return None

    def user(self):
        return USERS.get(SESSIONS.get(self.sid()))

    def need_user(self):
        user = self.user()
        if user is None:
            raise ApiError(401, "Not signed in")
        return user

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        if not length:
            return {}
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "Invalid JSON body")
        if not isinstance(body, dict):
            raise ApiError(400, "JSON body must be an object")
        return body

    def handle_api(self):
        self.set_cookie = None
        parts = urlsplit(self.path)
        self.query = parse_qs(parts.query)
        path = parts.path.rstrip("/") or "/"
        status = 200
        try:
            for method, pattern, func in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and method == self.command:
                    body = self.read_body() if method in ("POST", "PUT") else {}
                    with LOCK:  # one request at a time touches the state
                        payload = func(self, body, *[unquote(g) for g in match.groups()])
                        data = json.dumps(payload).encode("utf-8")
                    break
            else:
                raise ApiError(404, "Not found")
        except ApiError as e:
            status, data = e.status, json.dumps({"error": e.message}).encode("utf-8")
        except Exception as e:  # keep serving; report the fault as JSON
            log("[error] %s %s: %r" % (self.command, self.path, e))
            status, data = 500, json.dumps({"error": "Internal error: %s" % e}).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if self.set_cookie:
            self.send_header("Set-Cookie", self.set_cookie)
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code="-", size="-"):
        log("%s %s -> %s" % (self.command, self.path, code))

    def log_message(self, fmt, *args):
        log(fmt % args)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in backend for local app runs.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(here, "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log("Stand-in backend (not the real service) on http://127.0.0.1:%d  data=%s"
        % (args.port, args.data))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
