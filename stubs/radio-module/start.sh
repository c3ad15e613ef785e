#!/usr/bin/env bash
# Starts the radio module stand-in (RadioModuleStandIn.java) behind a pseudo-terminal pair made by socat and
# prints the server-side port path (for Adapter.1.Port). Usage: start.sh [dir] [stand-in options...],
# e.g. start.sh --application --device 123456
# Logs (module.log, socat.log) go to <dir> (default /tmp/hmip-radio-module). Stop: kill $(cat <dir>/socat.pid);
# the stand-in ends when its line closes.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=/tmp/hmip-radio-module
if [ $# -gt 0 ] && [ "${1#--}" = "$1" ]; then dir=$1; shift; fi
command -v socat >/dev/null || { echo "socat is missing: apt-get install -y socat" >&2; exit 1; }
mkdir -p "$dir"
rm -f "$dir/ttyServer" "$dir/ttyModule"
socat -d -d "pty,raw,echo=0,link=$dir/ttyServer" "pty,raw,echo=0,link=$dir/ttyModule" >/dev/null 2>"$dir/socat.log" &
socat_pid=$!
echo "$socat_pid" >"$dir/socat.pid"
for _ in $(seq 50); do [ -e "$dir/ttyServer" ] && [ -e "$dir/ttyModule" ] && break; sleep 0.1; done
# the stand-in; socat goes when it ends
( java "$here/RadioModuleStandIn.java" "$dir/ttyModule" "$@" >"$dir/module.log" 2>&1; kill "$socat_pid" 2>/dev/null ) >/dev/null 2>&1 &
for _ in $(seq 300); do grep -q "ready on" "$dir/module.log" 2>/dev/null && break; sleep 0.1; done
grep -q "ready on" "$dir/module.log" || { echo "stand-in did not start, see $dir/module.log" >&2; kill "$socat_pid"; exit 1; }
echo "$dir/ttyServer"
