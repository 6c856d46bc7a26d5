#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes or target/test-classes),
# makes R and the resource package with Debian's aapt, writes Robolectric's test_config.properties, and makes
# the HTTPS key of the order service stand-in for the host names of stubs/hosts (surefire's argLine names it).
set -euo pipefail
base="$1"
t="$base/target"
res=(-S "$base/src/main/res")
paquetes=()
for tipo in main test; do
    destino="$t/classes"
    [ "$tipo" = test ] && destino="$t/test-classes"
    mkdir -p "$destino"
    for aar in "$t/aar/$tipo"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$t/aar-unpacked/$tipo/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$destino"
        done
        [ "$tipo" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt (v1) takes no short <id name="x"/> of aapt2
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
        fi
        paquetes+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
config="$t/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.gallevio.elpericogo
PROPS
[ -f "$t/servicio.p12" ] || keytool -genkeypair -keystore "$t/servicio.p12" -storetype PKCS12 -storepass servicio \
    -alias servicio -keyalg RSA -validity 3650 -dname CN=servicio \
    -ext "SAN=$(awk '{ printf "%sdns:%s", (NR > 1 ? "," : ""), $2 }' "$base/stubs/hosts")"
