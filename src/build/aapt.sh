#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and makes R.java and resources.ap_ with aapt.
# Called by the pom in generate-sources: aapt.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1; fw=$2
res=(-S src/main/res); pkgs=()
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
for aar in "$out"/testaar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar-t/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    (cd "$out/test-classes" && jar xf "$dir/classes.jar")
  fi
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${extra[@]}" \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_"
