#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files into target/aar/<name>, its classes into
# target/classes (once, so that classes compiled from stubs/ stay on top), then links the app's
# manifest and resources (copies, see below) with the resources of every unpacked AAR and of
# react-native-webview into target/resources.ap_ (read by Robolectric, see
# src/test/resources/com/android/tools), and writes the R classes of those libraries. R classes
# that src/main/java already holds are left to it.
set -euo pipefail
cd "$(dirname "$0")/.."
for file in target/aar-files/*.aar; do
  dir=target/aar/$(basename "$file" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir" target/classes
  (cd "$dir" && jar xf "../../../$file")
  # aapt (v1) knows ids only as <item type="id">; Debian's framework-res (API 29) has no lStar.
  [ -d "$dir/res/values" ] && sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>##g' "$dir"/res/values/*.xml
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar" && rm -rf META-INF/MANIFEST.MF)
  done
done
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
# The app's manifest and resources are linked from copies without the attributes and values that
# Debian's framework-res (API 29) does not know; only a device reads them.
rm -rf target/res && cp -r src/main/res target/res
sed -i -E 's#[[:space:]]*android:canTakeScreenshot="[^"]*"##' target/res/xml/*.xml
sed -E 's#[[:space:]]*android:foregroundServiceType="specialUse"##' src/main/AndroidManifest.xml > target/AndroidManifest.xml
args=(-S target/res)
packages=()
for dir in target/aar/*/ node_modules/react-native-webview/android/src/main/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  own=src/main/java/${package//.//}/R.java
  [ -n "$package" ] && [ ! -f "$own" ] && packages+=("$package")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M target/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${args[@]}"
rm -f "$gen/com/priritix/agent/R.java"
