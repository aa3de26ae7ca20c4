#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that Maven copied to target/aars, makes R.java for the app and
# each AAR with resources plus target/resources.ap_ with Debian's aapt, and makes the more-apps stand-in's TLS
# certificate (target/moreapps.p12, trusted through target/moreapps-trust.p12) and the hosts file that points
# moreapps.example at this machine.
set -euo pipefail
app_package=$1
cd "$(dirname "$0")/target"
rm -rf aar aar-classes aar-test-classes generated-sources/r
mkdir -p aar aar-classes aar-test-classes generated-sources/r
res_args=()
packages=()
for aar in aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=aar-test-classes
    [ -f "aars/main/$name.aar" ] && out=aar-classes
    mkdir -p "aar/$name"
    (cd "aar/$name" && jar xf "../../$aar")
    for jar in aar/$name/classes.jar aar/$name/libs/*.jar; do
        [ -f "$jar" ] && (cd $out && jar xf "../$jar")
    done
    if [ $out = aar-classes ] && [ -n "$(ls -A "aar/$name/res" 2>/dev/null)" ]; then
        # aapt 1 reads neither <id name=""/> nor a format on a re-declared android: attribute.
        find "aar/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        res_args+=(-S "aar/$name/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)")
    fi
done
rm -f aar-classes/META-INF/*.kotlin_module aar-test-classes/META-INF/*.kotlin_module
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 34 \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ --extra-packages "$extra" --custom-package "$app_package"

echo "127.0.0.1 moreapps.example" > hosts
if [ ! -f moreapps-trust.p12 ]; then
    rm -f moreapps.p12 moreapps.cer
    keytool -genkeypair -alias moreapps -keyalg RSA -keysize 2048 -validity 3650 -dname CN=moreapps.example \
        -ext SAN=dns:moreapps.example -keystore moreapps.p12 -storepass changeit -storetype PKCS12
    keytool -exportcert -alias moreapps -keystore moreapps.p12 -storepass changeit -file moreapps.cer
    keytool -importcert -noprompt -alias moreapps -file moreapps.cer -keystore moreapps-trust.p12 \
        -storepass changeit -storetype PKCS12
fi
