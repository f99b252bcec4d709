#!/usr/bin/env python3
"""Stand-in for the servers MiiA talks to, which can't be had here: the MiiA brain's voice bridge
(POST /api/conversation/process), Gemini's generateContent (POST /v1beta/models/<model>:generateContent)
and Groq's chat completions (POST /openai/v1/chat/completions). Each answer is computed from the
request: the brain quotes the heard text and greets by the name that memory_hint carries; the planners
answer a reply_only decision quoting the phrase.

Usage: python3 stubs/miia_stub_server.py PORT   (serves on 127.0.0.1:PORT)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def brain_reply(request):
    text = request.get("text", "").strip()
    name = re.search(r"Nombre: ([^.]+)\.", request.get("memory_hint", ""))
    greeting = f"{name.group(1)}, te" if name else "Te"
    reply = f"{greeting} escuché decir «{text}»."
    return {"response": reply, "spoken_response": reply}


def planner_decision(phrase):
    return json.dumps({"action": "reply_only", "reply": f"Lo pensé con la nube: «{phrase.strip()}»."},
                      ensure_ascii=False)


def gemini_reply(request):
    phrase = request["contents"][-1]["parts"][0]["text"]
    return {"candidates": [{"content": {"parts": [{"text": planner_decision(phrase)}]}}]}


def groq_reply(request):
    phrase = [m for m in request["messages"] if m["role"] == "user"][-1]["content"]
    return {"choices": [{"message": {"role": "assistant", "content": planner_decision(phrase)}}]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            request = json.loads(self.rfile.read(length) or b"{}")
            if self.path == "/api/conversation/process":
                answer = brain_reply(request)
            elif self.path.startswith("/v1beta/models/") and self.path.endswith(":generateContent"):
                answer = gemini_reply(request)
            elif self.path == "/openai/v1/chat/completions":
                answer = groq_reply(request)
            else:
                self.send_error(404)
                return
        except (ValueError, KeyError, IndexError, TypeError):
            self.send_error(400)
            return
        body = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
