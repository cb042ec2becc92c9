#!/usr/bin/env bash
# The Android part of the Maven build (called at generate-sources with the project's folder):
# unpacks each AAR (classes into target/classes or, for test AARs, target/aar-test-classes), runs
# Debian's aapt over the app's and the AARs' resources (R classes and the resource APK), writes
# the test_config.properties through which Robolectric finds them, and builds the native stand-in.
set -euo pipefail
base=$1
out=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"

res=()
packages=de.fentaro.unitedkiosk.common
for scope in main test; do
    for f in "$out"/aar-files/$scope/*.aar; do
        [ -e "$f" ] || continue
        d=$out/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        classes=$out/classes
        [ "$scope" = test ] && classes=$out/aar-test-classes
        [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$classes"
        if [ "$scope" = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        fi
    done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 28 \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$packages"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=de.unitedkiosk.gg.kutterundkueste
PROPS

if [ -d "$base/stubs/native" ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
        -o "$out/native/libnative_provider.so" "$base"/stubs/native/*.c
fi
