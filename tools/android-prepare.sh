#!/usr/bin/env bash
# Explodes the AARs Maven resolved, puts their classes on the class path
# (target/classes or target/test-classes) and runs aapt over app + AAR resources.
# usage: android-prepare.sh BASEDIR BUILDDIR   (called by exec-maven-plugin)
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

EXP=$OUT/aar/exploded
GEN=$OUT/generated-sources/aapt
# forget what the previous run extracted (so a changed AAR version leaves nothing stale)
for lst in "$OUT"/aar/*.extracted; do
  [ -f "$lst" ] || continue
  dest=$(head -1 "$lst"); tail -n +2 "$lst" | (cd "$dest" && xargs -r rm -f --)
done
rm -rf "$EXP" "$GEN" "$OUT"/aar/*.extracted
mkdir -p "$EXP" "$GEN" "$OUT/classes" "$OUT/test-classes"

res_args=(); pkgs=()
explode() { # AAR_FILE CLASSES_DEST LISTNAME
  local aar=$1 dest=$2 lst=$OUT/aar/$3.extracted name d j
  name=$(basename "$aar" .aar); d=$EXP/$name
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$lst" ] || echo "$dest" > "$lst"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest"
    unzip -Z1 "$j" | grep -v '/$' >> "$lst" || true
  done
}
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }

while read -r aar; do
  [ -n "$aar" ] || continue
  explode "$aar" "$OUT/classes" main
  d=$EXP/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < <(read_list "$OUT/aar/main.path")

while read -r aar; do
  [ -n "$aar" ] || continue
  explode "$aar" "$OUT/test-classes" test
done < <(read_list "$OUT/aar/test.path")

args=(package -f -m --auto-add-overlay
  -M "$BASE/src/main/AndroidManifest.xml"
  -S "$BASE/src/main/res" "${res_args[@]}"
  -I "$FRAMEWORK"
  -J "$GEN"
  --output-text-symbols "$OUT"
  -F "$OUT/resources.ap_")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt "${args[@]}"
