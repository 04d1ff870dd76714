#!/usr/bin/env bash
# Runs a command against the stand-ins: prepares the SoftHSM2 card token (stubs/token.sh), starts
# the stand-in regional server (stubs/ServizioRegionale.java) on a free loopback port, exports
# SIST_URL and the card's settings, runs the command from the project's root and stops the server.
set -u
cd "$(dirname "$0")/.."
. stubs/token.sh || exit 1
java stubs/ServizioRegionale.java 0 > target/servizio.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 150); do
	grep -q '^porta ' target/servizio.log && break
	kill -0 $SERVER 2>/dev/null || { cat target/servizio.log; exit 1; }
	sleep 0.2
done
export SIST_URL=http://127.0.0.1:$(sed -n 's/^porta //p' target/servizio.log)
echo "servizio: SIST_URL=$SIST_URL"
"$@"
