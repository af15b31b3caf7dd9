#!/usr/bin/env bash
# Prepares the Android bits that Maven cannot do by itself:
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar-files/{main,test};
#     main AAR classes go to target/classes, test-only ones to target/test-classes,
#  2. runs Debian's aapt (1) on src/main/res + the AAR res dirs -> R.java for the app and for
#     every AndroidX package whose code reads its own R, plus a resources apk,
#  3. writes com/android/tools/test_config.properties so Robolectric (binary resources mode)
#     finds the manifest, the resources apk and the assets.
set -euo pipefail
BASEDIR=$(cd "${1:-.}" && pwd)
T="$BASEDIR/target"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
APP_PACKAGE="${APP_PACKAGE:-com.prirorel.ocl}"

if command -v unzip >/dev/null; then
  unz() { unzip -q -o "$1" -d "$2"; }              # fast path
else
  unz() { (cd "$2" && jar xf "$1"); }             # JDK fallback (a JVM start per archive)
fi
explode() { # $1 = aar file, $2 = dest dir
  rm -rf "$2"; mkdir -p "$2"; unz "$1" "$2"
}

mkdir -p "$T/classes" "$T/test-classes"
for scope in main test; do
  [ -d "$T/aar-files/$scope" ] || continue
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ "$scope" = test ] && [ -e "$T/aar-files/main/$name.aar" ]; then continue; fi
    d="$T/aar/$scope/$name"
    explode "$aar" "$d"
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unz "$j" "$out"; fi
    done
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
if [ ! -f "$MANIFEST" ]; then
  echo "android-prep: no $MANIFEST, skipping aapt" >&2
  exit 0
fi
command -v aapt >/dev/null || { echo "android-prep: aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

RES_ARGS=()
EXTRA_PKGS=()
[ -d "$BASEDIR/src/main/res" ] && RES_ARGS+=(-S "$BASEDIR/src/main/res")
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
for d in "$T/aar/main"/*/; do
  d=${d%/}; name=$(basename "$d")
  pkg=$(sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p;s/^[[:space:]]*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # R classes are needed for packages whose R.txt is non-empty (their code may read R)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then EXTRA_PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    # Make aapt2-era library resources digestible for aapt 1 (linked against API 29 framework-res):
    #  - <id name="x"/> is aapt2 syntax            -> <item name="x" type="id"/>
    #  - <attr format=".." name="android:x"/> inside a declare-styleable redefines a platform
    #    attr for aapt 1 ("already defined")       -> drop the format
    #  - android:lStar (API 31) is unknown to API 29 -> drop it
    find "$T/aar-res/$name" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
    RES_ARGS+=(-S "$T/aar-res/$name")
  fi
done
EXTRA=$(IFS=:; echo "${EXTRA_PKGS[*]}")
GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

# android:lStar was stripped above, so aapt left R.styleable.ColorStateListItem_android_lStar out;
# androidx.core's ColorStateListInflaterCompat reads it on SDK >= 31 (NoSuchFieldError otherwise).
# Put it back: insert android.R.attr.lStar (0x01010647, stable platform id) into the sorted
# ColorStateListItem array of every generated R and shift the following indices.
find "$GEN" -name R.java -print0 | xargs -0 -r perl -0pi -e '
  my $l = "0x01010647";
  if (/int\[\] ColorStateListItem = \{\s*([^}]*?)\s*\}/ && $1 !~ /$l/i) {
    my @ids = split /\s*,\s*/, $1;
    my @s = sort { hex($a) <=> hex($b) } (@ids, $l);
    my ($k) = grep { $s[$_] eq $l } 0 .. $#s;
    my $arr = join(", ", @s);
    s/(int\[\] ColorStateListItem = \{)\s*[^}]*?\s*\}/$1\n            $arr\n        }/;
    s/(public static final int ColorStateListItem_\w+ = )(\d+);/$1 . ($2 >= $k ? $2 + 1 : $2) . ";"/ge;
    s/(public static final int ColorStateListItem_android_color = \d+;)/$1\n        public static final int ColorStateListItem_android_lStar = $k;/;
  }'

CFG="$T/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prep: R for $APP_PACKAGE + ${#EXTRA_PKGS[@]} AndroidX packages, resources in $T/resources.ap_"
