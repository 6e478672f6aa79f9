#!/usr/bin/env bash
# Packages the app's resources with the libraries' (AARs) through Debian's aapt 1, writes the R
# classes, puts the AARs' classes on the class path and writes Robolectric's test config.
# Called by the pom (antrun): aapt.sh <framework-res.apk> <runtime AARs, ':'-separated> <all AARs>
set -euo pipefail
fw=$1; runtime=$2; all=$3
t=$PWD/target
rm -rf "$t/aar" "$t/aapt-ids" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aapt-ids/values" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res -S "$t/aapt-ids")
pkgs=()
IFS=: read -ra runtime_aars <<< "$runtime"
IFS=: read -ra all_aars <<< "$all"
for aar in "${all_aars[@]}"; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    out="$t/test-classes"
    for r in "${runtime_aars[@]}"; do [ "$r" = "$aar" ] && out="$t/classes"; done
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    rm -f "$out/module-info.class" "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # aapt 1 rejects `<id name=..>` (lifecycle, savedstate) and a format on redefined android: attrs
        # (constraintlayout)
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# Library layouts use @id/x before any @+id/x: declare every library id up front.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$t"/aar/*/R.txt 2>/dev/null | awk '$1=="int" && $2=="id" {print $3}' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$t/aapt-ids/values/ids.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.velrolia.meteor
CONF
