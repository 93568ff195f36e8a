#!/usr/bin/env bash
# Android resource step for the Maven build (exec-maven-plugin, phase generate-sources).
# Runs after maven-dependency-plugin:copy-dependencies has copied every AAR to
# target/aar/{main,test}/<groupId>.<artifactId>-<version>.aar
# (plexus-archiver has no "aar" unarchiver, so dependency:unpack-dependencies cannot be used).
#  1. unzips each AAR and extracts its classes.jar (+ libs/*.jar) into target/classes
#     (compile/runtime AARs) or target/test-classes (test AARs, e.g. androidx.test:monitor)
#  2. runs aapt once: R.java for pt.galmelia and every library package (same ids), plus the
#     resource APK that Robolectric loads
#  3. writes com/android/tools/test_config.properties (Robolectric binary resources)
set -euo pipefail

BASE="$(cd "$(dirname "$0")" && pwd)"
T="${1:-$BASE/target}"; mkdir -p "$T"; T="$(cd "$T" && pwd)"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PKG=pt.galmelia
GEN="$T/generated-sources/r"
APK="$T/resources.ap_"
X="$T/aar-exploded"

rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# unz <zip> <dir>: unzip if available, else the JDK's jar tool
unz() {
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}

res_args=(-S "$BASE/src/main/res")
pkgs=()
for scope in main test; do
  if [ "$scope" = main ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for aar in "$T/aar/$scope"/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    d="$X/$(basename "$aar" .aar)"
    unz "$aar" "$d"
    rm -f "$aar"   # consumed; copy-dependencies re-copies the current set, so no stale AARs
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unz "$j" "$out"; fi
    done
    if [ "$scope" = test ]; then continue; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    # the library's code references <its package>.R iff R.txt is non-empty
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
asset_args=()
if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); fi

# -S order = precedence (app first); --auto-add-overlay lets later -S dirs add new resources.
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FW" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" \
  -F "$APK"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
