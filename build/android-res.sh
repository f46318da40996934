#!/usr/bin/env bash
# Run by maven-antrun-plugin in the initialize phase.
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,all}
#  2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only AARs)
#  3. runs aapt2 (Debian package aapt) over the app's and all AARs' res/ -> R.java for the app package and every
#     library package (target/generated-sources/android-r) and the resource apk Robolectric loads (target/android/resources.ap_)
set -euo pipefail
BASEDIR=$1
TARGET=$2
# the framework resources to link against: an apk, or a Robolectric android-all jar (its AndroidManifest.xml and
# resources.arsc are zipped into an apk; android-all 14 works with Debian's aapt2, 15 does not: "entry offsets overlap")
FRAMEWORK_RES=${3:-/usr/share/android-framework-res/framework-res.apk}
CUSTOM_PACKAGE=${4:-}
AAPT2=${AAPT2:-aapt2}

command -v "$AAPT2" >/dev/null || { echo "android-res.sh: $AAPT2 not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES not found (apt-get install android-framework-res)" >&2; exit 1; }

extract() { # zip dest   (unzip if installed: ~8x faster than jar)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
extract_entries() { # zip entry... -> current directory
  local zip=$1; shift
  if command -v unzip >/dev/null; then unzip -qo "$zip" "$@"; else jar xf "$zip" "$@"; fi
}

EXPLODED=$TARGET/aar/exploded
OUT=$TARGET/android
RSRC=$TARGET/generated-sources/android-r
rm -rf "$EXPLODED" "$OUT" "$RSRC"
mkdir -p "$EXPLODED" "$OUT/flat" "$RSRC" "$TARGET/classes" "$TARGET/test-classes"

if [[ $FRAMEWORK_RES == *.jar ]]; then
  mkdir -p "$OUT/framework"
  (cd "$OUT/framework" && extract_entries "$FRAMEWORK_RES" AndroidManifest.xml resources.arsc)
  rm -f "$OUT/framework-res.apk"
  (cd "$OUT/framework" && jar cf0M "$OUT/framework-res.apk" AndroidManifest.xml resources.arsc)
  FRAMEWORK_RES=$OUT/framework-res.apk
fi

# android:lStar is API 31: against an older framework (Debian's framework-res.apk is API 29) androidx.core's
# <declare-styleable name="ColorStateListItem"><attr name="android:lStar"/> can't link. It becomes an app attribute
# named android_lStar, so that the field R.styleable.ColorStateListItem_android_lStar that androidx.core reads exists.
lstar=$("$AAPT2" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -c 'attr/lStar' || true)
if [ "${lstar:-0}" -gt 0 ]; then patch_lstar=0; else patch_lstar=1; fi

flats=()
packages=()
for aar in "$TARGET"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  extract "$aar" "$dir"
  if [ -f "$TARGET/aar/main/$name.aar" ]; then classes=$TARGET/classes; else classes=$TARGET/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then extract "$jar" "$classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ "$patch_lstar" = 1 ]; then
      { grep -rl 'name="android:lStar"' "$dir/res" || true; } | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
    fi
    "$AAPT2" compile --dir "$dir/res" -o "$OUT/flat/$name.zip"
    flats+=(-R "$OUT/flat/$name.zip")
  fi
  # every library whose R.txt is not empty needs its own R class at run time
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
# the MANIFEST.MF / module-info of the last jar unpacked is meaningless for us
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/classes/module-info.class" "$TARGET/test-classes/module-info.class"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
if [ -d "$BASEDIR/src/main/res" ]; then
  "$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$OUT/flat/app.zip"
  flats+=(-R "$OUT/flat/app.zip")   # last overlay wins: the app's own resources override the libraries'
fi
"$AAPT2" link --auto-add-overlay \
  --manifest "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${flats[@]}" \
  --java "$RSRC" \
  --extra-packages "$extra" \
  ${CUSTOM_PACKAGE:+--custom-package "$CUSTOM_PACKAGE"} \
  -o "$OUT/resources.ap_"
cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
echo "android-res.sh: linked against $FRAMEWORK_RES (android:lStar patched: $patch_lstar); R.java for $(find "$RSRC" -name R.java | wc -l) packages, $(stat -c %s "$OUT/resources.ap_") byte resource apk"
