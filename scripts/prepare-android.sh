#!/usr/bin/env bash
# Does before javac what Android's Gradle plug-in would: unpacks the AARs that Maven copied
# (classes to the class folders, res to aapt), merges the assets, builds the resource table
# with Debian's aapt and the library R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/merged-assets" "$T/classes" "$T/test-classes"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
unpack() { # AAR folder, class folder
  for aar in "$1"/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt knows ids only in the <item type="id"> form, and its framework (API 29)
      # has no android:lStar.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.viewpager's R is committed with the app's sources.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=":$package"; fi
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/aars-test" "$T/test-classes"

cp -r "$CAP/assets/." src/main/assets/. "$T/merged-assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$T/merged-assets" -J "$T/generated-sources/r" --extra-packages "$packages" \
  -F "$T/resources.ap_"
# The app's R is committed, with the ids that res/values/public.xml pins.
rm "$T/generated-sources/r/com/quamerix/universite/R.java"

config="$T/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/merged-assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quamerix.universite
PROPS
