#!/usr/bin/env bash
# Stand-in for the taxpayer's USB token: a SoftHSM2 token (Debian's softhsm2) in a folder of its own,
# holding an RSA key and a certificate whose subject carries the tax code, imported through SunPKCS11.
# Usage: make-token.sh DIR. Made once; prints the certificate serial in hex. Token PIN: 123456.
set -euo pipefail
mkdir -p "${1:?folder}"
dir=$(cd "$1" && pwd)
lib=/usr/lib/softhsm/libsofthsm2.so
export SOFTHSM2_CONF="$dir/softhsm2.conf"
if [ ! -s "$dir/serial" ]; then
	rm -rf "$dir/tokens" "$dir/key.p12"
	mkdir -p "$dir/tokens"
	printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$SOFTHSM2_CONF"
	softhsm2-util --init-token --free --label taxpayer --pin 123456 --so-pin 12345678 > /dev/null
	printf 'name = maketoken\nlibrary = %s\n' "$lib" > "$dir/pkcs11.cfg"
	keytool -genkeypair -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -alias taxpayer \
		-dname "CN=Cong ty Thu nghiem, UID=MST:0100109106, C=VN" -startdate 2026/01/01 -validity 1826 \
		-keystore "$dir/key.p12" -storetype PKCS12 -storepass 123456
	keytool -importkeystore -noprompt -srckeystore "$dir/key.p12" -srcstoretype PKCS12 -srcstorepass 123456 \
		-destkeystore NONE -deststoretype PKCS11 -deststorepass 123456 \
		-providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg" > /dev/null
	keytool -list -v -keystore "$dir/key.p12" -storepass 123456 | sed -n 's/^Serial number: *//p' > "$dir/serial"
fi
cat "$dir/serial"
