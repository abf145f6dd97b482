#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aar (compile+runtime scope) and target/aar-test (test scope only).
#  1. unzip each AAR; unzip its classes.jar into target/classes (main AARs) or
#     target/test-classes (test-only AARs): that puts them on javac's and surefire's class paths
#  2. Debian aapt: app res + every AAR's res -> R.java for the app package and for every
#     library package (--extra-packages), plus target/app.ap_, the resources APK Robolectric loads
set -eu
T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
X="jar xf"; if command -v unzip >/dev/null; then X="unzip -qo"; fi
for pair in aar:classes aar-test:test-classes; do
  for a in "$T/${pair%%:*}"/*.aar; do
    [ -f "$a" ] || continue
    x="${a%.aar}"; rm -rf "$x"; mkdir -p "$x"
    (cd "$x" && $X "$a")
    if [ -f "$x/classes.jar" ]; then (cd "$T/${pair##*:}" && $X "$x/classes.jar"); fi
  done
done
# aapt 1 rejects AAPT2's <id name="x"/> shorthand: make it <item type="id" .../>
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
RES=""; for d in "$T"/aar/*/res; do if [ -d "$d" ]; then RES="$RES -S $d"; fi; done
PKGS=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$T"/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/app.ap_"
