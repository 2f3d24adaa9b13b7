#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here (run by pom.xml in generate-sources):
# unpacks the AARs that Maven copied into target/, links the app's resources with Debian's aapt2 and
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=garralin.dexian.secretdevltd.com.garralin
rm -rf $T/aar $T/res $T/generated-sources/r
mkdir -p $T/aar $T/res $T/classes $T/test-aar-classes $T/generated-sources/r $T/test-classes/com/android/tools

# androidx.core's R is kept in src/main/java: its ids stay at those values in the resource table.
awk -v pkg=$PKG '
    /static final class/ { type = $5 }
    /public static final int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
        name = $5; if (type == "style") gsub("_", ".", name)
        printf "%s:%s/%s = 0x%08x\n", pkg, type, name, $7 + 0
    }' src/main/java/androidx/core/R.java > $T/stable-ids.txt

unpack() { # AAR, folder for its classes; leaves dir at the unpacked AAR
    dir=$T/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
}
for aar in $T/test-aars/*.aar; do unpack "$aar" $T/test-aar-classes; done

# Each library's R is made for its own package from the linked table, as a merged build makes it.
packages=() overlays=()
for aar in $T/aars/*.aar; do
    unpack "$aar" $T/classes
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ "$pkg" != androidx.core ]; then packages+=("$pkg"); fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res/$(basename "$dir").zip"
        overlays+=(-R "$T/res/$(basename "$dir").zip")
    fi
done

aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --auto-add-overlay \
    --stable-ids $T/stable-ids.txt "${overlays[@]}" -R $T/res/app.zip

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
