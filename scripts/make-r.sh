#!/usr/bin/env bash
# Joins the AARs that Maven copied into <build dir>/aar: their classes go into <build dir>/classes,
# and Debian's aapt makes R from src/main/res together with their resources.
set -euo pipefail
out="$1"
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-x"
res=() pkgs=()
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d="$out/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
# the first commit's Manifest.java is the one kept
rm -f "$out/generated-sources/r/com/fenvadex/android/inJobber/Manifest.java"
