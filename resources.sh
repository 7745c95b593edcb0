#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class path (target/classes), compiles src/main/res
# with their resources into target/resources.apk with Debian's aapt, compiles their R classes, and
# tells Robolectric where the manifest and the resource apk are. The app's own R is R.java.
set -euo pipefail
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res/values" ]; then
        # Forms aapt (v1) does not read: <id/> items, and an API 31 attribute of androidx.core.
        sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' "$d"/res/values/*.xml
    fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.apk
rm -r $t/r/com/telmeria
# androidx.core reads the android:lStar dropped above before its own lStar: both take that index.
sed -i 's/\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n        \1android_lStar = \2;/' \
    $t/r/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.telmeria.telmeria
PROPS
