#!/usr/bin/env bash
# Build step called by Maven (pom.xml, generate-sources): unpacks the AAR libraries that Maven
# resolved, puts their classes where javac and surefire find them, and makes R and the resource
# package (target/resources.ap_, read by Robolectric) with Debian's aapt.
# Arguments: project folder, compile-scope AARs and test-scope AARs (each ':'-separated).
set -euo pipefail

base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aars (':'-separated), folder for the unpacked AARs, classes folder
    local aars=$1 into=$2 classes=$3 aar dir jar
    rm -rf "$into"
    mkdir -p "$into" "$classes"
    IFS=':' read -ra list <<< "$aars"
    for aar in "${list[@]}"; do
        [ -n "$aar" ] || continue
        dir=$into/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
        done
    done
    return 0
}

unpack "${2:-}" "$target/aars/main" "$target/classes"
unpack "${3:-}" "$target/aars/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/main/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # The first commit holds androidx.cardview's R as it is.
        [ "$package" = androidx.cardview ] || packages+=("$package")
    fi
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
