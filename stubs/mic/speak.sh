#!/usr/bin/env bash
# Stand-in for the user speaking into the microphone on the Linux run: turns a sentence into raw 16-bit
# mono 16 kHz speech with flite and sox (stubs/run/mic/last.raw, last.wav) and queues it for the
# stand-in microphone (stubs/mic/feeder.py), which plays it in real time.
#   speak.sh "sentence"          speak now (hold the hotkey yourself: stubs/windows/press.sh down CTRL WIN ...)
#   speak.sh --hold "sentence"   hold the hotkey, speak, then release it
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${STANDIN_RUN:-$(cd "$HERE/.." && pwd)/run}/mic"
hold=0
if [ "${1:-}" = --hold ]; then hold=1; shift; fi
text="$*"
[ -n "$text" ] || { sed -n '2,7p' "$0" | sed 's/^# \{0,1\}//'; exit 2; }
mkdir -p "$RUN/queue"
flite -voice rms -t "$text" -o "$RUN/last.wav"
sox "$RUN/last.wav" -r 16000 -c 1 -b 16 -e signed-integer -t raw "$RUN/last.raw"
seconds=$(awk -v b="$(stat -c %s "$RUN/last.raw")" 'BEGIN { printf "%.1f", b / 32000 }')
queue() { name="$(date +%s%N)"; cp "$RUN/last.raw" "$RUN/queue/$name.part"; mv "$RUN/queue/$name.part" "$RUN/queue/$name.raw"; }
if [ "$hold" = 1 ]; then
  keys=$(case "${HOTKEY:-ctrlwin}" in ctrlwin) echo "CTRL WIN" ;; rightctrl) echo RCTRL ;; f9) echo F9 ;; esac)
  bash "$HERE/../windows/press.sh" down $keys
  sleep 0.5
  queue
  sleep "$seconds"; sleep 0.7
  bash "$HERE/../windows/press.sh" up $(echo $keys | awk '{ for (i = NF; i > 0; i--) printf "%s ", $i }')
else
  queue
fi
echo "spoke ${seconds}s: $text"
