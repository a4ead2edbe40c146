#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes go to the class path,
# Robolectric's monitor to the tests'), links all resources with aapt into R classes and target/resources.ap_,
# and tells Robolectric where the manifest and resources are.
set -e
cd target
res="" pkgs=""
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  case $d in *monitor*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p $out && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.vallavel.vpn\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties
