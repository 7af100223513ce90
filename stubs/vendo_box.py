#!/usr/bin/env python3
"""Stand-in for the Wi-Fi coin vendo box, a device that can't be had here.

It serves the phone API that VendoClient speaks (HTTP with JSON) on 127.0.0.1, shows a pairing
code, pairs phones and refuses unknown ones, opens a coin window that counts down and closes by
itself, turns the pesos inserted into minutes by its rate table, credits the phone's portal session
(which counts down while active) and records each heartbeat. The person running it inserts coins
and pauses sessions by typing commands:

    coin N     insert an N-peso coin into the open coin window
    pause      pause every active portal session
    code       show the pairing code
    status     list the paired phones
    quit       stop

Run: python3 stubs/vendo_box.py [--port 8088] [--box Vendo-1] [--window 30]
"""
import argparse
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATES = [(20, 360), (10, 150), (5, 60), (1, 10)]  # pesos -> minutes, largest first


def minutes_for(pesos):
    minutes = 0
    for price, mins in RATES:
        minutes += (pesos // price) * mins
        pesos %= price
    return minutes


def say(text):
    print(text, flush=True)


class Box:
    def __init__(self, name, window):
        self.name, self.window = name, window
        self.lock = threading.RLock()
        self.phones = {}
        self.coin = None  # {"phone", "until", "coins"}
        self.new_code()

    def new_code(self):
        self.code = "%06d" % secrets.randbelow(1000000)
        say("Pairing code: " + self.code)

    def left(self, phone):
        if phone["state"] != "active":
            return phone["remaining"]
        return max(0, int(round(phone["remaining"] - (time.time() - phone["since"]))))

    def settle(self, phone):
        """Freezes the countdown into remaining; an active session that ran out has ended."""
        phone["remaining"], phone["since"] = self.left(phone), time.time()
        if phone["state"] == "active" and phone["remaining"] == 0:
            phone["state"] = "ended"

    def tick(self):
        with self.lock:
            if self.coin and time.time() >= self.coin["until"]:
                self.close_coin(self.coin["phone"], "closed by itself")

    def close_coin(self, pid, why):
        coin, self.coin = self.coin, None
        total = sum(coin["coins"])
        phone = self.phones[pid]
        if total:
            self.settle(phone)
            phone["remaining"] += minutes_for(total) * 60
            phone["state"] = "active"
        say("Coin window %s: P%d for %d minutes credited to %s" % (why, total, minutes_for(total), pid))

    def insert(self, pesos):
        with self.lock:
            self.tick()
            if not self.coin:
                return say("No coin window is open.")
            self.coin["coins"].append(pesos)
            self.coin["until"] = time.time() + self.window
            total = sum(self.coin["coins"])
            say("Coin P%d accepted: total P%d = %d minutes" % (pesos, total, minutes_for(total)))

    def pause(self):
        with self.lock:
            for pid, phone in self.phones.items():
                self.settle(phone)
                if phone["state"] == "active":
                    phone["state"] = "paused"
                    say("Paused %s with %d seconds left" % (pid, phone["remaining"]))

    def status(self):
        with self.lock:
            for pid, p in self.phones.items():
                say("%s %s: %s, %d seconds left, screen %s" % (pid, p["label"], p["state"], self.left(p),
                    {None: "not reported", True: "on", False: "off"}[p["screen_on"]]))


class Handler(BaseHTTPRequestHandler):
    box = None

    def log_message(self, *args):
        pass

    def answer(self, status, body, cookie=None):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", "portal=%s; Path=/; HttpOnly" % cookie)
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        box = self.box
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with box.lock:
            box.tick()
            if self.path == "/api/pair":
                if req.get("code") != box.code:
                    return self.answer(403, {"error": "wrong pairing code"})
                pid = "ph-" + secrets.token_hex(4)
                box.phones[pid] = {"secret": secrets.token_hex(16), "label": req.get("label", ""),
                                   "cookie": secrets.token_hex(12), "state": "none", "remaining": 0,
                                   "since": time.time(), "screen_on": None}
                say("Paired %s (%s)" % (pid, req.get("label", "")))
                box.new_code()
                return self.answer(200, {"phone_id": pid, "secret": box.phones[pid]["secret"], "box": box.name})
            pid = req.get("phone_id")
            phone = box.phones.get(pid)
            if not phone or req.get("secret") != phone["secret"]:
                return self.answer(403, {"error": "this phone is not paired with %s" % box.name})
            has_cookie = ("portal=" + phone["cookie"]) in self.headers.get("Cookie", "")
            cookie = None if has_cookie else phone["cookie"]
            if self.path == "/api/heartbeat":
                phone["screen_on"] = bool(req.get("screen_on"))
                say("Heartbeat from %s: screen %s" % (pid, "on" if phone["screen_on"] else "off"))
                return self.answer(200, {"ok": True}, cookie)
            if self.path == "/api/coin/open":
                if box.coin and box.coin["phone"] != pid:
                    return self.answer(409, {"error": "the coin box is in use by another phone"})
                box.coin = box.coin or {"phone": pid, "coins": []}
                box.coin["until"] = time.time() + box.window
                say("Coin window open for %s: insert coins with 'coin N'" % pid)
                return self.answer(200, {"seconds": box.window}, cookie)
            if self.path == "/api/coin/close":
                if box.coin and box.coin["phone"] == pid:
                    box.close_coin(pid, "closed by the phone")
                return self.answer(200, {"ok": True}, cookie)
            if self.path == "/api/resume":
                if not has_cookie:
                    return self.answer(401, {"error": "no portal session cookie"}, cookie)
                box.settle(phone)
                if phone["state"] != "paused":
                    return self.answer(409, {"error": "the connection is not paused"})
                phone["state"] = "active"
                say("Resumed %s" % pid)
                return self.answer(200, {"ok": True})
            if self.path == "/api/state":
                box.settle(phone)
                body = {"session": {"state": phone["state"], "seconds_left": phone["remaining"]}, "coin": None}
                if box.coin and box.coin["phone"] == pid:
                    total = sum(box.coin["coins"])
                    body["coin"] = {"open": True, "seconds_left": max(0, int(box.coin["until"] - time.time())),
                                    "total": total, "minutes": minutes_for(total), "coins": box.coin["coins"]}
                return self.answer(200, body, cookie)
            self.answer(404, {"error": "no such call: " + self.path})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8088)
    ap.add_argument("--box", default="Vendo-1")
    ap.add_argument("--window", type=int, default=30, help="seconds a coin window stays open")
    args = ap.parse_args()
    Handler.box = box = Box(args.box, args.window)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()

    def ticker():
        while True:
            time.sleep(0.5)
            box.tick()
    threading.Thread(target=ticker, daemon=True).start()
    say("Vendo stand-in at http://127.0.0.1:%d" % server.server_port)
    for line in sys.stdin:
        cmd = line.split()
        if cmd[:1] == ["coin"] and len(cmd) == 2 and cmd[1].isdigit():
            box.insert(int(cmd[1]))
        elif cmd == ["pause"]:
            box.pause()
        elif cmd == ["code"]:
            say("Pairing code: " + box.code)
        elif cmd == ["status"]:
            box.status()
        elif cmd == ["quit"]:
            return server.shutdown()
        elif cmd:
            say("Commands: coin N, pause, code, status, quit")
    threading.Event().wait()  # no more commands (stdin closed): keep serving until stopped


if __name__ == "__main__":
    main()
