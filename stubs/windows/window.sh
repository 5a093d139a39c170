#!/usr/bin/env bash
# Stand-in for the app in front on the Linux run: sets and shows the Windows stand-in's window in front
# and its text field (files front, field, selection in stubs/run/windows).
#   window.sh front NAME      the process in front (e.g. notepad, winword); "" = no window in front
#   window.sh field TEXT      the text of its focused field (clears the selection)
#   window.sh select TEXT     select TEXT in the field (it must occur in it); "" = nothing selected
#   window.sh show            print the process in front, the field and the selection
set -euo pipefail
RUN="${STANDIN_RUN:-$(cd "$(dirname "$0")/.." && pwd)/run}/windows"
mkdir -p "$RUN"
case "${1:-show}" in
  front) printf '%s' "${2:-}" > "$RUN/front" ;;
  field) printf '%s' "${2:-}" > "$RUN/field"; : > "$RUN/selection" ;;
  select) printf '%s' "${2:-}" > "$RUN/selection" ;;
  show)
    echo "front:     $(cat "$RUN/front" 2>/dev/null)"
    echo "field:     $(cat "$RUN/field" 2>/dev/null)"
    echo "selection: $(cat "$RUN/selection" 2>/dev/null)" ;;
  *) sed -n '2,7p' "$0" | sed 's/^# \{0,1\}//'; exit 2 ;;
esac
