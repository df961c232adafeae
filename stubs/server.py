#!/usr/bin/env python3
"""Stand-in for the Fonme service's server (a telephone exchange behind an HTTP API), which is not
rebuilt here. It keeps its state in memory and answers from what it was sent. Where the real
service would send an SMS or e-mail or ring a phone, it prints one line and keeps the text in the
receiver's inbox, which POST /operator event=inbox reads back.

    python3 stubs/server.py [port]      (default 8765, on 127.0.0.1)

Every app request is POST /<endpoint> with the form field postData holding a JSON object.
POST /operator takes plain form fields and plays the telephone network's part (see the README).
"""
import json
import os
import random
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

SERVICES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "services.json"), encoding="utf-8"))

# zip codes the stand-in knows: cityselect key -> (zip, city)
PLACES = {
    "1": ("10115", "Berlin"), "2": ("20095", "Hamburg"), "3": ("50667", "Köln"),
    "4": ("80331", "München"), "5": ("60311", "Frankfurt am Main"), "6": ("70173", "Stuttgart"),
    "7": ("40213", "Düsseldorf"), "8": ("04109", "Leipzig"),
}
REQUIRED = ["surname", "lastname", "street", "hnum", "zip", "city", "email", "mobilenum", "recoverypw"]
GERMAN_MOBILE = re.compile(r"^491[5-7]\d{7,}$")

lock = threading.Lock()
accounts = {}   # custid -> account
calls = {}      # callid -> open or closed incoming call
inboxes = {}    # number or e-mail address -> texts sent there
counter = [0]


def next_id():
    counter[0] += 1
    return counter[0]


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def send(to, kind, text):
    inboxes.setdefault(to, []).append(text)
    print(f"{kind} to {to}: {text}", flush=True)


def by_field(field, value):
    return next((a for a in accounts.values() if a[field] == value), None)


def error(field, text):
    return {"status": "error", "errors": [{"field": field, "error": text}]}


def record(account, disposition, src, dst, duration=0):
    account["cdrs"].append({"calldate": now(), "disposition": disposition, "src": src, "dst": dst,
                            "duration": str(duration), "delivered": False})


def undelivered(items, fields):
    out = [{k: item[k] for k in fields} for item in items if not item["delivered"]]
    for item in items:
        item["delivered"] = True
    return out


def check_profile(data, new):
    errors = [{"field": f, "error": "darf nicht leer sein"} for f in REQUIRED if not str(data.get(f) or "").strip()]
    mobilenum = str(data.get("mobilenum") or "")
    if mobilenum and len(re.sub(r"\D", "", mobilenum)) < 9:
        errors.append({"field": "mobilenum", "error": "ist zu kurz"})
    elif new and mobilenum and by_field("mobilenum", mobilenum):
        errors.append({"field": "mobilenum", "error": "ist bereits registriert"})
    zip_code, city = data.get("zip"), data.get("city")
    known = {k: p for k, p in PLACES.items() if p[0] == zip_code}
    if data.get("cityselect") in known:
        data["city"] = known[data["cityselect"]][1]
    elif known and city and city not in [p[1] for p in known.values()]:
        errors.append({"field": "city", "error": f"Der Ort passt nicht zur PLZ {zip_code}. Bitte wählen Sie Ihren Ort:",
                       "suggestions": [{"key": k, "value": f"{c} ({z})"} for k, (z, c) in known.items()]})
    return errors


PROFILE = ["surname", "lastname", "street", "hnum", "zip", "city", "email", "nickname", "gender", "birth", "recoverypw"]


def register(data):
    if "custid" not in data:
        errors = check_profile(data, True)
        if errors:
            return {"status": "error", "errors": errors}
        n = next_id()
        account = {"custid": str(100000 + n), "sectoken": secrets.token_hex(16), "old_tokens": set(),
                   "hznumber": "4930%07d" % (5550000 + n), "mobilenum": data["mobilenum"],
                   "settings": {"anonym": 0, "redirAll": 0, "redirBusy": 0, "redirUnavail": 0},
                   "cdrs": [], "vms": [], "feedback": [], "codes": {}, "reload": False}
        account.update({k: data.get(k) or "" for k in PROFILE})
        accounts[account["custid"]] = account
        return {"status": "new", "hznumber": account["hznumber"], "custid": account["custid"], "sectoken": account["sectoken"]}
    account = authenticated(data)
    if account is None:
        return error("sectoken", "Sitzung ungültig")
    errors = check_profile(data, False)
    if errors:
        return {"status": "error", "errors": errors}
    account.update({k: data.get(k) or "" for k in PROFILE})
    return {"status": "update"}


