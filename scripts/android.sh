#!/usr/bin/env bash
# The Android steps that Maven has no plugin for here: unpacks the AndroidX AARs' classes into the
# class path, and links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/aapt"

unpack() { # unpack AAR CLASSES_DIR: the AAR into target/aar/NAME, its jars into CLASSES_DIR
    local dir="$T/aar/$(basename "$1" .aar)"
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res=() packages=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/$(basename "$aar" .aar)"
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$dir/res" ] || continue
    # Android 10's aapt knows neither aapt2's short <id/> form nor the API 31 attribute lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$dir/res")
done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-aar-classes"; done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The committed R.java holds the app's own ids (pinned by res/values/public.xml).
rm -f "$T/generated-sources/aapt/ph/melratro/kiosk/R.java"
