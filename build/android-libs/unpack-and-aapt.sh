#!/bin/bash
# Unpacks the AARs that Maven copied, merges their classes into one jar for javac and surefire,
# and runs Debian's aapt over the app's and the AARs' resources: every R class and the resource
# package that Robolectric loads.
set -euo pipefail
ROOT=$1
LIBS=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$LIBS/unpacked" "$LIBS/classes" "$LIBS/gen"
mkdir -p "$LIBS/unpacked" "$LIBS/classes" "$LIBS/gen"
res_args=()
packages=()
for aar in "$LIBS"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$LIBS/unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$LIBS/classes" 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for jar in "$LIBS"/aar/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$LIBS/classes" 2>/dev/null || true
done
(cd "$LIBS/classes" && jar cf "$LIBS/android-libs.jar" .)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" ${EXTRA_RES:+-S "$EXTRA_RES"} "${res_args[@]}" \
    -A "$ROOT/src/main/assets" \
    -I "$FRAMEWORK" \
    -F "$LIBS/app.ap_" -J "$LIBS/gen" \
    --extra-packages "$extra"
