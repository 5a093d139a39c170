"""Stands in for Google sign-in (accounts.google.com/o/oauth2/v2/auth and oauth2.googleapis.com/token) on
127.0.0.1:8793, for the PKCE auth-code flow of src/main/kotlin/.../desktop/GoogleAuth.kt:
- GET /o/oauth2/v2/auth: for the known client and a loopback redirect_uri, signs in the stand-in user at once
  (login_hint=<email> picks another) and redirects (302) to redirect_uri?code=...&state=...;
- POST /token (form: code, client_id, client_secret, redirect_uri, grant_type, code_verifier): checks the client,
  the code (one use, 5 minutes), the redirect_uri and the PKCE S256 verifier; answers with an id_token (a JWT
  signed HS256 with a key of this process) holding email and name;
- GET /tokeninfo?id_token=...: the token's claims when this process issued it and it has not expired (the cloud
  stand-in verifies sign-ins here, as a service may with Google's own tokeninfo).
Run: python3 google_stub.py [port]"""
import base64
import hashlib
import hmac
import json
import secrets
import sys
import time
from urllib.parse import urlencode

from web import Handler, Reply, serve

CLIENTS = {"stub-client-id": "stub-client-secret"}
USER = ("test.user@example.com", "Test User")
KEY = secrets.token_bytes(32)
CODES = {}


def b64(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


def fail(status, code, description):
    return Reply(status, {"error": code, "error_description": description})


def page(status, text):
    return Reply(status, ("<!doctype html><title>Sign in - Google Accounts</title><p>%s</p>" % text).encode())


def authorize(h):
    q = h.query
    if q.get("client_id") not in CLIENTS:
        raise page(401, "Error 401: invalid_client. The OAuth client was not found.")
    uri = q.get("redirect_uri", "")
    if not uri.startswith(("http://127.0.0.1:", "http://localhost:", "http://[::1]:")):
        raise page(400, "Error 400: redirect_uri_mismatch")
    if q.get("response_type") != "code" or not q.get("code_challenge"):
        raise page(400, "Error 400: invalid_request. response_type=code and a code_challenge are required.")
    email = q.get("login_hint") or USER[0]
    name = USER[1] if email == USER[0] else email.split("@")[0].replace(".", " ").title()
    code = "4/" + secrets.token_urlsafe(24)
    CODES[code] = {"client": q["client_id"], "uri": uri, "challenge": q["code_challenge"], "email": email, "name": name,
                   "method": q.get("code_challenge_method", "plain"), "until": time.time() + 300}
    back = {"code": code, "scope": "email profile openid"} | ({"state": q["state"]} if "state" in q else {})
    h.send(302, b"", headers=[("Location", uri + ("&" if "?" in uri else "?") + urlencode(back))])


def token(h):
    f = h.form()
    if CLIENTS.get(f.get("client_id")) != f.get("client_secret") or f.get("client_id") not in CLIENTS:
        raise fail(401, "invalid_client", "Unauthorized")
    if f.get("grant_type") != "authorization_code":
        raise fail(400, "unsupported_grant_type", "Invalid grant_type: %s" % f.get("grant_type"))
    c = CODES.pop(f.get("code"), None)
    if c is None or c["until"] < time.time() or c["client"] != f["client_id"]:
        raise fail(400, "invalid_grant", "Malformed auth code.")
    if c["uri"] != f.get("redirect_uri"):
        raise fail(400, "redirect_uri_mismatch", "Bad Request")
    verifier = f.get("code_verifier", "")
    if (b64(hashlib.sha256(verifier.encode()).digest()) if c["method"] == "S256" else verifier) != c["challenge"]:
        raise fail(400, "invalid_grant", "Invalid code verifier.")
    now = int(time.time())
    claims = {"iss": "http://127.0.0.1:%d" % h.server.server_port, "azp": c["client"], "aud": c["client"],
              "sub": str(int(hashlib.sha256(c["email"].encode()).hexdigest()[:16], 16)), "email": c["email"],
              "email_verified": True, "name": c["name"], "iat": now, "exp": now + 3600}
    body = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode()) + "." + b64(json.dumps(claims).encode())
    jwt = body + "." + b64(hmac.new(KEY, body.encode(), hashlib.sha256).digest())
    return {"access_token": "ya29." + secrets.token_urlsafe(32), "expires_in": 3599, "scope": "openid email profile",
            "token_type": "Bearer", "id_token": jwt}


def tokeninfo(h):
    body, _, sig = h.query.get("id_token", "").rpartition(".")
    if not body or not hmac.compare_digest(sig, b64(hmac.new(KEY, body.encode(), hashlib.sha256).digest())):
        raise fail(400, "invalid_token", "Invalid Value")
    claims = json.loads(base64.urlsafe_b64decode(body.split(".")[1] + "=="))
    if claims["exp"] < time.time():
        raise fail(400, "invalid_token", "Token expired")
    return claims


class Google(Handler):
    def error(self, status, code, message):
        return {"error": code, "error_description": message}

    routes = {("GET", "/o/oauth2/v2/auth"): authorize, ("POST", "/token"): token, ("GET", "/tokeninfo"): tokeninfo}


if __name__ == "__main__":
    serve(Google, int(sys.argv[1]) if len(sys.argv) > 1 else 8793)
