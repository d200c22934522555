#!/usr/bin/env bash
# Unpacks every AAR of the dependency tree (its classes go to the class output), then builds R.java and the
# resource package that Robolectric loads from the app's and every AAR's resources.
set -euo pipefail
target="$1"
classes="$2"
aars="$target/aars"
args=()
packages=()
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# Robolectric lists an asset folder's subfolders only from the zip's directory entries, which aapt does not
# write: add one for every assets/ folder so AssetManager.list() names them as on a device.
python3 - "$target/resources.ap_" <<'PY'
import sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a") as apk:
    names = set(apk.namelist())
    dirs = {n[:i + 1] for n in names if n.startswith("assets/") for i, c in enumerate(n) if c == "/"}
    for d in sorted(dirs - names):
        apk.writestr(zipfile.ZipInfo(d), "")
PY
