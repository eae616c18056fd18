#!/usr/bin/env bash
# Run by Maven (generate-sources) once it has copied the AARs into target/aars: puts their classes
# on the class path (target/classes), links their res/ with the app's through Debian's aapt into R
# and target/app.ap_, tells Robolectric where those are, and makes the stand-in campus server's
# certificate (target/campus.p12, also the tests' trust store).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
res=()
packages=()
mkdir -p target/classes target/generated-sources/r target/classes/com/android/tools
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$lib" ] && (cd target/classes && jar xf "$root/$lib")
    done
    if [ -d "$dir/res" ]; then
        # Three things in these AARs that Debian's aapt rejects.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/app.ap_
cat > target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/app.ap_
android_custom_package=uk.ac.selmenia.my
EOF
rm -f target/campus.p12
keytool -genkeypair -keystore target/campus.p12 -storetype PKCS12 -storepass campus -alias campus -keyalg RSA \
    -validity 3650 -dname CN=campus.example -ext SAN=dns:my.campus.example,dns:fs.campus.example 2>/dev/null
