#!/usr/bin/env python3
"""Stand-in microphone for the Linux run: feeds the stand-in PulseAudio server's pipe source (stubs/mic/pulse.pa)
in real time with raw 16-bit mono 16 kHz audio. Files put into the queue folder (stubs/mic/speak.sh does) are
played in order, then deleted; between them it feeds silence, as a quiet room would."""
import os
import sys
import time

RATE = 16000
CHUNK = RATE // 50 * 2  # 20 ms of 16-bit mono

fifo, queue = sys.argv[1], sys.argv[2]
os.makedirs(queue, exist_ok=True)


def next_file():
    names = sorted(n for n in os.listdir(queue) if n.endswith(".raw"))
    return os.path.join(queue, names[0]) if names else None


out = open(fifo, "wb", buffering=0)
playing, data = None, b""
clock = time.monotonic()
while True:
    if not data:
        if playing:
            os.remove(playing)
            print(time.strftime("%T"), "played", os.path.basename(playing), flush=True)
        playing = next_file()
        data = open(playing, "rb").read() if playing else b""
        if playing:
            print(time.strftime("%T"), "playing", os.path.basename(playing), flush=True)
    piece, data = (data[:CHUNK], data[CHUNK:]) if data else (b"", b"")
    out.write(piece.ljust(CHUNK, b"\0"))
    clock += 0.02
    time.sleep(max(0.0, clock - time.monotonic()))
