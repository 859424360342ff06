#!/bin/bash
# Unpacks the aar libraries into target/classes, makes R.java and target/resources.ap_ with aapt,
# and points Robolectric at the manifest and the resources.
set -e
cd "$(dirname "$0")"
res=() pkgs=()
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in $(tr ':' ' ' < target/classpath.txt); do
    [[ $aar == *.aar ]] || continue
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=net.belvolin.android.uploadimage
END
