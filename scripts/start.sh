#!/usr/bin/env bash
# Starts the app: the update and licence stand-ins of stubs/, then KioskActivity under Robolectric
# as Android launches the HOME activity, for about a minute of simulated time, printing what its
# screen shows. The stand-ins stop when this script ends and closes their input.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs/updates
rm -f target/stubs/input && mkfifo target/stubs/input
python3 -u stubs/servers.py --dir target/stubs --files target/stubs/updates < target/stubs/input &
exec 3> target/stubs/input
for _ in $(seq 100); do
    (exec 4<>/dev/tcp/127.0.0.3/443) 2>/dev/null && break
    sleep 0.1
done
mvn -B -q -Pstart test
