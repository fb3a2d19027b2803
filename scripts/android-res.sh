#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars) onto the class path and makes their R classes,
# and the app's resource apk, with Debian's aapt; then tells Robolectric where the manifest and apk are.
# Usage: android-res.sh <target dir> <AndroidManifest.xml>
set -euo pipefail
target=$1
manifest=$2
work=$target/aars/unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
  [ "$scope" = main ] && classes=$target/classes || classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
      # Debian's aapt knows neither <id name=".."/> nor android:lStar (API 31).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done

apk=$target/resources.apk
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$manifest" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$apk"

# androidx.core reads ColorStateListItem_android_lStar, which the dropped attribute would have made.
core_r=$gen/androidx/core/R.java
if [ -f "$core_r" ]; then
  sed -i 's/^\(\s*public static \(final \)\?int\) ColorStateListItem_lStar\s*=\s*\([^;]*\);/&\n\1 ColorStateListItem_android_lStar = \3;/' "$core_r"
fi

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$package
PROPS
