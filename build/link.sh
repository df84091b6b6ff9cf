#!/usr/bin/env bash
# Called by Maven before compiling: puts each AAR's classes on the class path (target/classes),
# links the app's resources with the libraries' into one resource apk with Debian's aapt, compiles
# the libraries' R classes from it, tells Robolectric where they are, and makes the stand-in
# server's key pair and the trust store that the tests and the start use.
set -euo pipefail
t=target; x=$t/aar-x
rm -rf $x $t/r-src; mkdir -p $x $t/classes $t/r-src $t/test-classes/com/android/tools $t/stub
res=(); packages=()
for aar in $t/aar/*.aar; do
    d=$x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
    if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
        res+=(-S "$d"/res); packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
    fi
done
# aapt v1 reads neither <id name="…"/> nor the attributes that Debian's framework-res.apk (Android 10)
# lacks: those are dropped from the build's copies; Robolectric reads the manifest as written.
sed 's/android:enableOnBackInvokedCallback="true"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $x/*/res/values/values.xml
sed -i '/android:lStar/d' $x/*/res/values/values.xml
aapt package -f --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J $t/r-src -F $t/resources.ap_
# The app keeps its own hand-written R; public.xml pins its ids.
rm $t/r-src/br/com/pelvevex/radio/R.java
javac -nowarn -d $t/classes $(find $t/r-src -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=br.com.pelvevex.radio
PROPS
if [ ! -f $t/stub/trust.p12 ]; then
    keytool -genkeypair -keystore $t/stub/server.p12 -storepass nostalgia -alias radio -keyalg RSA \
        -dname CN=radio-stream.example -ext SAN=dns:radio-stream.example,dns:stream.radio.example -validity 3650
    keytool -exportcert -keystore $t/stub/server.p12 -storepass nostalgia -alias radio -file $t/stub/radio.crt
    keytool -importcert -noprompt -keystore $t/stub/trust.p12 -storepass nostalgia -alias radio -file $t/stub/radio.crt
fi
