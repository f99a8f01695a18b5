#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): puts the AARs' classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into target/resources.ap_, writes the
# libraries' R classes, and tells Robolectric where the manifest and the resource APK lie.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
app=io.github.zentafen.vartovyisvitla
# android: attributes the AARs use that API 29's framework-res.apk lacks.
missing_attrs='lStar|clipToOutline'

classes() { # the AAR's classes.jar and libs/*.jar, unpacked into $2
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

mkdir -p "$t/classes" "$t/test-classes"
if [ ! -f "$t/aar/unpacked" ]; then
  for aar in "$t"/aar/main/*.aar; do classes "$aar" "$t/classes"; done
  for aar in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || classes "$aar" "$t/test-classes"
  done
  touch "$t/aar/unpacked"
fi

# Each AAR's res/, mended for aapt 10 (API 29).
rm -rf "$t/aar/res" "$t/aar/gen" "$t/generated-sources/r"
mkdir -p "$t/aar/res" "$t/aar/gen" "$t/generated-sources/r"
sources=(-S "$root/src/main/res")
packages=()
for aar in "$t"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] || continue
  rm -rf "$dir"/res/drawable-v31 "$dir"/res/values-v31 "$dir"/res/values-night-v31
  find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e "/<item name=\"android:($missing_attrs)\"/d" \
    -e "/<attr name=\"android:($missing_attrs)\"/d" \
    -e "s#\s*android:($missing_attrs)=\"[^\"]*\"##g"
  sources+=(-S "$dir/res")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$fw" \
  "${sources[@]}" -A "$root/src/main/assets" \
  -J "$t/aar/gen" --extra-packages "$extra" \
  -F "$t/resources.ap_" --min-sdk-version 26 --target-sdk-version 35

# The libraries' R classes; the app's own R.java and androidx.loader's are committed.
(cd "$t/aar/gen" && find . -name R.java \
  ! -path "./${app//.//}/R.java" ! -path ./androidx/loader/R.java \
  -exec cp --parents {} "$t/generated-sources/r/" \;)

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=$app
PROPS
