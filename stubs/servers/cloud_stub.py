"""Stands in for the maker's cloud account service (Engine.cloudUrl) on 127.0.0.1:8792, every path of the
contract in README.md. It never takes payment: every account is on the Free plan with PlanLimits' allowances
(read from src/main/kotlin/.../engine/PlanLimits.kt): FREE_WEEKLY_MINUTES of transcription a week, FREE_ACTIONS_PER_DAY writes
and reminders a day (one shared count), TASTE_LIVE_MINUTES of live a month, no features; there is no upgrade path
and every code redeem is refused (bad_code). Google sign-in checks the ID token with the Google stand-in
(GOOGLE_URL/tokeninfo); a live grant's secret is a short-lived key from the OpenAI stand-in
(OPENAI_URL/realtime/client_secrets). AI answers come from brain.py, as on the OpenAI stand-in.
State lives in memory. Run: python3 cloud_stub.py [port]"""
import json
import math
import os
import re
import secrets
import sys
import threading
import urllib.error
import urllib.parse
import urllib.request
from datetime import date

import brain
from web import Handler, Reply, serve

OPENAI_URL = os.environ.get("OPENAI_URL", "http://127.0.0.1:8791/v1")
GOOGLE_URL = os.environ.get("GOOGLE_URL", "http://127.0.0.1:8793")
GOOGLE_CLIENT_ID = os.environ.get("GOOGLE_CLIENT_ID", "stub-client-id")
OPENAI_KEY = "sk-cloud-stand-in-" + secrets.token_hex(12)  # the service's own key for the OpenAI stand-in
PLAN_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                         "../../src/main/kotlin/com/renveza/appvoice/engine/PlanLimits.kt")
LIMITS = {"FREE_WEEKLY_MINUTES": 7, "FREE_ACTIONS_PER_DAY": 5, "TASTE_LIVE_MINUTES": 5}
if os.path.exists(PLAN_FILE):
    LIMITS.update((k, int(v)) for k, v in re.findall(r"const val (\w+) = (\d+)", open(PLAN_FILE).read()))

lock = threading.RLock()
ACCOUNTS, INSTALLS, SESSIONS, GOOGLE, LIVE = {}, {}, {}, {}, {}  # userId, installId, token, Google sub, live session


def fail(status, code, message):
    return Reply(status, {"error": code, "message": message})


def new_account():
    uid = "u_" + secrets.token_hex(6)
    ACCOUNTS[uid] = {"userId": uid, "email": None, "name": None, "week": "", "used": 0, "day": "", "actions": 0,
                     "month": "", "live": 0}
    return uid


def usage(a):
    """Starts the week's minutes, the day's actions and the month's live time afresh when their period turned."""
    today = date.today()
    week, day, month = "%d-W%02d" % today.isocalendar()[:2], today.isoformat(), today.isoformat()[:7]
    if a["week"] != week:
        a["week"], a["used"] = week, 0
    if a["day"] != day:
        a["day"], a["actions"] = day, 0
    if a["month"] != month:
        a["month"], a["live"] = month, 0
    return a


