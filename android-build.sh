#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the classes of the androidx AARs into target/classes,
# makes R and the resource apk with Debian's aapt, builds the engine stand-in and the AS certificate.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/aapt
RES=(-S src/main/res)
PKGS=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -q -o "$jar" -d $T/classes || [ $? -eq 11 ]; }
        done
        # aapt v1 does not read <id name="..."/> in values files
        [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/aapt -F $T/resources.ap_
gcc -shared -fPIC -O2 -Wall -o $T/libVnProjectForAndroid.so stubs/libVnProjectForAndroid.c
if [ ! -f $T/truststore.p12 ]; then
    keytool -genkeypair -alias as -keyalg RSA -keysize 2048 -dname CN=localhost -validity 3650 \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $T/as.p12 -storepass changeit
    keytool -exportcert -alias as -keystore $T/as.p12 -storepass changeit -file $T/as.cer
    keytool -importcert -noprompt -alias as -file $T/as.cer -storetype PKCS12 -keystore $T/truststore.p12 -storepass changeit
fi
