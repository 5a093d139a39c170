#!/usr/bin/env python3
"""Stand-in microphone for the Linux run: feeds the stand-in PulseAudio server's pipe source (stubs/mic/pulse.pa)
in real time with raw 16-bit mono 16 kHz audio. Files put into the queue folder (stubs/mic/speak.sh does) are
played in order, then deleted; between them it feeds silence, as a quiet room would."""
import fcntl
import os
import sys
import time

RATE = 16000
CHUNK = RATE // 50 * 2  # 20 ms of 16-bit mono
F_SETPIPE_SZ = 1031  # Linux fcntl

fifo, queue = sys.argv[1], sys.argv[2]
os.makedirs(queue, exist_ok=True)


def next_file():
    names = sorted(n for n in os.listdir(queue) if n.endswith(".raw") and not n.startswith("."))
    return os.path.join(queue, names[0]) if names else None


out = open(fifo, "wb", buffering=0)
# PulseAudio reads the FIFO only while something records; a small pipe keeps little stale sound meanwhile.
try:
    fcntl.fcntl(out.fileno(), F_SETPIPE_SZ, 4096)
except OSError:
    pass
playing, data = None, b""
clock = time.monotonic()
while True:
    if not data:
        if playing and os.path.exists(playing):
            os.remove(playing)
            print(time.strftime("%T"), "played", os.path.basename(playing), flush=True)
        playing = next_file()
        data = open(playing, "rb").read() if playing else b""
        if playing:
            print(time.strftime("%T"), "playing", os.path.basename(playing), flush=True)
    piece, data = (data[:CHUNK], data[CHUNK:]) if data else (b"", b"")
    out.write(piece.ljust(CHUNK, b"\0"))
    clock += 0.02
    # A microphone does not catch up: after a stall (the FIFO full while nobody records), start afresh.
    clock = max(clock, time.monotonic() - 0.02)
    time.sleep(max(0.0, clock - time.monotonic()))
