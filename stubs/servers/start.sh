#!/usr/bin/env bash
# Starts the stand-ins for the outside services on 127.0.0.1, in the background: OpenAI 8791 (/v1), cloud
# account service 8792, Google sign-in 8793, update feed 8794. Installs pocketsphinx, its English model and sox
# (speech for the OpenAI and cloud stand-ins) when missing. Waits until each answers and prints the ports.
# Pids and logs go to stubs/servers/run/. `bash start.sh stop` ends them (kills the pids written there).
set -u
cd "$(dirname "$0")"
mkdir -p run
if [ "${1:-}" = stop ]; then
  for f in run/*.pid; do [ -e "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
  exit 0
fi
missing=$(for p in pocketsphinx pocketsphinx-en-us sox; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  sudo=$([ "$(id -u)" = 0 ] || echo sudo)
  $sudo apt-get update -qq && $sudo apt-get install -y -qq $missing >run/apt.log 2>&1 || echo "could not install:" $missing
fi
for s in openai:8791 cloud:8792 google:8793 updates:8794; do
  name=${s%%:*} port=${s##*:}
  if [ -e "run/$name.pid" ] && kill -0 "$(cat "run/$name.pid")" 2>/dev/null; then continue; fi
  nohup python3 "${name}_stub.py" "$port" >"run/$name.log" 2>&1 &
  echo $! >"run/$name.pid"
done
for s in openai:8791 cloud:8792 google:8793 updates:8794; do
  name=${s%%:*} port=${s##*:}
  for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "$name http://127.0.0.1:$port$([ "$name" = openai ] && echo /v1)"
  else echo "$name did not start, see stubs/servers/run/$name.log" >&2; exit 1; fi
done
