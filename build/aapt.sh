#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied into target/aars, puts their
# classes into target/classes, compiles the resources with Debian's aapt into target/imagehost.ap_
# and the libraries' R classes, and makes the key store of the upload server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes"
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
gen="$target/generated-sources/aapt"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/imagehost.ap_"
# The committed R.java is the app's R class
rm "$gen/de/lanvelio/imagehost/R.java"

keystore="$target/files.example.p12"
if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass changeit -alias files.example \
        -keyalg RSA -dname CN=files.example -ext SAN=dns:files.example -validity 3650
fi
