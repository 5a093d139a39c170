#!/usr/bin/env bash
# Stand-in web browser for the Linux run: the default x-scheme-handler/http(s) program (made so by run.sh
# through XDG dirs), which java.awt.Desktop.browse hands every address to. It logs each address to
# stubs/run/browser/urls.log and, for an OAuth authorize page (the Google sign-in), acts as a user who
# says yes: it fetches the page with curl, following redirects, on to the program's loopback redirect_uri.
RUN="${STANDIN_RUN:-$(cd "$(dirname "$0")/.." && pwd)/run}/browser"
mkdir -p "$RUN"
LOG="$RUN/urls.log"
for url in "$@"; do
  echo "$(date +%T) open $url" >> "$LOG"
  case "$url" in
    *response_type=code*redirect_uri=*|*redirect_uri=*response_type=code*)
      # Follow the authorize page's redirects (consent given) to the loopback redirect_uri.
      result=$(curl -sS -L --max-redirs 10 -o "$RUN/last-page.html" -w '%{http_code} %{url_effective}' "$url" 2>&1)
      echo "$(date +%T) signed in, landed on: $result" >> "$LOG"
      ;;
  esac
done
