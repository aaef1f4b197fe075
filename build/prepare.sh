#!/usr/bin/env bash
# Before kotlinc: unpacks the AARs, makes R (aapt) and BuildConfig, and lists the sources in the build.
# $1 = build folder, $2 = compile class path (jars).
set -euo pipefail
out=$1; cp=$2
top=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # folder of AARs -> classes folder; prints the res folders and packages
    local aars=$1 classes=$2
    mkdir -p "$classes"
    for aar in "$aars"/*.aar; do
        [ -e "$aar" ] || continue
        local name; name=$(basename "$aar" .aar)
        local dir=$out/aar-unpacked/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null
            for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -qo "$lib" -d "$classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null; done
            # aapt v1 rejects a format on a redefined android: attribute
            # and reads no <id> tag
            [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/(<attr )format="[^"]*" (name="android:[^"]*")/\1\2/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<id name=/<item type="id" name=/g' {} +
        fi
    done
}
unpack "$out/aars" "$out/aar-classes"
mkdir -p "$out/test-aars"
for aar in "$out"/test-aars/*.aar; do [ -e "$out/aars/$(basename "$aar")" ] && rm "$aar"; done
unpack "$out/test-aars" "$out/test-aar-classes"

# R for the app and for every AAR that has resources, from one aapt run
res_args=(); pkgs=()
for dir in "$out"/aar-unpacked/*/; do
    name=$(basename "$dir")
    [ -e "$out/aars/$name.aar" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
rm -rf "$out/gen"; mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$fw" -J "$out/gen" -F "$out/resources.ap_"
cat > "$out/gen/com/obneren/WeNanoLight/BuildConfig.java" <<JAVA
package com.obneren.WeNanoLight;
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.obneren.WeNanoLight";
    public static final String BUILD_TYPE = "debug";
}
JAVA
javac -nowarn -encoding UTF-8 -d "$out/aar-classes" $(find "$out/gen" -name '*.java') 2>&1 | grep -v '^Note:' || true

# The sources in the build: everything under src/main/java and stubs/
sed "s|^|$top/|" <( cd "$top" && find src/main/java stubs \( -name '*.kt' -o -name '*.java' \) 2>/dev/null | sort || true ) > "$out/main-sources.txt"
echo "prepare: $(wc -l < "$out/main-sources.txt") source files in the build"