def authenticated(data):
    account = accounts.get(str(data.get("custid")))
    return account if account and account["sectoken"] == data.get("sectoken") else None


def verify(account, data):
    number = data.get("mobilenum") or account["mobilenum"]
    if data.get("code") == "requestnew":
        code = "%04d" % random.randint(0, 9999)
        account["codes"][number] = code
        send(number, "SMS", f"Ihr Fonme-Code lautet {code}")
        return {"status": "ok"}
    code = account["codes"].get(number)
    if code and code == data.get("code"):
        del account["codes"][number]
        account["mobilenum"] = number
        return {"status": "ok"}
    return {"status": "error", "errors": "Der Code ist falsch. Bitte prüfen Sie die SMS."}


def recover(data):
    account = by_field("mobilenum", data.get("mobilenum"))
    if account is None or account["recoverypw"] != data.get("recoverypw"):
        return {"status": "error", "error": "Mobilfunknummer oder Passwort ist falsch."}
    account["old_tokens"].add(account["sectoken"])
    account["sectoken"] = secrets.token_hex(16)
    answer = {"status": "ok"}
    answer.update({k: account[k] for k in ["hznumber", "custid", "sectoken", "mobilenum"] + PROFILE})
    return answer


def reset_password(data):
    account = by_field("mobilenum", data.get("mobilenum"))
    if account is None or account["zip"] != data.get("zip"):
        return {"status": "unknown"}
    method = data.get("method")
    if method not in ("email", "sms"):
        return {"status": "error", "error": f"Unbekannter Weg: {method}"}
    account["recoverypw"] = secrets.token_hex(4)
    send(account["email"] if method == "email" else account["mobilenum"], "E-Mail" if method == "email" else "SMS",
         f"Ihr neues Fonme-Passwort lautet {account['recoverypw']}")
    return {"status": "ok"}


def dialin(account, data):
    call = calls.get(data.get("callid"))
    action = data.get("action")
    if call is None or not call["open"] or call["custid"] != account["custid"] or action not in ("answer", "reject", "msg1", "msg2", "vm"):
        return {"status": "error"}
    call["open"] = False
    if action == "vm":
        account["vms"].append({"ts": int(time.time()), "src": call["src"], "dst": call["dst"],
                               "vmlen": int(time.time() - call["since"]), "delivered": False})
    else:
        record(account, "ANSWER" if action == "answer" else "REJECT", call["src"], call["dst"])
    if action == "msg1":
        send(call["src"], "SMS", "Ich rufe zurück.")
    elif action == "msg2":
        send(call["src"], "SMS", "Bitte ruf mich später an.")
    return {"status": "ok"}


def phone_status(data):
    account = accounts.get(str(data.get("custid")))
    if account and data.get("sectoken") in account["old_tokens"]:
        return {"status": "removenum"}
    account = authenticated(data)
    if account is None:
        return error("sectoken", "Sitzung ungültig")
    if account["reload"]:
        account["reload"] = False
        return {"status": "reloadData", "recoverypw": account["recoverypw"]}
    ringing = [(cid, c) for cid, c in calls.items() if c["open"] and c["custid"] == account["custid"]]
    if ringing:
        cid, call = ringing[0]
        return {"status": "yes", "src": call["src"], "callid": cid, "dst": call["dst"]}
    return {"status": "no"}


def opening_status(service):
    hours = service.get("hours")
    if not hours:
        return "none"
    clock = time.strftime("%H:%M")
    return "online" if hours[0] <= clock < hours[1] else "offline"


def service_details(data):
    service = next((s for s in SERVICES if s["short"] == data.get("short")), None)
    if service is None:
        return {"status": "error"}
    return [{"status": opening_status(service), "category": service["category"], "name": service["name"],
             "description": service["description"], "image": {"android": {"xhdpi": service["image"]}}}]


def send_sms(account, data):
    numbers = data.get("dst") or []
    if not numbers or not all(GERMAN_MOBILE.match(str(n)) for n in numbers):
        return {"status": "error"}
    for number in numbers:
        send(str(number), "SMS", f"Ich bin jetzt auch im Festnetz erreichbar: +{account['hznumber']} - mit Fonme.")
    return {"status": "ok"}


