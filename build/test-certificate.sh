#!/bin/bash
# Makes the certificate of the map web API's replacement (stubs/server/mapapi) for the host name the code
# calls, and the test trust store that trusts it (tests and the example point that name at this machine).
set -e
out="$1"
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias map-api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.map.baidu.com \
    -ext SAN=dns:api.map.baidu.com -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias map-api -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -noprompt -alias map-api -file "$out/server.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit
