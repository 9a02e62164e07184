#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path,
# and links the app's and the libraries' resources with Debian's aapt into R classes and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.android.shuttlevpn.free.proxy.gaming
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # $1 aar file, $2 classes dir
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
for f in $(find $T/aars/main -name '*.aar' | sort); do unpack "$f" $T/classes; done
for f in $(find $T/aars/test -name '*.aar' 2>/dev/null | sort); do unpack "$f" $T/test-classes; done

# aapt v1 does not read a few newer forms in these libraries' resources.
find $T/aar -path '*/res/values*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<dimen name="([^"]+)">(-?[0-9.]+)<\/dimen>/<item type="dimen" format="float" name="$1">$2<\/item>/g;
  s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;'
find $T/aar -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 perl -pi -e 's/"\@id\//"\@+id\//g'

res=(); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$PKG" | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res[@]}" -A $T/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
