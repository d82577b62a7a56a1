#!/usr/bin/env python3
"""Stand-in for the OpenAI audio transcription service (POST .../v1/audio/transcriptions) that
OpenAiVoiceCommandService sends the barcode digits to.

Start: python3 stubs/transcription/transcription_standin.py [port]   (127.0.0.1, port 8765 by default)
and set OpenAiTranscriptionUrl=http://127.0.0.1:8765/v1/audio/transcriptions in PIMConfig.ini.
It takes the multipart form (file, model, ...), ignores the key, and hands the WAV on to the same
recogniser as the powershell.exe stand-in (pocketsphinx, spoken digits), answering {"text": "0058"}
with the digits written as numerals, as the service writes them. Only digits are transcribed.
"""
import json
import os
import subprocess
import sys
import tempfile
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RECOGNISER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "powershell", "powershell.exe")
NUMERALS = {"zero": "0", "oh": "0", "one": "1", "two": "2", "three": "3", "four": "4",
            "five": "5", "six": "6", "seven": "7", "eight": "8", "nine": "9"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.rstrip("/").endswith("/audio/transcriptions"):
            return self.reply(404, {"error": {"message": "Not found: " + self.path}})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        form = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        audio = None
        for part in form.iter_parts():
            if part.get_param("name", header="content-disposition") == "file":
                audio = part.get_payload(decode=True)
        if not audio:
            return self.reply(400, {"error": {"message": "No file in the form."}})
        with tempfile.NamedTemporaryFile(suffix=".wav") as wav:
            wav.write(audio)
            wav.flush()
            run = subprocess.run([sys.executable, RECOGNISER, "-File", "-", wav.name],
                                 capture_output=True, text=True)
        if run.returncode != 0:
            return self.reply(500, {"error": {"message": run.stdout + run.stderr}})
        words = json.loads(run.stdout)["text"].split()
        self.reply(200, {"text": "".join(NUMERALS.get(w, w) for w in words)})

    def reply(self, code, data):
        payload = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("transcription stand-in on http://127.0.0.1:%d/v1/audio/transcriptions" % port, flush=True)
    server.serve_forever()
