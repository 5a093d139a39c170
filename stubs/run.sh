#!/usr/bin/env bash
# Runs YVoice on this Linux machine with stand-ins for what it needs from Windows and the outside world:
# Windows itself (stubs/windows: keyboard hook, window in front and its text field, DPAPI, registry),
# the microphone (stubs/mic), a tray host (trayer), a browser (stubs/browser), a display (Xvfb :99 when
# there is no DISPLAY) and the services (stubs/servers/start.sh). All runtime state goes to stubs/run
# (git-ignored). Arguments are passed on to the program (e.g. --background).
#   bash stubs/run.sh
#   INSTALLED=1 bash stubs/run.sh   as an installed build (a stand-in launcher path in jpackage.app-path):
#                                   autostart, update download and install (stubs/windows/msiexec) work
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ROOT"
RUN="$ROOT/stubs/run"
export STANDIN_RUN="$RUN"
mkdir -p "$RUN/logs" "$RUN/windows" "$RUN/mic/queue"
echo '*' > "$RUN/.gitignore"
log() { echo "run.sh: $*"; }

# --- host packages -------------------------------------------------------------------------------
packages=(xvfb trayer libgtk-3-0 gvfs gvfs-backends dbus-x11 imagemagick flite sox pulseaudio
          pulseaudio-utils libasound2-plugins curl python3)
missing=()
for p in "${packages[@]}"; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "ok installed" || missing+=("$p")
done
if ((${#missing[@]})); then
  log "installing ${missing[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q "${missing[@]}" || { apt-get update -q && apt-get install -y -q "${missing[@]}"; }
fi

pids=()
servers_started=0 app=""
stop_all() {
  if [ -n "$app" ]; then pkill -P "$app" 2>/dev/null || true; kill "$app" 2>/dev/null || true; fi
  if [ "$servers_started" = 1 ]; then bash stubs/servers/start.sh stop || true; fi
  for ((i=${#pids[@]}-1; i>=0; i--)); do kill "${pids[i]}" 2>/dev/null || true; done
}
trap stop_all EXIT
trap 'exit 130' INT TERM

wait_for() { # path, what
  for _ in $(seq 100); do [ -e "$1" ] && return 0; sleep 0.1; done
  log "no $2 ($1)"; exit 1
}

# --- display and tray ------------------------------------------------------------------------------
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  if [ ! -e /tmp/.X11-unix/X99 ]; then
    Xvfb :99 -screen 0 1440x900x24 -nolisten tcp > "$RUN/logs/xvfb.log" 2>&1 & pids+=($!)
    wait_for /tmp/.X11-unix/X99 "X display :99"
  fi
fi
trayer --edge top --align right --widthtype pixel --width 100 --height 24 \
  > "$RUN/logs/trayer.log" 2>&1 & pids+=($!)

# --- per-run desktop folders (XDG), browser ---------------------------------------------------------
export XDG_RUNTIME_DIR="$RUN/xdg/runtime" XDG_CONFIG_HOME="$RUN/xdg/config" \
       XDG_DATA_HOME="$RUN/xdg/data" XDG_CACHE_HOME="$RUN/xdg/cache"
mkdir -p "$XDG_RUNTIME_DIR" "$XDG_CONFIG_HOME" "$XDG_DATA_HOME/applications" "$XDG_CACHE_HOME"
chmod 700 "$XDG_RUNTIME_DIR"
sed "s#@BROWSER@#$ROOT/stubs/browser/browser.sh#" stubs/browser/browser.desktop \
  > "$XDG_DATA_HOME/applications/yvoice-standin-browser.desktop"
cat > "$XDG_CONFIG_HOME/mimeapps.list" <<EOF
[Default Applications]
x-scheme-handler/http=yvoice-standin-browser.desktop
x-scheme-handler/https=yvoice-standin-browser.desktop
text/html=yvoice-standin-browser.desktop
EOF

# --- microphone --------------------------------------------------------------------------------------
rm -rf "$RUN/mic/fifo" "$RUN"/mic/queue/*.raw "$XDG_RUNTIME_DIR/pulse"
sed "s#@FIFO@#$RUN/mic/fifo#" stubs/mic/pulse.pa > "$RUN/mic/pulse.pa"
# Without DISPLAY, so that it does not autolaunch a session bus that would outlive the run.
env -u DISPLAY pulseaudio -n -F "$RUN/mic/pulse.pa" --exit-idle-time=-1 --daemonize=no \
  --log-target="file:$RUN/logs/pulseaudio.log" & pids+=($!)
wait_for "$RUN/mic/fifo" "microphone FIFO"
wait_for "$XDG_RUNTIME_DIR/pulse/native" "PulseAudio socket"
python3 stubs/mic/feeder.py "$RUN/mic/fifo" "$RUN/mic/queue" > "$RUN/logs/mic.log" 2>&1 & pids+=($!)
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$ROOT/stubs/mic/asound.conf"

# --- services ----------------------------------------------------------------------------------------
if [ -f stubs/servers/start.sh ]; then
  bash stubs/servers/start.sh
  servers_started=1
else
  log "stubs/servers/start.sh not found: no service stand-ins"
fi

# --- build -------------------------------------------------------------------------------------------
log "building"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime \
  -Dmdep.outputFile="$RUN/classpath.txt"
DEPS="$(cat "$RUN/classpath.txt")"
JNA="$(tr ':' '\n' <<< "$DEPS" | grep -E '/jna(-platform)?-[0-9][^/]*\.jar$' | paste -sd:)"
rm -rf "$RUN/windows-classes"
javac -nowarn -d "$RUN/windows-classes" -cp "$JNA" $(find stubs/windows/src -name '*.java')

# --- Windows: the window in front and its field -----------------------------------------------------
[ -e "$RUN/windows/front" ] || printf 'notepad' > "$RUN/windows/front"
[ -e "$RUN/windows/field" ] || : > "$RUN/windows/field"
[ -e "$RUN/windows/selection" ] || : > "$RUN/windows/selection"
touch "$RUN/windows/keys"

# --- the program -------------------------------------------------------------------------------------
export APPDATA="$RUN/appdata" LOCALAPPDATA="$RUN/localappdata" PATH="$ROOT/stubs/windows:$PATH"
installed=()
[ "${INSTALLED:-0}" = 1 ] && installed=(-Djpackage.app-path="$RUN/app/YVoice.exe")
log "starting YVoice on $DISPLAY (log: $RUN/logs/yvoice.log)"
dbus-run-session -- java -Dstandin.windows.dir="$RUN/windows" -Dskiko.renderApi=SOFTWARE "${installed[@]}" \
  -cp "$ROOT/stubs/classpath:$RUN/windows-classes:$ROOT/target/classes:$DEPS" \
  com.renveza.appvoice.desktop.MainKt "$@" > >(tee "$RUN/logs/yvoice.log") 2>&1 &
app=$!
# In the background so that a TERM to this script ends the program too (the session bus's child first).
wait "$app"
