#!/usr/bin/env bash
# Starts the applet as its page would, on this machine: makes the SoftHSM2 token when missing, starts
# the upload receiver on 127.0.0.1 (port PORT, default 8765, saving into target/uploads), then the page,
# which reads the page's JavaScript calls from standard input, one a line.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
serial=$(bash stubs/make-token.sh target/token 2>/dev/null | tail -n 1)
export SOFTHSM2_CONF="$PWD/target/token/softhsm2.conf"
classpath="target/classes:$(cat target/classpath)"
java -cp "$classpath" host.UploadReceiver "$port" target/uploads &
trap 'kill $!' EXIT
echo "Certificate serial: $serial   PIN: 123456"
echo "Upload URL: http://127.0.0.1:$port/upload"
# shellcheck disable=SC2046
java $(sed -n 's:.*<jdk.flags>\(.*\)</jdk.flags>.*:\1:p' pom.xml) -cp "$classpath" host.AppletPage stubs/applet.properties
