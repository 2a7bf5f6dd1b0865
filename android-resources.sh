#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars, puts
# their classes into target/classes (test AARs into target/test-classes), makes R with aapt from the app's,
# the stubs' and the AARs' resources, and writes the config through which Robolectric finds them.
set -euo pipefail
base=$1
out=$base/target
res=(-S "$base/src/main/res" -S "$base/stubs/res")
packages=com.kizitonwose.calendarview

unpack() { # folder of AARs, folder for their classes, collect resources (yes/no)
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$3" = no ] && [ -e "$out/aars/main/$name.aar" ] && continue
    dir=$out/aars/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    [ "$3" = yes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
}
unpack "$out/aars/main" "$out/classes" yes
unpack "$out/aars/test" "$out/test-classes" no

rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/app.ap_"
javac -nowarn -d "$out/classes" $(find "$out/generated-sources/r" -name R.java)

mkdir -p "$out/test-classes/com/android/tools"
cat >"$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_merged_assets=$out/assets
android_custom_package=com.lanratix
EOF
