#!/usr/bin/env bash
# Stand-in keyboard for the Linux run: appends key presses to the Windows stand-in's keys file
# (stubs/run/windows/keys), which it hands to the program's low-level keyboard hook.
#   press.sh down KEY... | up KEY... | tap KEY...   press, release, or press and release keys
#   press.sh hold-hotkey SECONDS [shift]          hold the hotkey (HOTKEY=ctrlwin|rightctrl|f9, default ctrlwin)
#   press.sh type TEXT                            type letters, digits and spaces
# KEY: CTRL (left), RCTRL, WIN (left), RWIN, SHIFT, RSHIFT, ALT, ESC, F9, ENTER, SPACE, BACKSPACE, A-Z, 0-9, or a hex VK like 0x41.
set -euo pipefail
RUN="${STANDIN_RUN:-$(cd "$(dirname "$0")/.." && pwd)/run}/windows"
mkdir -p "$RUN"
KEYS="$RUN/keys"

vk() {
  local k="${1^^}"
  case "$k" in
    CTRL|LCTRL) echo A2 ;; RCTRL) echo A3 ;; WIN|LWIN) echo 5B ;; RWIN) echo 5C ;;
    SHIFT|LSHIFT) echo A0 ;; RSHIFT) echo A1 ;; ALT|LALT) echo A4 ;; RALT) echo A5 ;;
    ESC) echo 1B ;; F9) echo 78 ;; ENTER) echo 0D ;; SPACE) echo 20 ;; BACKSPACE) echo 08 ;;
    0X*) printf '%02X\n' "$((16#${k#0X}))" ;;
    [A-Z0-9]) printf '%02X\n' "'$k" ;;
    *) echo "unknown key: $1" >&2; exit 2 ;;
  esac
}

send() { echo "$1 $(vk "$2")" >> "$KEYS"; sleep 0.03; }

hotkey() {
  case "${HOTKEY:-ctrlwin}" in
    ctrlwin) echo "CTRL WIN" ;; rightctrl) echo RCTRL ;; f9) echo F9 ;;
    *) echo "unknown HOTKEY: $HOTKEY" >&2; exit 2 ;;
  esac
}

cmd="${1:-}"; shift || true
case "$cmd" in
  down) for k in "$@"; do send down "$k"; done ;;
  up) for k in "$@"; do send up "$k"; done ;;
  tap) for k in "$@"; do send down "$k"; send up "$k"; done ;;
  hold-hotkey)
    secs="${1:-2}"; keys=($(hotkey))
    if [ "${2:-}" = shift ]; then send down SHIFT; fi
    for k in "${keys[@]}"; do send down "$k"; done
    sleep "$secs"
    for ((i=${#keys[@]}-1; i>=0; i--)); do send up "${keys[i]}"; done
    if [ "${2:-}" = shift ]; then send up SHIFT; fi
    ;;
  type)
    text="$*"
    for ((i=0; i<${#text}; i++)); do
      c="${text:i:1}"
      if [ "$c" = " " ]; then send down SPACE; send up SPACE
      elif [[ "$c" =~ [A-Z] ]]; then send down SHIFT; send down "$c"; send up "$c"; send up SHIFT
      else send down "$c"; send up "$c"; fi
    done ;;
  *) sed -n '2,7p' "$0" | sed 's/^# \{0,1\}//'; exit 2 ;;
esac
