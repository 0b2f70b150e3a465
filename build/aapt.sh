#!/usr/bin/env bash
# Makes R (app and libraries), BuildConfig, the resource apk and Robolectric's test_config.properties.
# Called by Maven in generate-sources: build/aapt.sh EMPLOYER_APP(true|false)
set -euo pipefail
EMPLOYER=${1:-false}
T=${OUT_DIR:-target}; A=target/aars; GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN/com/draravan/cfpapp" "$T/test-config/com/android/tools"
for f in "$A"/*.aar; do
  d=${f%.aar}; [ "$f" -nt "$d" ] || continue; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$f")"); touch "$d"
done
# The libraries' classes join the app's own output, where javac and the tests find them.
if [ "$T" = target ]; then for j in "$A"/*/classes.jar; do unzip -qqo "$j" -d target/classes -x 'META-INF/*'; done
  # Robolectric's own aar dependencies (androidx.test) for the tests.
  for f in target/test-aars/*.aar; do unzip -p "$f" classes.jar > target/t.jar; unzip -qqo target/t.jar -d target/test-classes -x 'META-INF/*'; done; rm -f target/t.jar
fi
RES=(-S src/main/res); PKGS=()
for d in "$A"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml "${RES[@]}" --auto-add-overlay --non-constant-id \
  --extra-packages "$EXTRA" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk"
cat > "$GEN/com/draravan/cfpapp/BuildConfig.java" <<JAVA
package com.draravan.cfpapp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.draravan.cfpapp";
    public static final boolean EMPLOYER_APP = $EMPLOYER;
    public static final boolean USE_S3 = false;
}
JAVA
case $T in /*) ROOT=$T;; *) ROOT=$(pwd)/$T;; esac
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$ROOT/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.draravan.cfpapp
PROPS
