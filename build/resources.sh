#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs, puts their classes on the class path, links every resource
# with Debian's aapt (v1) into target/resources.ap_, and compiles the R classes.
# Arguments: framework-res.apk, the folder of copied AARs, the classes output folder.
set -euo pipefail
FRAMEWORK=$1 AARS=$2 CLASSES=$3
T=target
rm -rf "$T/aar" "$T/r-gen"
mkdir -p "$T/aar" "$T/r-gen" "$CLASSES"
res_args=() packages=()
for aar in "$AARS"/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$CLASSES"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects three aapt2-isms in these resources.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/r-gen" -F "$T/resources.ap_" --extra-packages "$extra"
javac -nowarn -d "$CLASSES" $(find "$T/r-gen" -name '*.java')