def user(h):
    token = (h.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
    uid = SESSIONS.get(token)
    if uid is None:
        raise fail(401, "signed_out", "Your session has ended. Sign in again.")
    return usage(ACCOUNTS[uid])


def action(a, code):
    """Refuses with [code] when today's free actions are used up."""
    if a["actions"] >= LIMITS["FREE_ACTIONS_PER_DAY"]:
        raise fail(402, code, "Today's free actions are used up.")


def new_token(uid):
    token = "st_" + secrets.token_hex(16)
    SESSIONS[token] = uid
    return {"token": token}


def session(h):
    o = h.json()
    install = o.get("installId")
    if not install:
        raise fail(400, "bad_request", "installId is missing.")
    with lock:
        uid = INSTALLS.get(install) or new_account()
        INSTALLS[install] = uid
        return new_token(uid)


def auth_google(h):
    """Checks the ID token with the Google stand-in; the Google user's account is linked to this install."""
    o = h.json()
    q = urllib.parse.urlencode({"id_token": o.get("idToken") or ""})
    try:
        with urllib.request.urlopen(GOOGLE_URL + "/tokeninfo?" + q, timeout=10) as r:
            claims = json.load(r)
    except urllib.error.HTTPError:
        raise fail(401, "bad_token", "Google sign-in could not be verified.")
    except OSError:
        raise fail(503, "service_down", "Google could not be reached.")
    if claims.get("aud") != GOOGLE_CLIENT_ID:
        raise fail(401, "bad_token", "The Google token is for another app.")
    with lock:
        uid = GOOGLE.get(claims["sub"]) or INSTALLS.get(o.get("installId")) or new_account()
        GOOGLE[claims["sub"]] = uid
        ACCOUNTS[uid].update(email=claims.get("email"), name=claims.get("name"))
        if o.get("installId"):
            INSTALLS[o["installId"]] = uid
        return new_token(uid)


def account(h):
    a = user(h)
    return {"plan": "Free", "features": [], "minutes": LIMITS["FREE_WEEKLY_MINUTES"], "usedSeconds": a["used"],
            "byok": False, "until": None, "email": a["email"], "name": a["name"], "userId": a["userId"],
            "writesLeft": max(0, LIMITS["FREE_ACTIONS_PER_DAY"] - a["actions"]), "flags": [], "weekly": True}


def redeem(h):
    user(h)
    raise fail(400, "bad_code", "This code isn't valid.")


def transcribe(h):
    a = user(h)
    f = h.form()
    if f.get("call") == "true":
        raise fail(403, "locked", "Call transcripts are not on the Free plan.")
    if a["used"] >= LIMITS["FREE_WEEKLY_MINUTES"] * 60:
        raise fail(402, "quota", "This week's free minutes are used up.")
    upload = f.get("file")
    if not isinstance(upload, tuple):
        raise fail(400, "bad_request", "file is missing.")
    try:
        text = brain.transcribe(upload[1], upload[0].rsplit(".", 1)[-1].lower() if "." in upload[0] else "wav")
    except ValueError as e:
        raise fail(400, "bad_audio", str(e))
    with lock:
        a["used"] += math.ceil(int(f.get("durationMs") or 0) / 1000)
    return {"text": brain.spell(text, json.loads(f.get("keywords") or "[]"))}


def rewrite(h):
    user(h)
    o = h.json()
    kind, text = o.get("kind"), o.get("text") or ""
    if kind in ("proofread", "translate"):
        raise fail(403, "locked", "This feature is not on the Free plan.")
    if kind == "polish":
        return {"text": brain.spell(brain.clean(text), o.get("keywords"))}
    if kind == "summarize":
        return {"text": brain.summarize(text)}
    raise fail(400, "bad_request", "Unknown kind.")


REFINE = {"shorter": "Make it shorter and tighter.", "formal": "Make it more formal and polite.",
          "warm": "Make it warmer and friendlier.", "english": "Translate it into natural English."}


def write(h):
    a = user(h)
    o = h.json()
    action(a, "write_limit")
    text = brain.write(REFINE.get(o.get("action")) or o.get("instruction"), o.get("text") or "", o.get("app"),
                       o.get("name"), bool(o.get("english")) or o.get("action") == "english")
    with lock:
        a["actions"] += 1
    return {"text": text}


def remind(h):
    a = user(h)
    o = h.json()
    action(a, "remind_limit")
    r = brain.remind(o.get("text") or "", o.get("now"))
    with lock:
        a["actions"] += r is not None
    return {"reminder": r}


def agent(h):
    a = user(h)
    o = h.json()
    reply = brain.agent(o.get("text") or "", o.get("now"), o.get("app"), o.get("field"), o.get("memory") or [],
                        o.get("name"), bool(o.get("english")))
    kinds = {x["type"] for x in reply["actions"]}
    if kinds & {"reminder", "event", "write"}:
        action(a, "remind_limit" if kinds & {"reminder", "event"} else "write_limit")
        with lock:
            a["actions"] += 1
    return reply


def assist(h):
    user(h)
    o = h.json()
    return brain.assist(o.get("text") or "", o.get("now"), o.get("notes") or [], bool(o.get("extract")))


def embed(h):
    user(h)
    return {"vectors": [brain.embed(t) for t in h.json().get("texts") or []]}


def style(h):
    user(h)
    o = h.json()
    return {"profile": brain.style_profile(o.get("samples"), o.get("note"))}


def live(h):
    a = user(h)
    left = LIMITS["TASTE_LIVE_MINUTES"] * 60 - a["live"]
    if left <= 0:
        raise fail(402, "live_limit", "This month's live minutes are used up.")
    req = urllib.request.Request(OPENAI_URL + "/realtime/client_secrets", method="POST",
                                 data=json.dumps({"session": {"type": "transcription"}}).encode(),
                                 headers={"Authorization": "Bearer " + OPENAI_KEY, "Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(req, timeout=10) as r:
            secret = json.load(r)["value"]
    except OSError:
        raise fail(503, "service_down", "Live transcription is not reachable.")
    sid = "ls_" + secrets.token_hex(8)
    with lock:
        LIVE[sid] = a["userId"]
    return {"sessionId": sid, "secret": secret, "maxSeconds": left}


def live_finish(h):
    """Charges the seconds used to the month's live time and the week's minutes; a session settles once."""
    a = user(h)
    o = h.json()
    with lock:
        if LIVE.get(o.get("sessionId")) == a["userId"]:
            del LIVE[o["sessionId"]]
            seconds = max(0, int(o.get("seconds") or 0))
            a["live"] += seconds
            a["used"] += seconds
    return {}


class Cloud(Handler):
    routes = {("HEAD", "/"): lambda h: {}, ("GET", "/"): lambda h: {}, ("POST", "/session"): session,
              ("POST", "/auth/google"): auth_google, ("GET", "/account"): account, ("POST", "/redeem"): redeem,
              ("POST", "/transcribe"): transcribe, ("POST", "/rewrite"): rewrite, ("POST", "/write"): write,
              ("POST", "/remind"): remind, ("POST", "/agent"): agent, ("POST", "/assist"): assist,
              ("POST", "/embed"): embed, ("POST", "/style"): style, ("POST", "/live"): live,
              ("POST", "/live/finish"): live_finish}


if __name__ == "__main__":
    serve(Cloud, int(sys.argv[1]) if len(sys.argv) > 1 else 8792)
