#!/usr/bin/env bash
# Android build steps that Maven can't do by itself, run by exec-maven-plugin in generate-sources:
#  1. explode the AARs listed by maven-dependency-plugin:build-classpath (target/android/aars-*.txt)
#     and put their classes.jar (+ libs/*.jar) contents
#       - in target/android/classes-main|classes-test  (kotlinc's class path, see pom.xml), and
#       - in target/classes|test-classes               (javac's and surefire's class path);
#  2. run Debian's aapt (v1) over src/main/res + every AAR's res/ to generate R.java for the app
#     package and every library package (target/generated-sources/aapt) and the resources
#     package target/android/resources.ap_ that Robolectric loads (binary resources mode);
#  3. write target/test-classes/com/android/tools/test_config.properties for Robolectric;
#  4. write target/android/android-all-kotlinc.jar: android-all without META-INF/*.kotlin_module
#     (Kotlin 1.9 metadata, which Kotlin 1.7's compiler refuses), for kotlinc's class path only.
#
# Usage: android-res.sh <project basedir> <build dir (target)> [android-all jar]
# Needs: bash, unzip, zip, aapt, /usr/share/android-framework-res/framework-res.apk
#        (apt-get install -y aapt android-framework-res unzip zip)
set -euo pipefail

BASE=$(cd "${1:?basedir}" && pwd)
TARGET=${2:?build dir}
ANDROID_ALL=${3:-}
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets

MAIN_LIST=$TARGET/android/aars-main.txt        # dependency:build-classpath, scope compile, type aar
TEST_LIST=$TARGET/android/aars-test.txt        # dependency:build-classpath, scope test, type aar
EXPLODED=$TARGET/android/exploded
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/android/resources.ap_
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
# kotlinc must not find library classes in its own -d directory (target/classes): it then can't
# resolve their nested classes ("Cannot access 'android.support.v4.app.TaskStackBuilder.SupportParentable'")
AAR_CLASSES=$TARGET/android/classes-main
AAR_TEST_CLASSES=$TARGET/android/classes-test

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: no $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-res.sh: no $MANIFEST" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN" "$AAR_CLASSES" "$AAR_TEST_CLASSES"
mkdir -p "$EXPLODED" "$GEN" "$CLASSES" "$TEST_CLASSES" "$AAR_CLASSES" "$AAR_TEST_CLASSES"

# the .aar paths of a build-classpath file, in Maven's dependency order
aars() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | grep '\.aar$' || true; fi; }

LIB_RES=()     # -S args, in dependency order (aapt: the first -S wins on a clash; the app's comes first)
LIB_ASSETS=()  # -A args
LIB_PKGS=()    # library packages that get an R class
n=0
explode() {    # $1 = .aar file, $2 = directory for its classes
  local aar=$1 dest=$2 ver art grp dir pkg jar
  ver=$(basename "$(dirname "$aar")"); art=$(basename "$(dirname "$(dirname "$aar")")")
  grp=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  # unique name: android.arch.lifecycle:runtime and android.arch.core:runtime are both runtime-1.1.1.aar
  n=$((n + 1)); dir=$EXPLODED/$(printf '%02d-%s.%s-%s' "$n" "$grp" "$art" "$ver")
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then LIB_RES+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then LIB_ASSETS+=(-A "$dir/assets"); fi
  # a library gets an R class when it has resources (non-empty R.txt), as with the Android Gradle plugin
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ]; then LIB_PKGS+=("$pkg"); fi
  fi
}

declare -A MAIN_SEEN=()
while read -r aar; do
  [ -n "$aar" ] || continue; MAIN_SEEN[$aar]=1; explode "$aar" "$AAR_CLASSES"
done < <(aars "$MAIN_LIST")
N_MAIN=$n
# test-only AARs (Robolectric brings androidx.test:monitor and espresso-idling-resource): classes only
while read -r aar; do
  [ -n "$aar" ] || continue; [ -n "${MAIN_SEEN[$aar]:-}" ] || explode "$aar" "$AAR_TEST_CLASSES"
done < <(aars "$TEST_LIST")
cp -a "$AAR_CLASSES/." "$CLASSES/"
cp -a "$AAR_TEST_CLASSES/." "$TEST_CLASSES/"
# kotlinc 1.7 refuses *.kotlin_module of Kotlin >= 1.9 (androidx.test:monitor 1.8.0 has 1.9): hide them from it
find "$AAR_CLASSES" "$AAR_TEST_CLASSES" -path '*/META-INF/*.kotlin_module' -delete

APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
EXTRA=$(if [ ${#LIB_PKGS[@]} -gt 0 ]; then printf '%s\n' "${LIB_PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -; fi)

ARGS=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK")
if [ -d "$APP_RES" ]; then ARGS+=(-S "$APP_RES"); fi
ARGS+=("${LIB_RES[@]}")
if [ -d "$APP_ASSETS" ]; then ARGS+=(-A "$APP_ASSETS"); fi
ARGS+=("${LIB_ASSETS[@]}")
if [ -n "$EXTRA" ]; then ARGS+=(--extra-packages "$EXTRA"); fi
"$AAPT" "${ARGS[@]}"
# the committed Manifest.java is the project's own: keep aapt's second one out of the build
rm -f "$GEN/$(echo "$APP_PKG" | tr . /)/Manifest.java"

if [ -n "$ANDROID_ALL" ]; then
  STRIPPED=$TARGET/android/android-all-kotlinc.jar
  if [ ! -f "$STRIPPED" ] || [ "$ANDROID_ALL" -nt "$STRIPPED" ]; then
    cp "$ANDROID_ALL" "$STRIPPED.tmp"
    rc=0; zip -q -d "$STRIPPED.tmp" 'META-INF/*.kotlin_module' || rc=$?
    [ "$rc" -eq 0 ] || [ "$rc" -eq 12 ] || exit "$rc"    # 12: nothing to delete
    mv "$STRIPPED.tmp" "$STRIPPED"
  fi
fi

# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys from this class path resource
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS

API=$("$AAPT" dump badging "$FRAMEWORK_RES" 2>/dev/null | sed -n "s/^sdkVersion:'\([0-9]*\)'.*/\1/p")
echo "android-res.sh: $N_MAIN main AARs, $((n - N_MAIN)) test-only AARs; R for $APP_PKG + ${#LIB_PKGS[@]} library packages;" \
     "resources linked against framework-res API ${API:-?} -> $APK"
