#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths (the
# test-scoped ones on the test class path only) and links the app's resources with the libraries'
# through aapt: R for the app and for each library, and the resource apk that Robolectric loads
# through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/unpacked $t/generated-sources/r
mkdir -p $t/aar/unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for scope in main test; do
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    # Some AARs carry an empty res/: linking those only makes useless R classes.
    if [ $scope = main ] && [ -n "$(find "$d/res" -type f 2>/dev/null | head -n 1)" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# With aapt v1 the first -S wins: the app's resources go first.
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -J $t/generated-sources/r -F $t/resources.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=me.solvadex.togoto\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
