#!/usr/bin/env bash
# Run by Maven in generate-sources: javac and Robolectric cannot read aars, so each aar's
# classes.jar is unpacked into the build's classes, and Debian's aapt makes the R classes
# and the resource table from src/main/res and the aars' res.
set -euo pipefail
build=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
gen=$build/generated-sources/r
rm -rf "$gen" "$build/aar-unpacked"
mkdir -p "$gen" "$build/classes" "$build/test-classes/com/android/tools"
res_args=() packages=com.teltarel.app
unpack() { # aar, classes folder
    local dir=$build/aar-unpacked/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    # androidx res would clash with the support library's attrs: their classes stay, their res don't
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $(basename "$1") != androidx.* ]]; then
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
    return 0
}
for aar in "$build"/aar/main/*.aar; do unpack "$aar" "$build/classes"; done
for aar in "$build"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$build/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$build/resources.ap_" --extra-packages "$packages"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.teltarel.a1543587138
PROPS
