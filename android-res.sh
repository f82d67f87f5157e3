#!/usr/bin/env bash
# Android resources and AARs for a plain-Maven build (no Gradle, no Android SDK).
#
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# (copy-dependencies, includeTypes=aar) has copied the AARs to target/aars/main/
# (compile scope) and target/aars/test/ (test-only scope, e.g. androidx.test:monitor).
#
#  1. unzips each AAR to target/aars/<scope>-unpacked/<name>/ and extracts its
#     classes.jar (+ libs/*.jar) into target/classes or target/test-classes:
#     Maven itself puts no AAR on a class path;
#  2. runs Debian's aapt (v1) on the app's res/ plus every AAR's res/ against the
#     API 29 framework-res.apk: R.java of the app, target/resources.ap_ (binary
#     resources + assets), target/r-symbols/R.txt;
#  3. writes an R class for every library package, holding the symbols of that
#     AAR's R.txt with the app's final ids (library code reads them at run time);
#  4. writes com/android/tools/test_config.properties for Robolectric (binary
#     resources mode reads android_merged_manifest and android_resource_apk);
#  5. does the same for the project's own library modules (src/<lib>/ with an
#     AndroidManifest.xml and res/), and writes the app's BuildConfig from the
#     flavour flags IS_FREE, IS_CATEGORY and IS_READ in the environment.
#
# Usage: android-res.sh <project basedir> <project build dir>
# Needs: bash, unzip, awk, aapt, framework-res.apk
#        (apt-get update && apt-get install -y aapt android-framework-res unzip)
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build dir}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/r
SYMBOLS=$OUT/r-symbols
TESTRES=$OUT/generated-test-resources/robolectric
APK=$OUT/resources.ap_

for tool in "$AAPT" unzip awk; do
  if ! command -v "$tool" >/dev/null 2>&1; then
    echo "android-res.sh: '$tool' not found;" \
         "run: apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
    exit 1
  fi
done
if [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: $FRAMEWORK missing; run: apt-get install -y android-framework-res" >&2
  exit 1
fi

manifest_package() {  # package="..." of an AndroidManifest.xml
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

unpack_aars() {  # $1 = main|test: target/aars/$1/*.aar -> target/aars/$1-unpacked/<name>/
  local aar dest
  rm -rf "$OUT/aars/$1-unpacked"
  for aar in "$OUT/aars/$1"/*.aar; do
    dest="$OUT/aars/$1-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dest"
    unzip -o -q "$aar" -d "$dest"
    [ -d "$dest/res" ] && find "$dest/res" -name "*.xml" -exec sed -i -e "/android:lStar/d" -e "s#<id name=\"\([^\"]*\)\"[[:space:]]*/>#<item type=\"id\" name=\"\1\"/>#g" {} +
  done
}

extract_classes() {  # $1 = unpacked AAR dir, $2 = class output dir
  local jar
  mkdir -p "$2"
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -o -q "$jar" -d "$2"
  done
  rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
}

shopt -s nullglob
unpack_aars main
unpack_aars test

APP_PKG=$(manifest_package "$MANIFEST")
# aapt v1: the first -S wins where two define the same resource, so the app's res/
# comes first; the AARs follow in file-name order (no two of them define the same
# resource in the tested set, so their order does not matter).
RES_ARGS=(-S "$BASE/src/main/res")
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")
declare -A LIB_RTXT=()  # library package -> its AARs' R.txt files

for d in "$OUT"/aars/main-unpacked/*/; do
  d=${d%/}
  extract_classes "$d" "$OUT/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && ASSET_ARGS+=(-A "$d/assets")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(manifest_package "$d/AndroidManifest.xml")
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && LIB_RTXT[$p]+="$d/R.txt"$'\n'
  fi
done
# the project's own library modules: their res/ joins the app's, their R.txt is made here
for d in "$BASE"/src/*/; do
  d=${d%/}
  if [ "$d" = "$BASE/src/main" ] || [ ! -f "$d/AndroidManifest.xml" ] || [ ! -d "$d/res" ]; then continue; fi
  lib="$OUT/libs/$(basename "$d")"
  RES_ARGS+=(-S "$d/res")
  mkdir -p "$lib"
  "$AAPT" package -f -m --non-constant-id -M "$d/AndroidManifest.xml" -I "$FRAMEWORK" -S "$d/res" \
    -J "$lib" --output-text-symbols "$lib"
  LIB_RTXT[$(manifest_package "$d/AndroidManifest.xml")]+="$lib/R.txt"$'\n'
done
for d in "$OUT"/aars/test-unpacked/*/; do
  extract_classes "${d%/}" "$OUT/test-classes"
done

rm -rf "$GEN" "$SYMBOLS"
mkdir -p "$GEN" "$SYMBOLS" "$TESTRES/com/android/tools"

# --auto-add-overlay: resources that only an AAR defines are added, not rejected.
# -I framework-res.apk (API 29): public android:attr ids never change, so the
# resulting .ap_ also works on Robolectric's SDK 35.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --output-text-symbols "$SYMBOLS" \
  -F "$APK"

# Library R classes: only the symbols the AAR's R.txt lists, with the app's ids, as
# AGP does. (aapt's --extra-packages would copy the whole app R into every library
# package instead: ~40 MB of R.java here, and ~6 s more javac.)
for pkg in "${!LIB_RTXT[@]}"; do
  mapfile -t lib_files < <(printf '%s' "${LIB_RTXT[$pkg]}")
  out="$GEN/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v app="$SYMBOLS/R.txt" -v missing="$SYMBOLS/missing-$pkg.txt" '
    FILENAME != app { want[$2 " " $3] = 1; next }
    {
      jtype = $1; type = $2; name = $3
      if (jtype == "int[]") { value = $0; sub(/^[^{]*/, "", value) } else { value = $4 }
      have[type " " name] = value
    }
    ($2 " " $3) in want {
      delete want[$2 " " $3]
      if (!(type in body)) types[++n] = type
      body[type] = body[type] "    public static final " jtype " " name " = " value ";\n"
    }
    END {
      # An index of an android: attribute that the API 29 framework lacks (its line is
      # dropped from the AAR res, e.g. android:lStar) points at the library attribute
      # of the same name, which library code reads on older platforms anyway.
      for (k in want) {
        split(k, part, " "); alias = part[2]; sub(/_android_/, "_", alias)
        if (part[1] == "styleable" && alias != part[2] && (part[1] " " alias) in have) {
          body["styleable"] = body["styleable"] "    public static final int " part[2] " = " have[part[1] " " alias] ";\n"
          delete want[k]
        }
      }
      print "/* generated by android-res.sh from the AAR R.txt and the app R.txt */"
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}"
      for (k in want) print k > missing   # symbols no resource defines here
    }' "${lib_files[@]}" "$SYMBOLS/R.txt" > "$out"
done

mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<EOF
/* generated by android-res.sh from the build's flavour properties */
package $APP_PKG;
public final class BuildConfig {
  public static final boolean IS_FREE = ${IS_FREE:-true};
  public static final boolean IS_CATEGORY = ${IS_CATEGORY:-false};
  public static final boolean IS_READ = ${IS_READ:-false};
}
EOF

cat > "$TESTRES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
