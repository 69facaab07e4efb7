#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T="$(realpath -m "${1:-target}")"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x"
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && (cd "$dir" && jar xf "$aar"); fi
  if [ -f "$dir/classes.jar" ]; then (cd "$T/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
