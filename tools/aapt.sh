#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR (AAR_DIR/NAME, see unpack-aars.sh):
# writes R.java for the app and for each library package into TARGET/generated-sources/r, and
# TARGET/resources.apk, the resources that Robolectric loads.
set -euo pipefail
target=$1
aars=$2
res=(-S src/main/res)
packages=()
for dir in "$aars"/*/; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.apk"
