#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AAR dependencies (their classes into target/classes, androidx.test's into
# target/test-classes), then links the app's res, Capacitor's res and every AAR's res in one
# aapt2 run into target/app.apk (with the assets), generating the libraries' R classes; the
# committed R classes keep their ids through src/main/res-ids.txt.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$T/aar" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/tmp" "$T/aar" "$T/res-flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

packages=com.getcapacitor.android
overlays=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        androidx.test*) classes="$T/test-classes" ;;
        *) classes="$T/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$T/classes" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.coordinatorlayout's R class is committed with the app's sources.
    [ "$package" = androidx.coordinatorlayout ] || packages="$packages:$package"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
        overlays+=(-R "$T/res-flat/$name.zip")
    fi
done
aapt2 compile --dir "$CAPACITOR/res" -o "$T/res-flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"

aapt2 link -o "$T/app.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    "${overlays[@]}" -R "$T/res-flat/capacitor.zip" -R "$T/res-flat/app.zip" --auto-add-overlay \
    -A src/main/assets -A "$CAPACITOR/assets" --stable-ids src/main/res-ids.txt \
    --java "$T/generated-sources/r" --extra-packages "$packages"
# The app's own R class is committed too.
rm "$T/generated-sources/r/com/dalvedex/portraits/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.dalvedex.portraits
EOF
