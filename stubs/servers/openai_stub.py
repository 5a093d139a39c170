"""Stands in for the OpenAI API (https://api.openai.com/v1) on 127.0.0.1:8791, base path /v1: models (the key
check), audio/transcriptions, responses, chat/completions, embeddings, realtime/client_secrets and the realtime
transcription WebSocket (/v1/realtime?intent=transcription, RFC 6455 framing done here). Answers come from
brain.py. A key is accepted when it looks like an OpenAI key ("sk-" and 20 more characters) or is a live secret
this stand-in issued through realtime/client_secrets (the cloud stand-in asks for those).
Run: python3 openai_stub.py [port]"""
import base64
import hashlib
import json
import queue
import re
import secrets
import struct
import sys
import threading
import time

import brain
from web import Handler, Reply, serve

ISSUED = {}  # live secret -> expiry (epoch seconds)


def oai_error(status, message, code=None, kind="invalid_request_error"):
    return Reply(status, {"error": {"message": message, "type": kind, "param": None, "code": code}})


def check_key(h):
    key = (h.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
    if re.fullmatch(r"sk-[A-Za-z0-9_\-]{20,}", key) or ISSUED.get(key, 0) > time.time():
        return key
    if not key:
        raise oai_error(401, "You didn't provide an API key. You need to provide your API key in an Authorization header.")
    raise oai_error(401, "Incorrect API key provided: %s. You can find your API key at "
                         "https://platform.openai.com/account/api-keys." % (key[:3] + "*" * 4 + key[-4:]), "invalid_api_key")


def models(h):
    check_key(h)
    return {"object": "list", "data": [{"id": m, "object": "model", "owned_by": "openai"} for m in
                                       ("gpt-4o-mini", "gpt-4o-transcribe", "gpt-4o-mini-transcribe", "text-embedding-3-small")]}


def transcriptions(h):
    check_key(h)
    f = h.form().get("file")
    if not isinstance(f, tuple):
        raise oai_error(400, "'file' is a required property")
    try:
        return {"text": brain.transcribe(f[1], f[0].rsplit(".", 1)[-1].lower() if "." in f[0] else "wav")}
    except ValueError as e:
        raise oai_error(400, str(e) + " Invalid file format.")


def blocks(s):
    """The labelled fields of a prompt's user text: `LABEL: value` lines and `LABEL:` + a \"\"\" fenced block."""
    out, lines, i = {}, (s or "").split("\n"), 0
    while i < len(lines):
        m = re.match(r"([A-Z_]+):\s?(.*)$", lines[i])
        i += 1
        if m and m[2] == "" and i < len(lines) and lines[i] == '"""':
            j = next((k for k in range(i + 1, len(lines)) if lines[k] == '"""'), len(lines))
            out[m[1]], i = "\n".join(lines[i + 1:j]), j + 1
        elif m:
            out[m[1]] = m[2]
    return out


def listed(s):
    return [x[2:] if x.startswith("- ") else x for x in (s or "").split("\n") if x.strip()]


def rewrite(instructions, text):
    """The answer to a /responses call; the kind of prompt is told by the first line of its instructions."""
    i = (instructions or "").split("\n", 1)[0]
    if "writing engine" in i:
        b = blocks(text)
        return brain.write(b.get("INSTRUCTION"), b.get("CURRENT_TEXT", ""), b.get("APP"), b.get("USER_NAME"),
                           b.get("OUTPUT_LANGUAGE", "").lower() == "english")
    if "describe how a person writes" in i:
        b = blocks(text)
        return brain.style_profile((b.get("SAMPLES") or "").split("\n---\n"), b.get("NOTE")) or ""
    known = re.search(r"Names and terms this user uses: (.*?)\. Keep this exact spelling", instructions or "")
    words = known[1].split(", ") if known else []
    if "proofread" in i:
        return brain.proofread(text)
    if "English" in i:
        return brain.spell(brain.translate(text), words)
    if "summarize" in i:
        return brain.summarize(text)
    return brain.spell(brain.clean(text), words)


def responses(h):
    check_key(h)
    o = h.json()
    text = o.get("input") if isinstance(o.get("input"), str) else ""
    out = rewrite(o.get("instructions"), text)
    return {"id": "resp_" + secrets.token_hex(12), "object": "response", "status": "completed", "model": o.get("model"),
            "output": [{"type": "message", "id": "msg_" + secrets.token_hex(12), "status": "completed", "role": "assistant",
                        "content": [{"type": "output_text", "text": out, "annotations": []}]}]}


def chat(h):
    """chat/completions: the agent, assist, extract and remind prompts, told apart by their system text."""
    check_key(h)
    o = h.json()
    msgs = o.get("messages") or []
    system = next((m.get("content", "") for m in msgs if m.get("role") == "system"), "")
    user = next((m.get("content", "") for m in reversed(msgs) if m.get("role") == "user"), "")
    b = blocks(user)
    now = b.get("NOW", "")
    if "voice assistant on the user's phone" in system:
        field = b.get("CURRENT_TEXT", "") if b.get("FIELD") == "open" else None
        reply = brain.agent(b.get("REQUEST", ""), now, b.get("APP"), field, listed(b.get("MEMORY")), b.get("USER_NAME"),
                            b.get("OUTPUT_LANGUAGE", "").lower() == "english")
    elif "TRANSCRIPT" in b:
        reply = brain.extract(b["TRANSCRIPT"], now)
    elif "into a reminder or a calendar event" in system:
        reply = brain.remind(b.get("REQUEST", ""), now) or {}
    elif "REQUEST" in b:
        reply = brain.assist(b["REQUEST"], now, listed(b.get("NOTES")), False)
    else:
        reply = {"type": "unknown"}
    return {"id": "chatcmpl-" + secrets.token_hex(12), "object": "chat.completion", "created": int(time.time()),
            "model": o.get("model"), "choices": [{"index": 0, "finish_reason": "stop", "message": {
                "role": "assistant", "content": json.dumps(reply, ensure_ascii=False)}}]}


def embeddings(h):
    check_key(h)
    o = h.json()
    texts = o.get("input") if isinstance(o.get("input"), list) else [o.get("input") or ""]
    dims = int(o.get("dimensions") or 1536)
    return {"object": "list", "model": o.get("model"), "data": [
        {"object": "embedding", "index": i, "embedding": brain.embed(t, dims)} for i, t in enumerate(texts)]}


def client_secrets(h):
    """A short-lived key for the realtime socket (what the cloud stand-in hands out as a live grant)."""
    check_key(h)
    value, expires = "ek_" + secrets.token_hex(16), int(time.time()) + 600
    ISSUED[value] = expires
    return {"value": value, "expires_at": expires, "session": (h.json().get("session") or {})}


def read_frame(f):
    """(opcode, payload) of the next client message, fragments joined, masks removed."""
    data, first = b"", None
    while True:
        b = f.read(2)
        if len(b) < 2:
            raise EOFError
        n = b[1] & 0x7F
        n = struct.unpack("!H", f.read(2))[0] if n == 126 else struct.unpack("!Q", f.read(8))[0] if n == 127 else n
        mask = f.read(4) if b[1] & 0x80 else b""
        p = f.read(n)
        if mask and n:
            p = (int.from_bytes(p, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
        if b[0] & 0x0F >= 8:
            return b[0] & 0x0F, p
        first = first or b[0] & 0x0F
        data += p
        if b[0] & 0x80:
            return first, data


def realtime(h):
    """The realtime transcription session: appended PCM16 24 kHz audio is transcribed at each commit."""
    key = h.headers.get("Sec-WebSocket-Key")
    if (h.headers.get("Upgrade") or "").lower() != "websocket" or not key:
        raise oai_error(400, "This endpoint expects a WebSocket upgrade.")
    check_key(h)
    accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
    h.send_response(101)
    h.send_header("Upgrade", "websocket")
    h.send_header("Connection", "Upgrade")
    h.send_header("Sec-WebSocket-Accept", accept)
    h.end_headers()
    h.close_connection = True
    lock, work, buf = threading.Lock(), queue.Queue(), bytearray()

    def send(obj, op=1):
        data = json.dumps(obj).encode() if op == 1 else obj
        n = len(data)
        head = struct.pack("!BB", 0x80 | op, n) if n < 126 else struct.pack("!BBH", 0x80 | op, 126, n) \
            if n < 65536 else struct.pack("!BBQ", 0x80 | op, 127, n)
        with lock:
            try:
                h.wfile.write(head + data)
            except OSError:
                pass

    def worker():
        while (job := work.get()) is not None:
            item, pcm = job
            try:
                text = brain.transcribe(pcm, "raw", raw24k=True)
            except ValueError as e:
                send({"type": "conversation.item.input_audio_transcription.failed", "item_id": item, "content_index": 0,
                      "error": {"type": "transcription_error", "message": str(e)}})
                continue
            for i, w in enumerate(text.split()):
                send({"type": "conversation.item.input_audio_transcription.delta", "item_id": item, "content_index": 0,
                      "delta": (" " if i else "") + w})
            send({"type": "conversation.item.input_audio_transcription.completed", "item_id": item, "content_index": 0,
                  "transcript": text})

    threading.Thread(target=worker, daemon=True).start()
    send({"type": "session.created", "event_id": "event_" + secrets.token_hex(8),
          "session": {"id": "sess_" + secrets.token_hex(8), "type": "transcription"}})
    previous = None
    try:
        while True:
            op, data = read_frame(h.rfile)
            if op == 8:
                send(data[:2], 8)
                break
            if op == 9:
                send(data, 10)
            if op != 1:
                continue
            msg = json.loads(data)
            t = msg.get("type")
            if t == "session.update":
                send({"type": "session.updated", "session": msg.get("session")})
            elif t == "input_audio_buffer.append":
                buf += base64.b64decode(msg.get("audio") or "")
            elif t == "input_audio_buffer.clear":
                buf.clear()
                send({"type": "input_audio_buffer.cleared"})
            elif t == "input_audio_buffer.commit" and len(buf) < 4800:  # under 100 ms, as the real service
                send({"type": "error", "error": {"type": "invalid_request_error", "code": "input_audio_buffer_commit_empty",
                                                 "message": "Error committing input audio buffer: buffer too small."}})
            elif t == "input_audio_buffer.commit":
                item = "item_" + secrets.token_hex(8)
                send({"type": "input_audio_buffer.committed", "previous_item_id": previous, "item_id": item})
                work.put((item, bytes(buf)))
                buf.clear()
                previous = item
            else:
                send({"type": "error", "error": {"type": "invalid_request_error", "code": "unknown_event",
                                                 "message": "Unknown event type: %s" % t}})
    except (EOFError, OSError, ValueError):
        pass
    finally:
        work.put(None)


class OpenAi(Handler):
    def error(self, status, code, message):
        return {"error": {"message": message, "type": "invalid_request_error", "param": None, "code": code}}

    routes = {("GET", "/v1/models"): models, ("HEAD", "/v1/models"): models,
              ("POST", "/v1/audio/transcriptions"): transcriptions, ("POST", "/v1/responses"): responses,
              ("POST", "/v1/chat/completions"): chat, ("POST", "/v1/embeddings"): embeddings,
              ("POST", "/v1/realtime/client_secrets"): client_secrets, ("GET", "/v1/realtime"): realtime}


if __name__ == "__main__":
    serve(OpenAi, int(sys.argv[1]) if len(sys.argv) > 1 else 8791)
