# Stand-in for the AI chat server (OpenAI-style /v1/chat/completions); no model behind it.
# Usage: python3 stubs/ai.py <port>  -> listens on 127.0.0.1:<port>, prints "ready" once listening.
# The reply is made from the last user question: "You asked: <question>".
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/v1/chat/completions":
            return self.answer(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            questions = [m["content"] for m in body["messages"] if m["role"] == "user"]
            model = body["model"]
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"error": "bad request: %s" % e})
        reply = "You asked: " + (questions[-1] if questions else "")
        self.answer(200, {"id": "chatcmpl-" + uuid.uuid4().hex, "object": "chat.completion", "model": model,
                          "choices": [{"index": 0, "message": {"role": "assistant", "content": reply},
                                       "finish_reason": "stop"}]})

    def answer(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.command, self.path), flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("ready", flush=True)
    server.serve_forever()
