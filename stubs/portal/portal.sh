#!/usr/bin/env bash
# Starts and stops the portal stand-in (portal_server.py beside this file) on loopback.
#   portal.sh start        makes the CA, the server certificate and the JVM trust store once, starts the server
#   portal.sh stop         stops it by its pid
#   portal.sh run CMD...   start, run CMD, stop; exits with CMD's status
# The JVM that runs the app reaches it by the settings in pom.xml's Surefire argLine
# (https proxy on PORTAL_PORT, trust store in PORTAL_DIR), which use the same defaults.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${PORTAL_DIR:-$here/../../.portal-stub}
port=${PORTAL_PORT:-18443}

make_certificates() {
    mkdir -p "$dir"
    [ -f "$dir/truststore.p12" ] && return
    (
        cd "$dir"
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ca.key -out ca.pem \
            -subj "/CN=Gramia portal stand-in CA" \
            -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
        openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr \
            -subj "/CN=www.school-portal.example" 2>/dev/null
        printf 'subjectAltName=DNS:www.school-portal.example,DNS:www.api.example\nextendedKeyUsage=serverAuth\n' > server.ext
        openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 \
            -extfile server.ext -out server.pem 2>/dev/null
        keytool -importcert -noprompt -alias gramia-portal-ca -file ca.pem -keystore truststore.p12 \
            -storetype PKCS12 -storepass gramia-stub >/dev/null
    )
}

start() {
    make_certificates
    python3 "$here/portal_server.py" "$port" "$dir/server.pem" "$dir/server.key" > "$dir/portal.log" 2>&1 &
    echo $! > "$dir/portal.pid"
    for _ in $(seq 50); do
        (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && return
        sleep 0.1
    done
    echo "portal stand-in did not start; see $dir/portal.log" >&2
    return 1
}

stop() {
    [ -f "$dir/portal.pid" ] || return 0
    kill "$(cat "$dir/portal.pid")" 2>/dev/null || true
    rm -f "$dir/portal.pid"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        start
        status=0
        "$@" || status=$?
        stop
        exit $status
        ;;
    *) echo "usage: $0 start|stop|run CMD..." >&2; exit 2 ;;
esac
