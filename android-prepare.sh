#!/usr/bin/env bash
# Android build steps that plain Maven lacks. Usage: android-prepare.sh BASEDIR TARGET
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to TARGET/aars (compile)
# and TARGET/test-aars (test only):
#  - each AAR's classes.jar (and libs/*.jar) is unpacked into TARGET/classes, resp. TARGET/test-classes
#  - aapt compiles the app's res/ plus every AAR's res/ into TARGET/resources.ap_ and writes R.java
#    for the app package and for every AAR package (--extra-packages) into TARGET/generated-sources/r
set -euo pipefail
BASEDIR=$1
TARGET=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

EXPLODED=$TARGET/aar-exploded
GEN=$TARGET/generated-sources/r
rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# explode AAR $1 into $EXPLODED/<name> and unpack its jars into class directory $2; prints the dir
explode() {
  local dir=$EXPLODED/$(basename "$1" .aar) jar
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  echo "$dir"
}

res_args=(-S "$BASEDIR/src/main/res")   # the first -S wins on conflicts: the app's own res
pkgs=()
for aar in "$TARGET"/aars/*.aar; do
  dir=$(explode "$aar" "$TARGET/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
for aar in "$TARGET"/test-aars/*.aar; do
  if [ -f "$aar" ]; then explode "$aar" "$TARGET/test-classes" >/dev/null; fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