def submit_feedback(account, data):
    if not str(data.get("msg") or "").strip():
        return {"status": "error"}
    account["feedback"].append({"message": data["msg"], "sender": account["nickname"], "ts": int(time.time()), "delivered": False})
    return {"status": "ok"}


def save_settings(account, data):
    pin = data.get("mailboxpass")
    if pin is not None and not re.fullmatch(r"\d{4}", str(pin)):
        return {"status": "error", "error": "Die Mailbox-PIN muss aus genau 4 Ziffern bestehen."}
    settings = account["settings"]
    for key in ("redirAll", "redirBusy", "redirUnavail"):
        settings[key] = int(data.get(key) or 0)
    settings["anonym"] = int(data.get("displayedANum") or 0)
    if pin is not None:
        settings["mailboxpass"] = pin
    return {"status": "ok"}


def dialout(account, data):
    if not data.get("dst"):
        return {"status": "error"}
    print(f"CALLBACK: ring {account['mobilenum']}, connect +{account['hznumber']} with {data['dst']}", flush=True)
    record(account, "DIALOUT", account["hznumber"], data["dst"])
    return {"status": "ok"}


ACCOUNT_ENDPOINTS = {
    "verifyMobileNumber2.php": verify,
    "loadCDRs2.php": lambda a, d: undelivered(a["cdrs"], ["calldate", "disposition", "src", "dst", "duration"]),
    "loadVMs2.php": lambda a, d: undelivered(a["vms"], ["ts", "src", "dst", "vmlen"]),
    "dialout2.php": dialout,
    "dialin2.php": dialin,
    "getShortNums2.php": lambda a, d: [{k: s[k] for k in ("name", "short", "description", "category", "price", "pricepercall")} for s in SERVICES],
    "getShortDetails2.php": lambda a, d: service_details(d),
    "sendSMS2.php": send_sms,
    "submitFeedback2.php": submit_feedback,
    "loadFeedback2.php": lambda a, d: undelivered(a["feedback"], ["message", "sender", "ts"]),
    "loadSettings2.php": lambda a, d: dict({"status": "ok"}, **{k: a["settings"][k] for k in ("anonym", "redirAll", "redirBusy", "redirUnavail")}),
    "saveSettings2.php": save_settings,
}


def app_request(name, data):
    if name == "registerUser2.php":
        return register(data)
    if name == "AccountRecovery2.php":
        return recover(data)
    if name == "resetRecoveryPW2.php":
        return reset_password(data)
    if name == "getPhoneStatus2.php":
        return phone_status(data)
    if name not in ACCOUNT_ENDPOINTS:
        return None
    account = authenticated(data)
    if account is None:
        return error("sectoken", "Sitzung ungültig")
    return ACCOUNT_ENDPOINTS[name](account, data)


def operator(form):
    event = form.get("event")
    account = by_field("hznumber", form.get("hznumber")) if "hznumber" in form else None
    if event == "inbox":
        return inboxes.get(form.get("to"), [])
    if event == "hangup":
        call = calls.get(form.get("callid"))
        if call is None or not call["open"]:
            return {"status": "error"}
        call["open"] = False
        record(accounts[call["custid"]], "MISSED", call["src"], call["dst"])
        return {"status": "ok"}
    if account is None:
        return {"status": "error"}
    if event == "ring":
        callid = "call%d" % next_id()
        calls[callid] = {"custid": account["custid"], "src": form.get("src", ""), "dst": account["hznumber"],
                         "since": time.time(), "open": True}
        print(f"RING: {form.get('src')} calls +{account['hznumber']} (callid {callid})", flush=True)
        return {"status": "ok", "callid": callid}
    if event == "message":
        account["feedback"].append({"message": form.get("text", ""), "sender": "Fonme", "ts": int(time.time()), "delivered": False})
        return {"status": "ok"}
    if event == "reload":
        account["reload"] = True
        return {"status": "ok"}
    return {"status": "error"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        name = self.path.strip("/")
        with lock:
            if name == "operator":
                answer = operator(form)
            else:
                try:
                    data = json.loads(form.get("postData", "{}"))
                except ValueError:
                    data = None
                answer = app_request(name, data) if isinstance(data, dict) else {"status": "error"}
        if answer is None:
            self.send_error(404)
            return
        payload = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"Fonme server stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
